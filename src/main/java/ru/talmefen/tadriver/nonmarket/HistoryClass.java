/*
 * Plain record of one account history entry: id, time text, comment, receipt id (0 by default),
 * profit and the ending balance.
 */
package ru.talmefen.tadriver.nonmarket;

class HistoryClass {
	long id;
	String time;
	String comment;
	long receipt_id = 0;
	float profit;
	float balance_end;
}
