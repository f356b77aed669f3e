/*
 * Background ticker that posts message 0 to a main-looper handler every 500 ms, which calls
 * Callback.onUpdate on the UI thread. When the thread is interrupted, it posts message 1 once,
 * which calls onFinish.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

class ProgressUpdateThread extends Thread {
    private final myHandler handler;
    interface Callback {
        void onUpdate();
        void onFinish();
    }

    ProgressUpdateThread(Callback callback){
        handler = new myHandler(callback);
    }

    public void run() {
        // An interrupt during sleep throws and clears the flag, so the break exits; an interrupt
        // between sleeps is caught by isInterrupted. Either way the loop ends and exactly one
        // finish message follows.
        while (!isInterrupted()) {
            try {
                handler.sendEmptyMessage(0);
                //noinspection BusyWait
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
                break;
            }
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * Static, so the handler holds only the callback and no reference to the thread.
     */
    private static class myHandler extends Handler {
        private final ProgressUpdateThread.Callback callback;

        myHandler(@NonNull ProgressUpdateThread.Callback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                callback.onUpdate();
            } else {
                callback.onFinish();
            }
        }
    }
}
