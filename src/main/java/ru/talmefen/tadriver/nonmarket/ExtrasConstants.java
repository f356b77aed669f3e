/*
 * Holds string key constants in one place so that the code writing a value and the code reading it
 * use the same key text.
 */
package ru.talmefen.tadriver.nonmarket;

class ExtrasConstants {
    static final String msgTitle = "title";
    static final String msgVer = "ver";
    static final String msgVersionCode = "versionCode";
    static final String msgUrl = "url";
    static final String msgButtonTitle = "button_title";

    static final String msgId = "id";
    static final String msgRequisites = "requisites";
    static final String msgIP0 = "ip0";
    static final String msgIP1 = "ip1";
    static final String msgPhone = "phone";
    static final String msgNumber = "number";

    static final String order = "order";
    static final String isActive = "isActive";
    static final String memberId = "memberId";
    /**
     * The stored key text differs from the constant's name, so readers must go through the
     * constant rather than a literal.
     */
    static final String currentAccountIndex = "currentAccountPos";
    static final String mustReconnect = "reconnect";

    static final String afterLogout = "afterLogout";
    static final String authError = "authError";

    static final String message = "message";
    /**
     * Keys are case-sensitive, and this one and offline use a capital letter, so a lowercase
     * literal would not match.
     */
    static final String magType = "Type";

    static final String inKioskMode = "kioskMode";

    static final String exchangeProvider = "exchangeProvider";

    static final String offline = "Offline";

    static final String OBDProtocol = "OBDProtocol";
    static final String OBDAdapterDelay = "OBDAdapterDelay";
    static final String OBDAdapterAddress = "OBDAdapterAddress";

    static final String useOBDAdapter = "useOBDAdapter";

    static final String Login = "Login";
    static final String Password = "Password";
    static final String orderId = "order_id";
}
