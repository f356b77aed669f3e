/*
 * Once a second, a background loop posts a message to the main thread. The handler there compares
 * how many wall-clock seconds and how many elapsed-realtime seconds have passed since the previous
 * tick. The difference is added to the service's time correction, so a jump in the system clock is
 * accumulated there. The service fields lastTime and lastElapsedRealtime hold the previous tick
 * and are updated here under the service's time_syncronization lock. The loop stops when keepalive
 * is cleared.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

class TimeControlThread extends Thread {

    boolean keepalive = true;

    TimeControlThread(TalmefenService s){
        handler = new myHandler(s);
    }

    @Override
    public void run() {

        // An interrupt during sleep is swallowed and clears the interrupted flag, so clearing
        // keepalive is what reliably ends the loop.
        while(keepalive && !isInterrupted()) {

            handler.sendEmptyMessage(0);

            try {
                sleep(1000);
            } catch (InterruptedException ignore) {
            }
        }
    }

    private static class myHandler extends Handler {

        TalmefenService sender;

        myHandler(TalmefenService s) {
            super(Looper.getMainLooper());
            sender = s;
        }

        @Override
        public void handleMessage (Message msg) {

            if(sender == null) return;

            synchronized (sender.time_syncronization) {
                // Zero means no earlier tick was recorded, so the first tick only stores the
                // baseline below.
                if (sender.lastTime != 0 && sender.lastElapsedRealtime != 0) {
                    long lastTimeInterval = (System.currentTimeMillis()) / 1000  - sender.lastTime;
                    long lastElapsedRealtimeInterval = (SystemClock.elapsedRealtime()) / 1000 - sender.lastElapsedRealtime;

                    if (SystemClock.elapsedRealtime()/1000 - sender.lastElapsedRealtime > 0) {
                        long l = sender.getTimeCorrection();
                        // Example: if real time advanced 2 s but the wall clock advanced 3 s, the
                        // correction changes by 2 - 3 = -1.
                        sender.setTimeCorrection(l + lastElapsedRealtimeInterval - lastTimeInterval);
                        // The report is sent only when the difference exceeds 1200 s and the
                        // service's lastTimeCorrection, compared against elapsedRealtime in
                        // milliseconds, is at most 2 s old.
                        if((SystemClock.elapsedRealtime() - sender.lastTimeCorrection) <= 2000) {
                            if(lastElapsedRealtimeInterval - lastTimeInterval > 1200) {
                                CustomExceptionHandler.sendToServer(sender.getBaseContext(),
                                        "TOO LONG TIME CORRECTION (may be DOUBLE correction!!) in TimeControlThread (lastElapsedRealtimeInterval = " +
                                                lastElapsedRealtimeInterval + "; lastTimeInterval = " +
                                                lastTimeInterval + ", interval = " + (lastElapsedRealtimeInterval - lastTimeInterval) + ", interval2 = " + (SystemClock.elapsedRealtime() - sender.lastTimeCorrection) + ")", false);
                            }
                        }
                    }
                }
                sender.lastTime = (System.currentTimeMillis()) / 1000;
                sender.lastElapsedRealtime = (SystemClock.elapsedRealtime()) / 1000;
            }
        }
    }

    myHandler handler;
}
