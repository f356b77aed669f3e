/*
 * Counts down on a TextView: a background loop posts the numbers from seconds down to 0, one
 * second apart, and the main-thread handler writes each number as text. Example: seconds = 3 shows
 * 3, 2, 1, 0; a negative value shows nothing, and an interrupt stops the count early.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

// выдает последовательные сообщения в UI thread
class TimerStrThread extends Thread {

    TimerStrThread(TextView _tv, int _seconds) {
        seconds = _seconds;
        handler = new myHandler(_tv);
    }

    @Override
    public void run() {

        int s = seconds;
        while(s >= 0) {

            handler.sendEmptyMessage(s);

            try {
                sleep(1000);
            } catch (InterruptedException ignore) {
                break;
            }
            s--;
        }

    }

    private static class myHandler extends Handler {

        TextView timerText;

        myHandler(TextView tv){
            super(Looper.getMainLooper());
            timerText = tv;
        }

        @Override
        public void handleMessage (Message msg) {

            try {
                if (timerText != null ) {
                    // The message's what field carries the number itself.
                    timerText.setText(String.valueOf(msg.what));
                }
            } catch (Exception e) {
                // no reaction
            }
        }
    }

    myHandler handler;
    private final int seconds;
}
