/*
 * Named group of TAShift entries; it starts with id 0, an empty title and an empty list, and shows
 * as its title.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

public class TAShiftGroup {
    long id;
    String title;
    ArrayList<TAShift> shifts;

    TAShiftGroup() {
        id = 0;
        title = "";
        shifts = new ArrayList<>();
    }

    @Override
    public String toString() {
        return title;
    }
}
