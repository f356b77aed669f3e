/*
 * Plain holder for one alarm record; its three strings default to empty.
 */
package ru.talmefen.tadriver.nonmarket;

class Alarm {

    long id;
    String auto = "";
    String comment = "";
    String phone = "";
    long driver_id;
    long create_time;
    double lat;
    double lon;
}
