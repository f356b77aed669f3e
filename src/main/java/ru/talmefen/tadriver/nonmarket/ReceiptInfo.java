/*
 * Parses one receipt JSON string into the fields used to print the receipt and build its QR code.
 * Every key is read with getString, so a missing key aborts with JSONException, an unknown
 * receipt_type aborts with IllegalArgumentException, and a non-numeric sum aborts with
 * NumberFormatException. The constructor also derives a zero-padded document number and a display
 * date, and getTotal adds the two payment sums.
 */
package ru.talmefen.tadriver.nonmarket;

import org.json.JSONException;
import org.json.JSONObject;

class ReceiptInfo {
    enum Type {
        SELL("sell"),
        RETURN("sell_return");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The match is exact and case-sensitive, so any other text throws, and a null text throws
         * NullPointerException from equals.
         */
        static Type fromString(String text) {
            // receipt_type может принимать следующие значения: sell  sell_return.
            if (text.equals("sell")) return SELL;
            else if (text.equals("sell_return")) return RETURN;
            else throw new IllegalArgumentException("wrong receipt type");
        }

        /**
         * Gives the numeric code for the type: SELL gives 1 and RETURN gives 2.
         */
        int toInt() throws Exception {
            switch (this) {
                case SELL : return 1;
                case RETURN: return 2;
                default: throw new Exception("wrong receipt type to int");
            }
        }
    }

    String ownerName;  // Название органиазации
    String ownerINN;  // ИНН Организации

    Type receiptType;  // Тип чека - приход или возврат
    String operationTitle; // Тип оплаты
    float cashSum; // cash_sum
    float cashlessSum;  // cashless_sum

    String documentNumber; // document_number, дополняется нулями слева до 10 знаков
    String kktSn; // kkt_sn
    String fnSn; // fn_sn
    String kktRn; // kkt_rn
    String fiscalSign; // fiscal_sign

    String dateForQR; // дата чека для QR-кода
    String dateForDisplay; // дата чека для отображения на печатном чеке

    String OFDName; // Название оператора фискальных данных
    String FNSSite; // Адрес сайта ФНС

    ReceiptInfo(String json) throws JSONException{
        final JSONObject receiptJSONObj = new JSONObject(json);

        this.ownerName = receiptJSONObj.getString("org_title");
        this.ownerINN = receiptJSONObj.getString("org_inn");

        this.receiptType = Type.fromString(receiptJSONObj.getString("receipt_type"));

        this.operationTitle = receiptJSONObj.getString("operation_title");
        // The sum is read as text and then parsed, so "12.50" becomes 12.5f.
        this.cashSum = Float.parseFloat(receiptJSONObj.getString("cash_sum")); // сумма наличными
        this.cashlessSum = Float.parseFloat(receiptJSONObj.getString("cashless_sum"));  // сумма безналом

        this.documentNumber = receiptJSONObj.getString("document_number");
        StringBuilder prefix = new StringBuilder();
        // Pads the number on the left with zeros up to 10 characters, so "123" gets 7 zeros and
        // becomes "0000000123". A value of 10 or more characters is left as it is, because the
        // loop then runs zero times.
        for (int i = 0; i < 10 - this.documentNumber.length(); i++) prefix.append("0");
        this.documentNumber = prefix + this.documentNumber;
        this.kktSn = receiptJSONObj.getString("kkt_sn");
        this.fnSn = receiptJSONObj.getString("fn_sn");
        this.kktRn = receiptJSONObj.getString("kkt_rn");
        this.fiscalSign = receiptJSONObj.getString("fiscal_sign");

        this.dateForQR = receiptJSONObj.getString("date"); // дата для QR кода
        // Expects yyyyMMddTHHmm. The part before T gives day, month and year by fixed positions,
        // and the part after T gives hours from its first two characters and the rest as minutes,
        // producing dd.MM.yyyy HH:mm. A date part shorter than 8 characters throws
        // StringIndexOutOfBoundsException.
        String[] arr = this.dateForQR.split("T");
        if (arr.length == 2) {
            this.dateForDisplay = arr[0].substring(6, 8) + "." + arr[0].substring(4, 6) + "." + arr[0].substring(0, 4) + " " + arr[1].substring(0, 2) + ":" + arr[1].substring(2);
        } else {
            // Without exactly one T, only the display text falls back to a zeroed placeholder, and
            // dateForQR keeps the raw value.
            this.dateForDisplay = "00.00.0000 00:00";
        }

        this.OFDName = receiptJSONObj.getString("ofd_name");
        this.FNSSite = receiptJSONObj.getString("fns_site");
    }

    float getTotal() {
        return this.cashSum + this.cashlessSum;
    }
}
