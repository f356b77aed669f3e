/*
 * Runs a taken order through the current order screen, using take() from OrderScreens. Cancelling
 * picks a reason from a list, confirms the fine and sends cancel_order. A make_screenshot command
 * from the server is answered with a Base64 PNG. Finishing the ride shows a receipt whose total,
 * spoken sum and QR code are checked; the countdown then returns to the list, and the same receipt
 * opens again from the history. field() reads a TextView's text from a dialog by id.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The current order screen of a taken order: cancelling it, a screenshot on demand, what follows its finish, its receipt from the history. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest extends OrderScreens {
    @Test
    public void theDriverCancelsWithAReasonAndIsBackAtTheList() throws Exception {
        long id = take("Новая ул., 1", 55.74, 37.62, 1, 1);
        click(act.findViewById(R.id.cancelBtn));
        AlertDialog reasons = (AlertDialog) dialog();
        assertEquals(2, reasons.getListView().getCount()); // not yet arrived: "client does not come out" is not offered
        reasons.getListView().performItemClick(null, 0, 0); // "I refuse"
        host.pump();
        assertTrue(dialogText(), dialogText().contains("Отказаться от заказа?\nШтраф 0 руб.")); // the unit's fine: 0
        yes();
        assertTrue(host.received(server, "cancel_order " + id + " 0", 5_000) != null);
        assertTrue(await(() -> shown(OrdersList_Fragment.class) != null, 5_000));
        assertTrue(await(() -> service().getOrderById(id, -1, -1) == null, 5_000)); // order_status 5
    }

    @Test
    public void theServerAsksForAScreenshotAndGetsThePictureOfTheScreen() throws Exception {
        long id = take("Новая ул., 1", 55.74, 37.62, 1, 1);
        // The answer is matched by the snapshot line with this order's id followed by a space; the
        // picture follows it.
        server.sendToDriver("driver1", "make_screenshot");
        String sent = host.received(server, "snapshot " + id + " ", 10_000);
        assertNotNull(sent);
        // The picture is the last space-separated field; after DEFAULT Base64 decoding, bytes 1 to
        // 3 of any PNG spell PNG.
        byte[] png = android.util.Base64.decode(sent.substring(sent.lastIndexOf(' ') + 1), android.util.Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test
    public void aFinishedOrderShowsItsReceiptAndTheCountdownLeadsBackToTheList() throws Exception {
        long id = take("Новая ул., 1", 55.74, 37.62, 1, 1);
        // Arrival, boarding and finish each need a yes in their confirmation dialog, in this
        // order.
        click(act.findViewById(R.id.arrived_at_the_boardingBtn));
        yes();
        click(act.findViewById(R.id.boardingBtn));
        yes();
        click(act.findViewById(R.id.arrivedBtn));
        // The sound counter starts just before the last confirmation, so it counts only the clips
        // of the spoken total.
        AtomicInteger clips = Host.countSounds();
        yes();
        assertTrue(await(() -> dialog().findViewById(R.id.tvTaxiOwner) != null && dialog().isShowing(), 10_000));
        // The total is computed from the finished order at its finish time with the service's
        // special zones, and is then compared with the receipt's cash field.
        String total = service().getFinishedOrder().calculateTotal(service().getFinishedOrder().finish_time,
                service().getSpecialZones()).total.toString();
        assertEquals("100", total); // landing alone: no time, no distance
        assertTrue(dialogText(), dialogText().contains("ООО «Такси Центр»"));
        // The cash field shows the total after an equals sign with two decimals after a comma: 100
        // becomes =100,00.
        assertEquals("=" + total + ",00", ((TextView) dialog().findViewById(R.id.tvCash)).getText().toString());
        // The clip counter must reach the number of entries num2str returns for 100 roubles.
        int said = new SaySum().num2str(100, "RUR").size(); // "сто рублей"
        assertTrue(await(() -> clips.get() == said, 5_000));
        // the receipt's QR code holds its fiscal data
        AlertDialog receipt = (AlertDialog) dialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) receipt.findViewById(R.id.ivQRCode)).getDrawable()).getBitmap();
        // The QR bitmap's pixels are read row by row into the int array that zxing's RGB luminance
        // source takes.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The fiscal fields shown on the receipt must follow, in this order, a timestamp of eight
        // digits, T and four digits, then the sum 100.00; the ampersands are escaped for the
        // pattern.
        String shown = "&fn=" + field(receipt, R.id.tvFNSN) + "&i=" + field(receipt, R.id.tvDocN)
                + "&fp=" + field(receipt, R.id.tvFiscalSign) + "&n=1";
        assertTrue(text, text.matches("t=\\d{8}T\\d{4}&s=100\\.00" + shown.replace("&", "\\&")));

        TextView countdown = act.findViewById(R.id.tvBackTimer);
        assertTrue(countdown.isShown());
        // The countdown is a number that must fall below 30 within 3 s, which shows it is running.
        assertTrue(await(() -> Integer.parseInt(countdown.getText().toString()) < 30, 3_000));
        dialog().dismiss();
        click(countdown); // as at zero
        assertTrue(await(() -> shown(OrdersList_Fragment.class) != null, 5_000));
        assertFalse(countdown.isShown());
        // The finish_order line must be on the server once the list is back.
        assertNotNull(host.received(server, "finish_order " + id, 1_000));

        menu(MainMenuAction.ACCOUNT_HISTORY); // the receipt again, from the history
        PieChart pie = act.findViewById(R.id.pieChart);
        assertTrue(await(() -> pie.getData() != null, 5_000)); // today's statistics first, as in HistoryTest
        // Switching to list mode shows the history rows instead of the chart.
        click(act.findViewById(R.id.modeList));
        RecyclerView history = act.findViewById(R.id.historyList);
        assertTrue(await(() -> history.getChildCount() > 0, 5_000));
        click(row(history, 0).findViewById(R.id.ibReceipt)); // the newest row: this order, its commission's receipt
        assertTrue(await(() -> dialog().findViewById(R.id.tvTaxiOwner) != null && dialog().isShowing(), 5_000));
        assertEquals("=" + total + ",00", ((TextView) dialog().findViewById(R.id.tvCash)).getText().toString());
    }

    /**
     * Expects the id to name a TextView inside the dialog.
     */
    static String field(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
