package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

/*
 * В данном классе мы приводим сумму к виду 456 рублей 12 копеек 456 долларов и 12 центов
 * Входные данные: float numSum и код валюты String moneyType (BYN, UAH, KGS, KZT, GEL, USD, EUR, UZS)
 * Результат в виде списка идентификаторов звуковых ресурсов
 * */
class SaySum {
    /**
     * Each list maps a number, or a word form 1..3 as set in many, to a sound resource. Slot 0
     * holds 0 so that indexes match values.
     */
    private final ArrayList<Integer> s_1_2;
    private final ArrayList<Integer> s_1_19;
    private final ArrayList<Integer> des;
    private final ArrayList<Integer> hang;
    private final ArrayList<Integer> rub;
    private final ArrayList<Integer> nametho;
    private final ArrayList<Integer> kopeek;
    private final ArrayList<Integer> cents;
    private final ArrayList<Integer> eurocents;

    private final ArrayList<Integer> grivna;
    private final ArrayList<Integer> dollar;
    /**
     * Every semantic call writes this field, so one SaySum must not be used from two threads at
     * once.
     */
    private int many;

    SaySum() {
        s_1_2 = new ArrayList<>();
        s_1_19 = new ArrayList<>();
        des = new ArrayList<>();
        hang = new ArrayList<>();
        rub = new ArrayList<>();
        nametho = new ArrayList<>();
        kopeek = new ArrayList<>();
        cents = new ArrayList<>();
        eurocents = new ArrayList<>();
        grivna = new ArrayList<>();
        dollar = new ArrayList<>();

        final int init_0 = 0;
        s_1_2.add(init_0);
        s_1_19.add(init_0);
        des.add(init_0);
        hang.add(init_0);
        rub.add(init_0);
        nametho.add(init_0);
        kopeek.add(init_0);
        cents.add(init_0);
        eurocents.add(init_0);
        grivna.add(init_0);
        dollar.add(init_0);
        final int init_1 = R.raw.nn1;
        s_1_2.add(init_1);
        final int init_2 = R.raw.n1;
        s_1_19.add(init_2);
        final int init_1000 = R.raw.n1000;
        nametho.add(init_1000);
        final int init_ruble = R.raw.ruble;
        rub.add(init_ruble);
        final int init_kopeek = R.raw.kopeika;
        kopeek.add(init_kopeek);
        final int init_cent = R.raw.cent;
        cents.add(init_cent);
        final int init_euroc = R.raw.eurocent;
        eurocents.add(init_euroc);
        final int init_grivna = R.raw.grivna;
        grivna.add(init_grivna);
        final int init_dollar = R.raw.dollar;
        dollar.add(init_dollar);
        final int init_2a = R.raw.nn2;
        s_1_2.add(init_2a);
        final int init_2b = R.raw.n2;
        s_1_19.add(init_2b);
        final int init_ruble2 = R.raw.ruble2;
        rub.add(init_ruble2);
        final int init_1000_2 = R.raw.nn1000;
        nametho.add(init_1000_2);
        final int init_kopieki = R.raw.kopeiki;
        kopeek.add(init_kopieki);
        final int init_cents2 = R.raw.cent2;
        cents.add(init_cents2);
        final int init_euroc2 = R.raw.eurocent2;
        eurocents.add(init_euroc2);
        final int init_grivna2 = R.raw.grivna2;
        grivna.add(init_grivna2);
        final int init_dollar2 = R.raw.dollar2;
        dollar.add(init_dollar2);
        final int init_3b = R.raw.n3;
        s_1_19.add(init_3b);
        final int init_4a = R.raw.n4;
        s_1_19.add(init_4a);
        final int init_5a = R.raw.n5;
        s_1_19.add(init_5a);
        final int init_6a = R.raw.n6;
        s_1_19.add(init_6a);
        final int init_7a = R.raw.n7;
        s_1_19.add(init_7a);
        final int init_8a = R.raw.n8;
        s_1_19.add(init_8a);
        final int init_9a = R.raw.n9;
        s_1_19.add(init_9a);
        final int init_10a = R.raw.n10;
        s_1_19.add(init_10a);
        final int init_11a = R.raw.n11;
        s_1_19.add(init_11a);
        final int init_12a = R.raw.n12;
        s_1_19.add(init_12a);
        final int init_13a = R.raw.n13;
        s_1_19.add(init_13a);
        final int init_14a = R.raw.n14;
        s_1_19.add(init_14a);
        final int init_15a = R.raw.n15;
        s_1_19.add(init_15a);
        final int init_16a = R.raw.n16;
        s_1_19.add(init_16a);
        final int init_17a = R.raw.n17;
        s_1_19.add(init_17a);
        final int init_18a = R.raw.n18;
        s_1_19.add(init_18a);
        final int init_19a = R.raw.n19;
        s_1_19.add(init_19a);
        // у десятков нет отдельных записей для индексов 0 и 1
        des.add(init_0);
        final int init_20a = R.raw.n20;
        des.add(init_20a);
        final int init_30a = R.raw.n30;
        des.add(init_30a);
        final int init_40a = R.raw.n40;
        des.add(init_40a);
        final int init_50a = R.raw.n50;
        des.add(init_50a);
        final int init_60a = R.raw.n60;
        des.add(init_60a);
        final int init_70a = R.raw.n70;
        des.add(init_70a);
        final int init_80a = R.raw.n80;
        des.add(init_80a);
        final int init_90a = R.raw.n90;
        des.add(init_90a);
        final int kopeek_fix = R.raw.kopeek;
        kopeek.add(kopeek_fix);
        final int init_100a = R.raw.n100;
        hang.add(init_100a);
        final int init_200a = R.raw.n200;
        hang.add(init_200a);
        final int init_300a = R.raw.n300;
        hang.add(init_300a);
        final int init_400a = R.raw.n400;
        hang.add(init_400a);
        final int init_500a = R.raw.n500;
        hang.add(init_500a);
        final int init_600a = R.raw.n600;
        hang.add(init_600a);
        final int init_700a = R.raw.n700;
        hang.add(init_700a);
        final int init_800a = R.raw.n800;
        hang.add(init_800a);
        final int init_900a = R.raw.n900;
        hang.add(init_900a);
        final int rub_fix = R.raw.ruble3;
        rub.add(rub_fix);
        final int grivna_fix = R.raw.grivna3;
        grivna.add(grivna_fix);
        final int dollar3 = R.raw.dollar3;
        dollar.add(dollar3);
        final int cent3 = R.raw.cent3;
        cents.add(cent3);
        final int euro3 = R.raw.eurocent3;
        eurocents.add(euro3);
        final int init_10000 = R.raw.n1000;
        nametho.add(init_10000);
    }

    /**
     * Turns 0..999 into words: hundreds, then tens from 20, then 1..19. The result list is cleared
     * first. As a side effect it sets many for the word that follows. Because the switch sees the
     * whole remainder, 11..19 fall to form 3. For example, 342 gives n300, n40, n2 and many 2,
     * while 15 gives n15 and many 3. Zero adds no words and sets many 3.
     */
    private void semantic(int x, ArrayList<Integer> result, int tip) {
        result.clear();
        int o = x;
        if (o >= 100) {

            int a = o / 100;
            // For 1000 and up the index runs past hang, so the hundreds word is skipped.
            if (a < hang.size())
                result.add(hang.get(a));
            o = o % 100;
        }
        if (o >= 20) {
            int a = o / 10;
            if (a < des.size())
                result.add(des.get(a));
            o = o % 10;
        }
        // Форма слова после числа: 1 - одна, 2..4 - вторая, остальные - третья
        switch (o) {
            case 1:
                many = 1;
                break;
            case 2:
            case 3:
            case 4:
                many = 2;
                break;
            default:
                many = 3;
        }
        if (o > 0) {
            // With tip 1, 1 and 2 take the s_1_2 forms, as used for thousands and kopecks. Tip 0
            // or 2 and above take s_1_19.
            if ((o < 3) && (tip > 0)) {
                if (tip >= 2) {
                    if (o < s_1_19.size())
                        result.add(s_1_19.get(o));
                } else {
                    if (o < s_1_2.size())
                        result.add(s_1_2.get(o));
                }
            } else {
                if (o < s_1_19.size())
                    result.add(s_1_19.get(o));
            }
        }
    }

    /**
     * Hours 0 yield no words. For example, 12:07 gives n12, n0, n7, and 0 minutes give only n0.
     */
    ArrayList<Integer> timeToStr(int hours, int minutes) {
        ArrayList<Integer> tempList = new ArrayList<>();
        semantic(hours, tempList, 0);
        ArrayList<Integer> res = new ArrayList<>(tempList);
        if (minutes < 10) res.add(R.raw.n0); // для случая 12 часов 07 мминут - в число 7 информация о порядке не попадает. Добавляем ноль
        semantic(minutes, tempList, 0);
        res.addAll(tempList);
        return res;
    }

    /**
     * For BYN, 1234.56 gives nn1, n1000, n200, n30, n4, ruble2, n50, n6, kopeek. Below 1 only the
     * fraction is spoken, and 0 gives an empty list. An unknown code falls back to the rouble
     * forms. Reaching a switch with a null moneyType throws NullPointerException.
     */
    ArrayList<Integer> num2str(float numSum, String moneyType) {
        ArrayList<Integer> resultArray = new ArrayList<>();
        ArrayList<Integer> oneNum;
        int kop, sRub;
        // Kopecks are rounded to the nearest hundredth, while the whole part is truncated. For
        // example, 5.5 gives kop 50 and sRub 5.
        kop = Math.round(numSum * 100) % 100;
        sRub = (int) Math.floor(numSum);
        if (numSum >= 1000) {
            oneNum = new ArrayList<>();
            semantic(sRub / 1000, oneNum, 1);
            resultArray.addAll(oneNum);
            // Here many still holds the form from the thousands count.
            resultArray.add(nametho.get(this.many));
            sRub = (int) (numSum % 1000);
            // With no units below a thousand, the currency word is spoken here and always in form
            // 3. For example, 2000 BYN ends with ruble3.
            if (sRub == 0) {
                switch (moneyType) {
                    case "BYN":
                    case "UZS":
                        resultArray.add(rub.get(3));
                        break;
                    case "UAH":
                        resultArray.add(grivna.get(3));
                        break;
                    case "KGS":
                        resultArray.add(R.raw.som);
                        break;
                    case "KZT":
                        resultArray.add(R.raw.tenge);
                        break;
                    case "GEL":
                        resultArray.add(R.raw.lari);
                        break;
                    case "USD":
                        resultArray.add(dollar.get(3));
                        break;
                    case "EUR":
                        resultArray.add(R.raw.euro);
                        break;
                    default:
                        resultArray.add(rub.get(3));
                        break;
                }
            }
        }
        if (sRub != 0) {
            oneNum = new ArrayList<>();
            semantic(sRub, oneNum, 0);
            resultArray.addAll(oneNum);
            // many must come from the semantic call just above. Single-form currencies use one
            // resource whatever the form.
            switch (moneyType) {
                case "BYN":
                    resultArray.add(rub.get(this.many));
                    break;
                case "UZS":
                    resultArray.add(R.raw.ruble3);
                    break;
                case "UAH":
                    resultArray.add(grivna.get(this.many));
                    break;
                case "KGS":
                    resultArray.add(R.raw.som);
                    break;
                case "KZT":
                    resultArray.add(R.raw.tenge);
                    break;
                case "GEL":
                    resultArray.add(R.raw.lari);
                    break;
                case "USD":
                    resultArray.add(dollar.get(this.many));
                    break;
                case "EUR":
                    resultArray.add(R.raw.euro);
                    break;
                default:
                    resultArray.add(rub.get(this.many));
                    break;
            }
        }
        if (kop > 0) {
            oneNum = new ArrayList<>();
            // Tip 1, as for thousands.
            semantic(kop, oneNum, 1);
            resultArray.addAll(oneNum);
            switch (moneyType) {
                case "BYN":
                case "UAH":
                    resultArray.add(kopeek.get(this.many));
                    break;
                case "KZT":
                case "UZS":
                    resultArray.add(R.raw.tiin_kz);
                    break;
                case "KGS":
                    resultArray.add(R.raw.tiin_kgs);
                    break;
                case "GEL":
                    resultArray.add(R.raw.tetri);
                    break;
                case "USD":
                    resultArray.add(cents.get(this.many));
                    break;
                case "EUR":
                    resultArray.add(eurocents.get(this.many));
                    break;
                default:
                    resultArray.add(kopeek.get(this.many));
                    break;
            }
        }
        return resultArray;
    }
}
