/*
 * Tests the dispatcher chat against the stub server's per-driver chat list. said() checks, under
 * the server's monitor, whether a message with the given text and author flag is stored. The tests
 * open the chat screen and wait for the seeded message, its read receipts and a sent reply. They
 * then merge an older page without duplicate rows, and use the mini chat on the main screen,
 * including the error it shows when a reply gets no answer within 15 seconds.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Messages with the dispatcher: the chat screen, the mini chat over the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends SignedIn {
    /**
     * Streams the chat list while holding the server object's monitor; the driver entry is
     * compared with a Boolean, true for the driver's own messages.
     */
    private boolean said(String text, boolean byDriver) {
        List<Map<String, Object>> chat = server.driver("driver1").chat;
        synchronized (server) {
            return chat.stream().anyMatch(m -> m.get("msg").equals(text) && m.get("driver").equals(byDriver));
        }
    }

    @Test
    public void chatLoadsSendsAndShowsTheDispatchersAnswer() throws Exception {
        menu(MainMenuAction.MY_MESSAGES);
        assertTrue(await(() -> screen().contains("Просьба не стоять у входа вокзала."), 5_000));
        // shown means read: the receipts reach the server
        assertTrue(await(() -> server.driver("driver1").chat.stream().allMatch(m -> ((Long) m.get("read")) != 0), 5_000));
        // The list is read from the fragment that is on screen, once the receipts have been
        // confirmed.
        View chat = shown(Chat_Fragment.class).getView();
        RecyclerView list = chat.findViewById(R.id.lvMessages);
        host.await(() -> false, 1_000); // the answers to the receipts come in
        // Counts the rows whose texts hold the seeded message; a row added again by the receipts'
        // answers would push the count to 2.
        int times = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (Host.texts(row(list, i)).contains("Просьба не стоять у входа вокзала.")) {
                times++;
            }
        }
        assertEquals(1, times); // each message shows once
        ((TextView) chat.findViewById(R.id.etMessage)).setText("Стою у второго подъезда");
        // Sending must store the text in the server's chat with the driver flag true; the
        // dispatcher's answer must then show next to it.
        click(chat.findViewById(R.id.bSend));
        assertTrue(await(() -> said("Стою у второго подъезда", true), 5_000));
        server.sendDispatcherMessage("driver1", "Понял, клиент выходит");
        assertTrue(await(() -> screen().contains("Понял, клиент выходит"), 5_000));
        assertTrue(screen().contains("Стою у второго подъезда"));
    }

    @Test
    public void anOlderPageFromAnotherDayAndOperatorShowsEachMessageOnce() throws Exception {
        menu(MainMenuAction.MY_MESSAGES);
        assertTrue(await(() -> screen().contains("Просьба не стоять у входа вокзала."), 5_000));
        RecyclerView list = shown(Chat_Fragment.class).getView().findViewById(R.id.lvMessages);
        host.await(() -> false, 1_000); // the answers to the receipts come in
        int count = list.getAdapter().getItemCount() + 3; // a date, the operator, the message
        // The page goes out as a URL-encoded JSON messages command. Its message is from another
        // day and from a named operator, so the list gains a date row, an operator row and the
        // message row, three in all. The empty object after it must add no row.
        server.sendToDriver("driver1", "messages " + URLEncoder.encode("{\"page\":1,\"messages\":[{\"id\":\"5\","
                + "\"msg\":\"Вчерашний заказ закрыт\",\"read_time\":\"2020-01-01 10:00:00\","
                + "\"create_time\":\"2020-01-01 09:00:00\",\"from\":\"Ирина\"},{}]}", "UTF-8"));
        assertTrue(await(() -> list.getAdapter().getItemCount() == count, 5_000));
        StringBuilder rows = new StringBuilder();
        // Row texts are joined with a separator so split can count occurrences: with limit -1
        // trailing empty parts are kept, so n occurrences give n+1 parts, and minus one yields n.
        for (int i = 0; i < count; i++) {
            rows.append(Host.texts(row(list, i))).append('|');
        }
        // After the merge, the older message and the seeded one must each appear exactly once.
        assertEquals(1, rows.toString().split("Вчерашний заказ закрыт", -1).length - 1);
        assertEquals(1, rows.toString().split("Просьба не стоять у входа вокзала.", -1).length - 1);
    }

    @Test
    public void miniChatShowsTheMessageAndSendsTheQuickReply() throws Exception {
        // The mini chat stays hidden until a dispatcher message arrives.
        View mini = act.findViewById(R.id.rvNewMessage);
        assertEquals(View.GONE, mini.getVisibility());
        server.sendDispatcherMessage("driver1", "Ответ: «ёлка» №5 & 50% + 1 = 2?"); // signs the XOR stream must carry both ways
        assertTrue(await(() -> mini.getVisibility() == View.VISIBLE
                && Host.texts(mini).contains("Ответ: «ёлка» №5 & 50% + 1 = 2?"), 5_000));
        // The reply mixes an emoji, an ampersand, a percent sign and a plus, so these characters
        // are also sent toward the server and checked there.
        act.etSendChatMessage.setText("Еду 🚕, буду через 5 мин & 100% + ещё");
        click(act.bSendChatMessage);
        assertTrue(await(() -> said("Еду 🚕, буду через 5 мин & 100% + ещё", true), 5_000));
        assertTrue(await(() -> mini.getVisibility() == View.GONE, 5_000));
        // After delivery the input is cleared and the mini chat is hidden again.
        assertEquals("", act.etSendChatMessage.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // delivered: no failure later
        assertNull(act.tilSendChatMessage.getError());

        server.sendDispatcherMessage("driver1", "Клиент у второго подъезда");
        assertTrue(await(mini::isShown, 5_000));
        act.etSendChatMessage.setText("Хорошо");
        synchronized (server) { // no answer from the server for 15 s
            click(act.bSendChatMessage); // a second reply can be sent
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            // The timeout's error is set on the text input layout, and both the field and the send
            // button stay usable.
            assertEquals(act.getString(R.string.sending_answer_error), act.tilSendChatMessage.getError());
            assertTrue(act.etSendChatMessage.isEnabled() && act.bSendChatMessage.isEnabled()); // to try again
        }
    }
}
