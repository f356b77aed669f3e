/*
 * Counts down once per second on a background thread and hands each remaining value, then
 * completion, to a Callback on the main thread. run sleeps, posts a TICK message carrying the
 * current count and decrements. myHandler, bound to the main Looper, turns TICK and FINISH
 * messages into tick and finish calls. interrupt makes run return without ever sending FINISH.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CountdownToZeroThread extends Thread {
    abstract interface Callback {
        abstract void tick(long remaining_seconds);

        abstract void finish();
    }

    final static private int TICK=0;
    final static private int FINISH=1;

    /**
     * Bound to the main Looper, so tick and finish always run on the UI thread, whichever thread
     * sent the message.
     */
    private static class myHandler extends Handler {
        CountdownToZeroThread.Callback callback;

        myHandler(CountdownToZeroThread.Callback callback) {
            super(Looper.getMainLooper());
            this.callback=callback;
        }

        @Override
        public void handleMessage(Message message) {
            if(message.what==TICK) {
                callback.tick((Long)message.obj);
            }
            if(message.what==FINISH) {
                callback.finish();
            }
        }
    }

    private final myHandler handler;
    private final long seconds;
    private boolean mustStop=false;

    CountdownToZeroThread(long seconds, Callback callback) {
        this.seconds=seconds;
        handler = new myHandler(callback);
    }

    /**
     * The flag catches an interrupt that arrives between sleeps, and super.interrupt wakes a sleep
     * in progress; either way run returns before FINISH.
     */
    public void interrupt() {
        mustStop=true;
        super.interrupt();
    }

    @Override
    public void run() {
        long s=this.seconds;
        // The count includes zero: seconds=3 sends ticks 3, 2, 1, 0 about a second apart, four in
        // all, and then FINISH.
        while(s>=0) {
            if(mustStop) return;
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            handler.sendMessage(handler.obtainMessage(TICK,s));
            --s;
        }
        handler.sendEmptyMessage(FINISH);
    }
}
