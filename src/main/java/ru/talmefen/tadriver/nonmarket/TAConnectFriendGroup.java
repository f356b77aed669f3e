/*
 * Plain holder for a group's id, title, unique id, currency text, partner profit, new-driver bonus
 * and order count, all zero or empty on creation; toString returns the title.
 */
package ru.talmefen.tadriver.nonmarket;

public class TAConnectFriendGroup {
    long id;
    String title;
    String unique_id;
    String currencyStr;
    float partner_driver_profit;
    float new_driver_bonus;
    int new_driver_orders_count;

    TAConnectFriendGroup() {
        id = 0;
        title = "";
        unique_id = "";
        currencyStr = "";
        partner_driver_profit = 0;
        new_driver_bonus = 0;
        new_driver_orders_count = 0;
    }

    @Override
    public String toString() {
        return title;
    }
}
