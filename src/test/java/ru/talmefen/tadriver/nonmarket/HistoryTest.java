package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.talmefen.stub.DispatchServer;

/** The account history of a period, as a list and as the statistics charts. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends SignedIn {
    @Test
    public void historyAndStatisticsOfTheLastSevenDays() throws Exception {
        // Epoch seconds, the unit of the ledger's time and of the events' ts.
        long now = System.currentTimeMillis() / 1000;
        DispatchServer.Driver d = server.driver("driver1");
        synchronized (server) {
            // The two ledger rows are 20 s apart, so their order is fixed: the shift purchase
            // first, then the top-up.
            d.ledger.add(Map.of("id", 1, "time", now - 60, "operation", 202, "profit", "-300", "balanceEnd", "1200",
                    "order_id", 0, "receiptId", "0", "comment", "Покупка смены: Смена 12 ч"));
            d.ledger.add(Map.of("id", 2, "time", now - 40, "operation", 101, "profit", "500", "balanceEnd", "1700",
                    "order_id", 0, "receiptId", "0", "comment", "Пополнение баланса картой"));
            // A completed order whose revenue of 1000 is stored multiplied by 10000. The pie below
            // shows 300 for the shift and 700 for earnings.
            d.events.add(Map.of("type", "complete", "ts", now - 20, "km", 12.5, "pickup", 1.2, "revenue", 1000 * 10000L));
        }
        menu(MainMenuAction.ACCOUNT_HISTORY);
        PieChart pie = act.findViewById(R.id.pieChart);
        assertTrue(await(() -> pie.getData() != null, 5_000)); // today's statistics
        click(act.findViewById(R.id.selectPeriodBtn));
        ViewGroup periods = act.findViewById(R.id.periodsListView);
        click(periods.getChildAt(4)); // the last 7 days
        // The app's money_total request starting six days back, today plus the six days before it,
        // confirms that the period has switched.
        assertTrue(host.received(server, "get_statistics money_total " + LocalDate.now().minusDays(6), 5_000) != null);
        assertTrue(await(() -> pie.getData() != null, 5_000));
        List<PieEntry> slices = pie.getData().getDataSetByIndex(0).getValues();
        assertEquals("Смены", slices.get(0).getLabel());
        assertEquals(300, slices.get(0).getY(), 0.01);
        assertEquals("Заработок", slices.get(1).getLabel());
        assertEquals(700, slices.get(1).getY(), 0.01);
        // The 500 top-up is shown as income and is not one of the slices.
        assertTrue(screen().contains("Доходы: 500"));

        click(act.findViewById(R.id.radioButtonDays));
        BarChart days = act.findViewById(R.id.dayChart);
        assertTrue(await(() -> days.getData() != null, 5_000));
        List<BarEntry> bars = ((BarDataSet) days.getData().getDataSetByIndex(0)).getValues();
        // There is one bar for each day of the period, and the last bar is today.
        assertEquals(7, bars.size());
        assertArrayEquals(new float[]{300, 0, 0, 700}, bars.get(6).getYVals(), 0.01f); // today: shift, commissions, fines, earnings

        // Each list row reads balance after, change, and then the app's own label for the
        // operation, not the ledger's comment text.
        click(act.findViewById(R.id.modeList));
        assertTrue(await(() -> screen().contains("1700\n500\nПополнение картой\n"), 5_000)); // newest first
        assertTrue(screen().contains("1200\n-300\nПокупка смены\n"));
    }

    @Test
    public void aRangeOfWeeksStacksEachMondayIntoItsOwnWeek() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow")); // the picker's UTC midnight is 3:00 here
        try {
            // The Monday two weeks before this week's Monday, so that both seeded days lie well
            // inside the range typed below.
            LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(2);
            synchronized (server) {
                for (LocalDate day : List.of(monday.minusDays(1), monday)) {
                    // Noon of each day in the zone set above, far enough from midnight that the
                    // zone cannot move the event to another day.
                    long noon = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
                    // The different revenues tell the days apart in the bars: 1000 for the Monday
                    // and 100 for the Sunday before it.
                    long revenue = day.equals(monday) ? 1000 : 100;
                    server.driver("driver1").events.add(Map.of("type", "complete", "ts", noon, "km", 1, "pickup", 1, "revenue", revenue * 10000L));
                }
            }
            menu(MainMenuAction.ACCOUNT_HISTORY);
            click(act.findViewById(R.id.selectPeriodBtn));
            click(((ViewGroup) act.findViewById(R.id.periodsListView)).getChildAt(7)); // a range of one's own
            Dialog picker = dialog();
            click(picker.findViewById(R.id.mtrl_picker_header_toggle)); // typed in
            DateTimeFormatter typed = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            ((TextInputLayout) picker.findViewById(R.id.mtrl_picker_text_input_range_start)).getEditText().setText(typed.format(monday.minusWeeks(4)));
            ((TextInputLayout) picker.findViewById(R.id.mtrl_picker_text_input_range_end)).getEditText().setText(typed.format(LocalDate.now()));
            // Confirms a range that runs from four weeks before that Monday to today, about six
            // weeks long.
            click(picker.findViewById(R.id.confirm_button));
            click(act.findViewById(R.id.radioButtonDays));
            BarChart weeks = act.findViewById(R.id.dayChart);
            assertTrue(await(() -> weeks.getData() != null, 5_000));
            // For a range this long, the day toggle's label reads as weekly, so each bar covers a
            // week.
            assertEquals(act.getString(R.string.history_chart_weekly), ((TextView) act.findViewById(R.id.radioButtonDays)).getText().toString());
            List<Float> earnings = new ArrayList<>();
            for (BarEntry bar : ((BarDataSet) weeks.getData().getDataSetByIndex(0)).getValues()) {
                // Index 3 of each stacked bar is earnings, in the order shift, commissions, fines,
                // earnings used in the first test.
                earnings.add(bar.getYVals()[3]);
            }
            assertTrue(earnings.toString(), earnings.contains(1000f) && earnings.contains(100f)); // Sunday ends the week before
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
