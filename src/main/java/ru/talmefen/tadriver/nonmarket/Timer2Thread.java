/*
 * Calls the callback's onUpdate on the main thread repeatedly, with the given delay in
 * milliseconds between posts, until interrupt is called.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class Timer2Thread extends Thread {

    interface Callback {
        void onUpdate();
    }

    Timer2Thread(long delay, Callback cbobj){
        period = delay;
        handler = new myHandler(cbobj);
    }

    @Override
    public void interrupt() {
        // The flag is cleared before interrupting because run swallows InterruptedException, which
        // also clears the interrupted flag; mustRun is what ends the loop.
        mustRun = false;
        super.interrupt();
    }

    @Override
    public void run() {

        while(mustRun) {

            handler.sendEmptyMessage(0);

            try {
                sleep(period);
            } catch (InterruptedException ignore) {
            }
        }
    }

    private static class myHandler extends Handler {

        Timer2Thread.Callback callback;

        myHandler(Timer2Thread.Callback cbobj){
            super(Looper.getMainLooper());
            callback = cbobj;
        }

        @Override
        public void handleMessage (Message msg){
            callback.onUpdate();
        }
    }

    private final myHandler handler;
    private final long period;
    private boolean mustRun = true;
}
