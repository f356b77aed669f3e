/*
 * Drives the panic alarm of a driver whose stub account has the alarm flag set, through the
 * signed-in activity and service of the SignedIn base class. Touches are built as raw MotionEvents
 * and fed to the activity or to a view. The tests then poll the stub server's received log, or the
 * views, with timeouts, checking both that nothing happens in the first seconds of the hold and
 * that it has happened by five. A third test pages through the manual, practises the hold on its
 * picture, then checks the preference that records the manual as shown.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talmefen.stub.DispatchServer;

/** The panic alarm for a driver whose account has it: the press-and-hold on the main screen and its manual. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends SignedIn {
    /**
     * Turns on the alarm flag of driver1's account on the server this method returns to the base
     * class; the first test's opening assertion expects the service to report the alarm enabled.
     */
    @Override
    DispatchServer startServer() throws Exception {
        DispatchServer server = Host.server();
        server.driver("driver1").alarm = true;
        return server;
    }

    /**
     * Builds a single-pointer event whose down time and event time are both now, with meta state
     * 0, that is, no modifier keys.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void holdingTheScreenRaisesTheAlarm() throws Exception {
        assertTrue(service().getAlarmEnabled());
        View screen = act.getWindow().getDecorView();
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        // The press lands at the centre of the decor view, and the expected server line carries
        // these coordinates cut to int: for a 480 by 800 view, x is 240.0 and y is 400.0, so the
        // line must end in 240 400.
        act.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        assertTrue(host.received(server, "alarm", 3_500) == null); // not before 4 s
        // The wait runs up to five seconds, enough for the hold to fire; the line must carry the
        // login prefix and the press position.
        assertTrue(await(() -> server.received.contains("driver1> alarm " + (int) x + " " + (int) y), 5_000));
        // Releases the press once the alarm has been sent.
        act.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void movingTheFingerCancelsTheAlarm() throws Exception {
        View screen = act.getWindow().getDecorView();
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        act.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // A 60-pixel move away from the pressing point must cancel the pending alarm.
        act.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 60, y));
        // A second press then ends in ACTION_CANCEL instead of ACTION_UP, so both ways of cutting
        // the hold short are covered in one run.
        act.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        act.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, x, y)); // a dialog takes the press
        // Waits the full five seconds on a condition that is never true, which is longer than the
        // hold, so a late alarm would already be logged; the zero timeout below then only checks
        // what has arrived.
        await(() -> false, 5_000);
        assertNull(host.received(server, "alarm", 0));
    }

    @Test
    public void alarmManualIsReadAndPractised() throws Exception {
        menu(MainMenuAction.SHOW_ALARM_HELP);
        // The manual opens as its own activity; the started intent is replayed into a Robolectric
        // activity so the test can drive it.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        AlarmManualActivity manual = Robolectric.buildActivity(AlarmManualActivity.class, started).setup().get();
        // Four clicks on Next move from page 1 to page 5, which the counter text then confirms.
        for (int page = 2; page <= 5; page++) {
            click(manual.findViewById(R.id.bNext));
        }
        assertEquals("5 из 5", ((TextView) manual.findViewById(R.id.tvSlideNumber)).getText().toString());
        assertTrue(((TextView) manual.findViewById(R.id.tvInfo)).getText().toString().contains("четыре секунды"));
        ImageView picture = manual.findViewById(R.id.ivIllustration);
        // Holding on the last page's picture practises the alarm: after the hold the picture
        // switches to the alarm_hint6 drawable, and Back is disabled while it shows.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        await(() -> false, 3_500);
        assertNotEquals(R.drawable.alarm_hint6, shadowOf(picture.getDrawable()).getCreatedFromResId()); // not before 4 s
        assertTrue(await(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.alarm_hint6, 5_000));
        assertFalse(manual.findViewById(R.id.bBack).isEnabled());
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // On the last page Next closes the manual, which must finish and store the
        // alarm_manual_shown3 flag in the activity's preferences.
        click(manual.findViewById(R.id.bNext)); // Close
        assertTrue(manual.isFinishing());
        assertTrue(act.sPref.getBoolean("alarm_manual_shown3", false));
    }
}
