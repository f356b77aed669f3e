/*
 * Turns an amount or a time into an ordered list of raw sound resource ids. Every lookup list
 * starts with a 0 placeholder, so a digit or a word-form number can be used directly as an index.
 * semantic spells one number from 0 to 999 and stores in many which of three word forms the
 * following unit word needs. num2str reads many right after each semantic call, before the next
 * call overwrites it.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

/*
 * В данном классе мы приводим сумму к виду 456 рублей 12 копеек 456 долларов и 12 центов
 * Входные данные: float numSum и код валюты String moneyType (BYN, UAH, KGS, KZT, GEL, USD, EUR, UZS)
 * Результат в виде списка идентификаторов звуковых ресурсов
 * */
class SaySum {
    /**
     * Lookup lists are indexed as follows: s_1_2 and s_1_19 by the units value, des by a tens
     * digit from 2 to 9, and hang by a hundreds digit from 1 to 9. The unit-word lists are indexed
     * by word form 1 to 3.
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
     * Word form set by the last semantic call, always 1, 2 or 3.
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
        s_1_2.add(R.raw.nn1);
        s_1_19.add(R.raw.n1);
        nametho.add(R.raw.n1000);
        rub.add(R.raw.ruble);
        kopeek.add(R.raw.kopeika);
        cents.add(R.raw.cent);
        eurocents.add(R.raw.eurocent);
        grivna.add(R.raw.grivna);
        dollar.add(R.raw.dollar);
        s_1_2.add(R.raw.nn2);
        s_1_19.add(R.raw.n2);
        rub.add(R.raw.ruble2);
        nametho.add(R.raw.nn1000);
        kopeek.add(R.raw.kopeiki);
        cents.add(R.raw.cent2);
        eurocents.add(R.raw.eurocent2);
        grivna.add(R.raw.grivna2);
        dollar.add(R.raw.dollar2);
        s_1_19.add(R.raw.n3);
        s_1_19.add(R.raw.n4);
        s_1_19.add(R.raw.n5);
        s_1_19.add(R.raw.n6);
        s_1_19.add(R.raw.n7);
        s_1_19.add(R.raw.n8);
        s_1_19.add(R.raw.n9);
        s_1_19.add(R.raw.n10);
        s_1_19.add(R.raw.n11);
        s_1_19.add(R.raw.n12);
        s_1_19.add(R.raw.n13);
        s_1_19.add(R.raw.n14);
        s_1_19.add(R.raw.n15);
        s_1_19.add(R.raw.n16);
        s_1_19.add(R.raw.n17);
        s_1_19.add(R.raw.n18);
        s_1_19.add(R.raw.n19);
        // у десятков нет отдельных записей для индексов 0 и 1
        des.add(init_0);
        des.add(R.raw.n20);
        des.add(R.raw.n30);
        des.add(R.raw.n40);
        des.add(R.raw.n50);
        des.add(R.raw.n60);
        des.add(R.raw.n70);
        des.add(R.raw.n80);
        des.add(R.raw.n90);
        kopeek.add(R.raw.kopeek);
        hang.add(R.raw.n100);
        hang.add(R.raw.n200);
        hang.add(R.raw.n300);
        hang.add(R.raw.n400);
        hang.add(R.raw.n500);
        hang.add(R.raw.n600);
        hang.add(R.raw.n700);
        hang.add(R.raw.n800);
        hang.add(R.raw.n900);
        rub.add(R.raw.ruble3);
        grivna.add(R.raw.grivna3);
        dollar.add(R.raw.dollar3);
        cents.add(R.raw.cent3);
        eurocents.add(R.raw.eurocent3);
        nametho.add(R.raw.n1000);
    }

    /**
     * Clears result, then adds the hundreds digit's entry, then the tens digit's entry when 20 or
     * more remains, then the remaining 1 to 19. For example, 312 with tip 0 adds hang[3], leaves
     * 12, sets many to 3 and adds s_1_19[12]. A hundreds digit above 9, which means x of 1000 or
     * more, fails the size check and adds nothing.
     */
    private void semantic(int x, ArrayList<Integer> result, int tip) {
        result.clear();
        int o = x;
        if (o >= 100) {

            int a = o / 100;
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
            // Zero and 5 to 19 take the third form, so round values such as 20 or 300 use form 3.
            default:
                many = 3;
        }
        if (o > 0) {
            // Only 1 and 2 have a separate list when tip is above 0. For example, 42 with tip 1
            // adds des[4], sets many to 2 and then adds s_1_2[2].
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
     * Spells hours, then minutes, both with tip 0. The hours are copied into res first, because
     * semantic clears tempList on the next call. 12:07 gives [n12, n0, n7], and 9:00 gives [n9,
     * n0].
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
     * Spells the thousands, the whole units and the fraction, in that order, and picks each unit
     * word with the many left by the call just before it. A zero amount yields an empty list. An
     * unrecognised code falls to the rub and kopeek lists, and a null code throws
     * NullPointerException from the String switch.
     */
    ArrayList<Integer> num2str(float numSum, String moneyType) {
        ArrayList<Integer> resultArray = new ArrayList<>();
        ArrayList<Integer> oneNum;
        int kop, sRub;
        // The fraction is rounded to whole hundredths while the whole part is floored, so 1234.56
        // gives kop 56 and sRub 1234.
        kop = Math.round(numSum * 100) % 100;
        sRub = (int) Math.floor(numSum);
        // Thousands are spelled with tip 1 and followed by nametho[many]. For 1234.56, semantic(1)
        // adds s_1_2[1] and sets many to 1.
        if (numSum >= 1000) {
            oneNum = new ArrayList<>();
            semantic(sRub / 1000, oneNum, 1);
            resultArray.addAll(oneNum);
            resultArray.add(nametho.get(this.many));
            // The remainder below 1000 is 234 for 1234.56. For 2000 it is 0, so the currency word
            // must be added here in form 3, because the block below will be skipped.
            sRub = (int) (numSum % 1000);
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
        // For 234, semantic adds hang[2], des[3] and s_1_19[4] and sets many to 2, so BYN adds
        // rub[2]. UZS, KGS, KZT, GEL and EUR each use one fixed word whatever the form.
        if (sRub != 0) {
            oneNum = new ArrayList<>();
            semantic(sRub, oneNum, 0);
            resultArray.addAll(oneNum);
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
        // The fraction uses tip 1, as the thousands do. For example, 56 adds des[5] and s_1_19[6]
        // and sets many to 3, so BYN or UAH adds kopeek[3], and KZT and UZS share one word.
        if (kop > 0) {
            oneNum = new ArrayList<>();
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
