/*
 * Walks the user through a five-page illustrated guide to raising an alarm. Back and Next share
 * the currentPage counter, and for each page they swap the picture, the text and the button
 * labels. On page 5, pressing and holding the picture is a practice run: a three-step countdown
 * thread vibrates and shows each remaining count, and when it finishes startAlarm plays the alarm
 * feedback. Moving the finger more than 50 pixels also stops the countdown. Pressing Next past
 * page 5 saves a flag in preferences and closes the activity.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ru.talmefen.tadriver.nonmarket.databinding.AlarmInfoBinding;

public class AlarmManualActivity extends AppCompatActivity {
    /**
     * Page index starting at 1, shared by both buttons and the touch listener; pages 1 to 5 are
     * shown, and reaching 0 or 6 closes the activity.
     */
    int currentPage = 1;
    AlarmInfoBinding binding;
    /**
     * Time in milliseconds when the current hold began, or 0 when no hold is active; ACTION_MOVE
     * checks the distance only while it is positive.
     */
    long touchStart = 0;
    /**
     * Countdown for the current hold; a new one is made only when this is null or no longer alive,
     * so a press during a running countdown does not start a second one.
     */
    CountdownToZeroThread touchThread;
    /**
     * Raw screen coordinates of the ACTION_DOWN, used as the origin for the 50-pixel movement
     * limit.
     */
    float touchX = 0;
    float touchY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences settings = getSharedPreferences("TADRIVER", Context.MODE_PRIVATE);
        // Theme comes from the color_schema preference, with 1 when it is unset.
        CommonFunctions.setCurrentTheme(this, settings.getInt("color_schema", 1));

        binding = AlarmInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.ivIllustration.setImageResource(R.drawable.alarm_hint1);
        binding.tvInfo.setText(Html.fromHtml(getString(R.string.alarm_hint_1)));
        binding.bBack.setText(R.string.later);
        // Back steps the page down; on page 1 the button reads later, so pressing it takes the
        // counter to 0 and closes the activity.
        binding.bBack.setOnClickListener(v -> {
            currentPage--;
            // The slide counter is updated before the switch and shows the current page out of 5.
            binding.tvSlideNumber.setText(getString(R.string.photo_count, currentPage, 5));
            switch (currentPage) {
                case 0:
                    finish();
                case 1:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint1);
                    binding.tvInfo.setText(Html.fromHtml(getString(R.string.alarm_hint_1)));
                    binding.bBack.setText(R.string.later);
                    break;
                case 2:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint2);
                    binding.tvInfo.setText(R.string.alarm_hint_2);
                    break;
                case 3:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint3);
                    binding.tvInfo.setText(R.string.alarm_hint_3);
                    break;
                case 4:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint4);
                    binding.tvInfo.setText(R.string.alarm_hint_4);
                    // Leaving page 5 gives Next back the label that page 5 changed to close.
                    binding.bNext.setText(R.string.next);
                    break;
            }
        });

        binding.bNext.setOnClickListener(v -> {
            currentPage++;
            binding.tvSlideNumber.setText(getString(R.string.photo_count, currentPage, 5));
            switch (currentPage) {
                case 2:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint2);
                    binding.tvInfo.setText(R.string.alarm_hint_2);
                    // Once past page 1, Back no longer reads later.
                    binding.bBack.setText(R.string.back2);
                    break;
                case 3:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint3);
                    binding.tvInfo.setText(R.string.alarm_hint_3);
                    break;
                case 4:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint4);
                    binding.tvInfo.setText(R.string.alarm_hint_4);
                    break;
                case 5:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint5);
                    binding.tvInfo.setText(R.string.alarm_hint_5);
                    binding.bNext.setText(R.string.close);
                    break;
                case 6:
                    // Stepping beyond page 5 ends the guide: alarm_manual_shown3 is stored as true
                    // with apply(), which writes in the background, and then the activity closes.
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("alarm_manual_shown3", true);
                    editor.apply();
                    finish();
            }

        });

        binding.ivIllustration.setOnTouchListener((v, event) -> {
            // The hold gesture works only on page 5; on other pages, returning false leaves the
            // touch unconsumed.
            if (currentPage != 5) {
                return false;
            }
            int eventAction = event.getActionMasked();
            if (eventAction == MotionEvent.ACTION_DOWN) {
                touchX = event.getRawX();
                touchY = event.getRawY();
                // Touch coordinates are refreshed on every ACTION_DOWN, but a countdown that is
                // still running is kept rather than restarted.
                if (touchThread == null || !touchThread.isAlive()) {
                    touchStart = System.currentTimeMillis();
                    // Counts down from 3; tick reports the steps left, and finish runs once the
                    // count is over.
                    touchThread = new CountdownToZeroThread(3, new CountdownToZeroThread.Callback() {
                        @Override
                        public void tick(long tick) {
                            Log.d("TADRIVER", "tick: " + tick);
                            // A tick of 0 gives no vibration and no timer text; finish handles the
                            // end.
                            if (tick == 0) {
                                return;
                            }
                            final Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Waveform arrays alternate off and on durations, starting with an off
                            // delay, so this gives tick pulses of 50 ms with 150 ms gaps. For tick
                            // 3 the array is {0, 50, 150, 50, 150, 50}, three buzzes.
                            final long[] pattern = new long[(int) (tick * 2)];
                            pattern[0] = 0; // сразу
                            for (int i = 0; i < tick; ++i) {
                                pattern[i * 2 + 1] = 50;
                                if (i < tick - 1) {
                                    pattern[i * 2 + 2] = 150;
                                }
                            }
                            // VibrationEffect exists from API 26; older devices use the long[]
                            // overload, and a repeat index of -1 plays the pattern once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v1.vibrate(VibrationEffect.createWaveform(pattern, -1));
                            } else {
                                //deprecated in API 26
                                v1.vibrate(pattern, -1);
                            }

                            binding.tvTimer.setText(String.valueOf(tick));
                            binding.tvTimer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void finish() {
                            // After the countdown, the timer is hidden, the alarm feedback plays,
                            // and the hold state is reset so the next press starts a new
                            // countdown.
                            binding.tvTimer.setVisibility(View.GONE);
                            startAlarm();
                            touchThread = null;
                            touchStart = 0;
                        }
                    });
                    touchThread.start();
                }
            }
            if (eventAction == MotionEvent.ACTION_MOVE) {
                // Movement counts only while a hold is active.
                if (touchStart > 0) {
                    final float toX = event.getRawX();
                    final float toY = event.getRawY();
                    final float dx = toX - touchX;
                    final float dy = toY - touchY;
                    // Straight-line distance from the press point; for example dx 30 and dy 40
                    // give exactly 50, which is not above the limit, so the countdown goes on.
                    final double dist = Math.sqrt(dx*dx+dy*dy);
                    if (dist > 50) {
                        touchStart = 0;
                        // Clearing touchStart first stops later MOVE events from interrupting
                        // again.
                        touchThread.interrupt();
                        binding.tvTimer.setVisibility(View.GONE);
                    }
                }
            }
            // Lifting the finger, or a cancelled gesture, before the countdown ends cancels it.
            if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                touchStart = 0;
                if (touchThread != null) {
                    touchThread.interrupt();
                    binding.tvTimer.setVisibility(View.GONE);
                }
            }
            // Consuming the ACTION_DOWN on page 5 is what keeps the MOVE, UP and CANCEL events of
            // the same gesture coming to this listener.
            return true;
        });
        // Sets the counter for the first page, since the button handlers update it only on a
        // click.
        binding.tvSlideNumber.setText(getString(R.string.photo_count, currentPage, 5));
    }

    private void startAlarm() {
        // Shows the alarm-raised picture and disables Back for 2000 ms, then puts back the page 5
        // picture and enables Back again.
        binding.ivIllustration.setImageResource(R.drawable.alarm_hint6);
        binding.bBack.setEnabled(false);
        new Handler().postDelayed(() -> {
            binding.ivIllustration.setImageResource(R.drawable.alarm_hint5);
            binding.bBack.setEnabled(true);
        }, 2000);
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Off and on pairs: no delay, one 500 ms pulse, a 500 ms pause, then three 150 ms pulses
        // with 150 ms gaps, unlike the 50 ms countdown pulses.
        final long[] pattern = {0, //немедленно
                500, 500,
                150, 150,
                150, 150,
                150
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            //deprecated in API 26
            v.vibrate(pattern, -1);
        }
    }
}
