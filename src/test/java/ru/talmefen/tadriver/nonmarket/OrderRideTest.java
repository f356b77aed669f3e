package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A dispatched order from arrival to its total, the taximeter running on GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class OrderRideTest extends OrderScreens {
    @Override
    String login() {
        return "driver3"; // unit 2, tariff "Комфорт": waiting by the driver's buttons
    }

    @Test
    public void arriveWaitBoardRideWaitAndFinishForTheTaximetersTotal() throws Exception {
        long id = take("Ленинградский пр., 40", 55.790, 37.540, 2, 3);
        click(act.findViewById(R.id.arrived_at_the_boardingBtn));
        yes();
        assertNotNull(host.received(server, "arrived_at_the_boarding " + id, 5_000));
        advance(300); // 5 min at the pickup, 3 of them free
        click(act.findViewById(R.id.boardingBtn));
        yes();
        assertNotNull(host.received(server, "boarding " + id, 5_000));
        for (int k = 0; k < 10; k++) { // 20 m/s to the north, a fix each 30 s
            fix(55.790 + k * 0.0054, 37.540, 20);
            advance(30);
        }
        click(act.findViewById(R.id.waitBtn));
        assertNotNull(host.received(server, "waiting " + id + " 1 0 0", 5_000));
        advance(120);
        click(act.findViewById(R.id.continueBtn));
        assertNotNull(host.received(server, "waiting " + id + " 0 0 12", 5_000));
        click(act.findViewById(R.id.arrivedBtn));
        yes();
        String finish = host.received(server, "finish_order " + id, 5_000);
        assertNotNull(finish);
        Order o = service().getFinishedOrder();
        Order.CalculationResult r = o.calculateTotal(o.finish_time, service().getSpecialZones());
        assertEquals(r.total.toString(), finish.split(" ")[6]);
        assertEquals(r.total + " ₽", ((TextView) act.findViewById(R.id.tvTotalSum)).getText().toString());
        // the taximeter's rows: the tariff's prices, what is free, what is used and (unrounded) paid
        String rows = "Подача\n200 руб.\nБесплатный пробег\n1.00\n / 1,00 км \nРасстояние\n" + o.getCityDistance()
                + "\n × 30 руб./км\nБесплатное время поездки\n3:00\n / 3:00 \nВремя поездки\n(" + Order.timeToStr(r.rideTime)
                + ") " + Order.timeToStr(r.payedRidingTime) + "\n × 8 руб./мин\nБесплатное ожидание\n2:00\n / 2:00 \nОжидание\n("
                + Order.timeToStr(r.waitingTime) + ") " + Order.timeToStr(r.payedWaitingTime) + "\n × 15 руб./мин\n";
        assertTrue(rows + "\n---\n" + taximeter(), await(() -> taximeter().equals(rows), 3_000));
    }

    String taximeter() {
        return Host.texts(act.findViewById(R.id.rvTaximeter));
    }
}
