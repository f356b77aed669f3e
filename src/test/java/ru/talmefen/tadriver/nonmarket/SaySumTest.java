/*
 * Checks SaySum.num2str, which turns a sum and a currency code into the ordered list of raw clip
 * ids to play, and timeToStr for hours and minutes. Each case compares the whole list, with the
 * sum and currency as the failure message.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static ru.talmefen.tadriver.nonmarket.R.raw.*;

import org.junit.Test;

import java.util.List;

/** The spoken sum: SaySum's choice of clips by number, gender and plural, per currency. */
public class SaySumTest {
    /**
     * With no clips given, as for 0 RUR, the expected list is empty.
     */
    static void says(float sum, String currency, Integer... clips) {
        assertEquals(sum + " " + currency, List.of(clips), new SaySum().num2str(sum, currency));
    }

    @Test
    public void roublesTakeTheirPluralsKopecksAndThousandsTheFeminine() {
        says(11, "RUR", n11, ruble3);
        says(21, "RUR", n20, n1, ruble);
        says(342, "RUR", n300, n40, n2, ruble2);
        says(0.01f, "RUR", nn1, kopeika);
        says(0.02f, "RUR", nn2, kopeiki);
        says(0.15f, "RUR", n15, kopeek);
        // For 2000 the two is nn2 before nn1000, the form the kopeck counts also take, while
        // 1234.56 starts with nn1 then n1000.
        says(2000, "RUR", nn2, nn1000, ruble3);
        says(1234.56f, "BYN", nn1, n1000, n200, n30, n4, ruble2, n50, n6, kopeek);
        says(0, "RUR");
    }

    @Test
    public void otherCurrenciesUseTheirOwnWords() {
        says(3, "UAH", n3, grivna2);
        says(5.05f, "USD", n5, dollar3, n5, cent3);
        says(22.22f, "EUR", n20, n2, euro, n20, nn2, eurocent2);
        says(2.5f, "KZT", n2, tenge, n50, tiin_kz);
        says(10.1f, "KGS", n10, som, n10, tiin_kgs);
        says(7.07f, "GEL", n7, lari, n7, tetri);
        says(3000, "UZS", n3, nn1000, ruble3);
    }

    @Test
    public void timeIsSpokenWithALeadingZeroBeforeSingleDigitMinutes() {
        // 12:07 gives n12, n0, n7, while an hour of 0 adds no clip, so 0:30 is just n30.
        assertEquals(List.of(n12, n0, n7), new SaySum().timeToStr(12, 7));
        assertEquals(List.of(n30), new SaySum().timeToStr(0, 30));
    }
}
