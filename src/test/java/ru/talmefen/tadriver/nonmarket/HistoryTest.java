package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import ru.talmefen.stub.DispatchServer;

/** The account history of a period, as a list and as the statistics charts. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends SignedIn {
    @Test
    public void historyAndStatisticsOfTheLastSevenDays() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        DispatchServer.Driver d = server.driver("driver1");
        synchronized (server) {
            d.ledger.add(Map.of("id", 1, "time", now - 60, "operation", 202, "profit", "-300", "balanceEnd", "1200",
                    "order_id", 0, "receiptId", "0", "comment", "Покупка смены: Смена 12 ч"));
            d.ledger.add(Map.of("id", 2, "time", now - 40, "operation", 101, "profit", "500", "balanceEnd", "1700",
                    "order_id", 0, "receiptId", "0", "comment", "Пополнение баланса картой"));
            d.events.add(Map.of("type", "complete", "ts", now - 20, "km", 12.5, "pickup", 1.2, "revenue", 1000 * 10000L));
        }
        menu(MainMenuAction.ACCOUNT_HISTORY);
        PieChart pie = act.findViewById(R.id.pieChart);
        assertTrue(await(() -> pie.getData() != null, 5_000)); // today's statistics
        click(act.findViewById(R.id.selectPeriodBtn));
        ViewGroup periods = act.findViewById(R.id.periodsListView);
        click(periods.getChildAt(4)); // the last 7 days
        assertTrue(host.received(server, "get_statistics money_total " + LocalDate.now().minusDays(6), 5_000) != null);
        assertTrue(await(() -> pie.getData() != null, 5_000));
        List<PieEntry> slices = pie.getData().getDataSetByIndex(0).getValues();
        assertEquals("Смены", slices.get(0).getLabel());
        assertEquals(300, slices.get(0).getY(), 0.01);
        assertEquals("Заработок", slices.get(1).getLabel());
        assertEquals(700, slices.get(1).getY(), 0.01);
        assertTrue(screen().contains("Доходы: 500"));

        click(act.findViewById(R.id.radioButtonDays));
        BarChart days = act.findViewById(R.id.dayChart);
        assertTrue(await(() -> days.getData() != null, 5_000));
        List<BarEntry> bars = ((BarDataSet) days.getData().getDataSetByIndex(0)).getValues();
        assertEquals(7, bars.size());
        assertArrayEquals(new float[]{300, 0, 0, 700}, bars.get(6).getYVals(), 0.01f); // today: shift, commissions, fines, earnings

        click(act.findViewById(R.id.modeList));
        assertTrue(await(() -> screen().contains("1700\n500\nПополнение картой\n"), 5_000)); // newest first
        assertTrue(screen().contains("1200\n-300\nПокупка смены\n"));
    }
}
