/*
 * Declares an empty class with no members or behavior.
 */
package ru.talmefen.tadriver.nonmarket

class HistoryListItemBackport0
