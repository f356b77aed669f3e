/*
 * Counts down on its own thread and delivers each remaining value to the callback on the main
 * looper as Message.what. Starting from timeout it ticks once a second down to 0, so a timeout of
 * 3 gives 3, 2, 1, 0; interrupting the thread ends it early.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

class CountDownTimer extends Thread {
    myHandler handler;
    int lifetime;

    CountDownTimer(int timeout, CountDownTimerCallback callback) {
        this.lifetime = timeout;
        this.handler = new myHandler(callback);
    }

    @Override
    public void run() {
        while (!this.isInterrupted()) {
            this.handler.sendMessage(this.handler.obtainMessage(lifetime));
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            if (--lifetime < 0) break;
        }
    }

    interface CountDownTimerCallback {
        void onTick(int timeout);
    }

    private static class myHandler extends Handler {
        CountDownTimerCallback callback;

        myHandler(CountDownTimerCallback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The callback must be non-null, since it is called without a check.
            this.callback.onTick(msg.what);
        }
    }
}
