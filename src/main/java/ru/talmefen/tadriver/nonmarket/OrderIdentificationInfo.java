/*
 * Holds the three values that together identify one order: its id, a member id and an exchange
 * provider number.
 */
package ru.talmefen.tadriver.nonmarket;

// Класс для хранения поикового идентификатора вызова
class OrderIdentificationInfo {
    long id;
    long memberId;
    int exchangeProvider;

    OrderIdentificationInfo(long id, long memberId, int exchangeProvider) {
        this.id = id;
        this.memberId = memberId;
        this.exchangeProvider = exchangeProvider;
    }
}
