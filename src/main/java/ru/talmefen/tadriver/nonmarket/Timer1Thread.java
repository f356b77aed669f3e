/*
 * Calls the callback's onTick on the main thread about once a second, from a background loop that
 * posts an empty message each second; an interrupt ends the loop.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class Timer1Thread extends Thread {

    interface Timer1Callback {
        void onTick();
    }

    Timer1Thread(Timer1Callback cbobj){
        handler = new myHandler(cbobj);
    }

    @Override
    public void run() {

        while(!isInterrupted()) {

            handler.sendEmptyMessage(0);

            try {
                sleep(1000);
            } catch (InterruptedException ignore) {
                // Leaving here matters because catching the exception clears the interrupted flag
                // that the loop condition checks.
                break;
            }
        }
    }

    private static class myHandler extends Handler {

        Timer1Callback callback;

        myHandler(Timer1Callback cbobj){
            super(Looper.getMainLooper());
            callback = cbobj;
        }

        @Override
        public void handleMessage (Message msg){

            callback.onTick();
        }
    }

    myHandler handler;

}
