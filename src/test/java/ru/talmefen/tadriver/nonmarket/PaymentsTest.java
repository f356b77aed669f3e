/*
 * Tests the drawer's money screens: topping up the balance by saved or new card and paying out
 * with SBP methods, limits and commission. startServer reads the running test's name through the
 * TestName rule. Only the paid-recharge test gets a server whose paid() returns true, and every
 * other test gets the default server, on which a top-up ends unpaid. Each test opens its screen
 * from the menu, waits for the screen's views to appear, and checks view texts or the server's
 * state.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.talmefen.stub.DispatchServer;

/** Money from the drawer: recharging the balance by card and paying it out to a card or by SBP. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends SignedIn {
    @Rule
    public final TestName test = new TestName();

    /** The stand-in as it ships, which is no bank: every top-up ends unpaid; for the paid test, a bank that pays. */
    @Override
    DispatchServer startServer() throws Exception {
        // The name is compared exactly, so renaming that test sends it to the unpaid server.
        if (!test.getMethodName().equals("rechargeWithANewCardPaidOnThePaymentPageCreditsTheBalance")) {
            return super.startServer();
        }
        return Host.server(new DispatchServer("stubs/server/seed.json") {
            @Override
            protected boolean paid(Driver d, long amount) {
                return true;
            }
        }, 0);
    }

    private TextView text(int id) {
        return act.findViewById(id);
    }

    @Test
    public void rechargeWithTheSavedCardEndsUnpaid() throws Exception {
        // The stored float 10.05 must show as "10.05" in the amount field.
        act.sPref.edit().putFloat("DefaultPaymentValue", 10.05f).apply(); // the amount paid last time
        menu(MainMenuAction.RECHARGE_BALANCE);
        assertTrue(await(() -> act.findViewById(R.id.summText) != null, 5_000));
        assertEquals("10.05", text(R.id.summText).getText().toString());
        assertTrue(screen().contains("ООО «Такси Центр», ИНН 7700000000"));
        assertTrue(screen().contains("**** 4242"));
        text(R.id.summText).setText("500");
        // 500 less 2.5 % is 487.5.
        assertTrue(text(R.id.comissionInfo).getText().toString().contains("487.5"));
        click(act.findViewById(R.id.payButton));
        assertTrue(await(() -> act.findViewById(R.id.errorContainer).isShown(), 5_000));
        assertEquals("Платёж не прошёл", text(R.id.errorText).getText().toString());
        // After the failure the pay button is enabled again, so the driver can retry.
        assertTrue(act.findViewById(R.id.payButton).isEnabled());
    }

    @Test
    public void rechargeWithANewCardPaidOnThePaymentPageCreditsTheBalance() throws Exception {
        menu(MainMenuAction.RECHARGE_BALANCE);
        assertTrue(await(() -> act.findViewById(R.id.summText) != null, 5_000));
        RecyclerView cards = act.findViewById(R.id.paymentsList);
        // The last row of the cards list stands for a new card.
        click(row(cards, cards.getAdapter().getItemCount() - 1)); // a new card
        text(R.id.summText).setText("300");
        click(act.findViewById(R.id.payButton));
        assertTrue(await(() -> shown(HTMLFragment.class) != null, 5_000));
        String page = shadowOf((WebView) shown(HTMLFragment.class).getView()).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://127.0.0.1:" + server.port() + "/pay?inv="));
        // the bank's page is paid in the browser; the balance comes and the page closes
        HttpURLConnection bank = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, bank.getResponseCode());
        // 1500 + 300 less 2.5 % (292.5) = 1792.50.
        assertTrue(await(() -> balance().equals("1792,50 руб."), 5_000));
        assertTrue(await(() -> shown(HTMLFragment.class) == null, 5_000));
        // A timeout of 0 checks a command already received.
        assertNotNull(host.received(server, "create_payment_invoice 300 0 1", 0)); // the card to be kept
    }

    @Test
    public void payoutKeepsTheLimitsAndTheCommission() throws Exception {
        assertTrue(await(() -> service().getPayoutProvider() != null, 5_000));
        menu(MainMenuAction.WITHDRAW_MONEY);
        assertTrue(await(() -> act.findViewById(R.id.bAddSBP) != null, 5_000));
        View pay = act.findViewById(R.id.payButton);
        // The balance is 1500 and 100 must stay, so the most that can be paid out is 1400.
        text(R.id.summText).setText("1450"); // 100 must stay on the balance of 1500
        assertFalse(pay.isEnabled());
        assertTrue(screen().contains("Не больше 1400"));
        // 1.5 % of 1000 is 15, below the minimum of 30, so 970 is paid out and 1500 − 1000 leaves
        // 500.
        text(R.id.summText).setText("1000"); // 1.5 %, but not less than 30
        assertTrue(text(R.id.comissionInfo).getText().toString().contains("970"));
        click(pay);
        assertTrue(await(() -> text(R.id.result).isShown(), 5_000));
        assertTrue(text(R.id.result).getText().toString().matches("Выведено 970\\D*Баланс: 500\\D*"));
    }

    @Test
    public void sbpPayoutMethodIsAdded() throws Exception {
        assertTrue(await(() -> service().getPayoutProvider() != null, 5_000));
        menu(MainMenuAction.WITHDRAW_MONEY);
        assertTrue(await(() -> act.findViewById(R.id.bAddSBP) != null, 5_000));
        click(act.findViewById(R.id.bAddSBP));
        AlertDialog add = (AlertDialog) dialog();
        RecyclerView banks = add.findViewById(R.id.rvMembers);
        assertTrue(await(() -> Host.texts(banks).contains("Т-Банк"), 5_000));
        click(banks.getChildAt(0)); // Сбербанк
        ((TextView) add.findViewById(R.id.phoneText)).setText("+7 (912) 345 67 89");
        click(add.getButton(AlertDialog.BUTTON_POSITIVE));
        RecyclerView methods = act.findViewById(R.id.paymentsList);
        assertTrue(await(() -> !add.isShowing() && methods.getAdapter().getItemCount() == 2, 5_000));
        assertTrue(Host.texts(row(methods, 1)).contains("Сбербанк\n*6789"));
        // The server keeps the phone as digits only, without the formatting typed in.
        assertTrue(server.driver("driver1").payoutMethods.stream().anyMatch(m -> "79123456789".equals(m.get("phone"))));

        click(act.findViewById(R.id.bAddSBP));
        turnScreen(); // the dialog, which has lost its provider and callbacks, closes
        assertFalse(dialog().isShowing());
        // After the screen turns, no member list may be requested for the dialog that was closed.
        assertNull(host.received(server, "get_payout_sbp_members 0", 1_000));
    }
}
