/*
 * Mutable holder for one rating row: a title, a current value with an optional maximum, and info
 * text that can be expanded.
 */
package ru.talmefen.tadriver.nonmarket;

class RatingInfo {
    String title;
    int currentValue = 0;
    int maxValue = 0;
    String info;
    boolean isInfoShown = false;
}
