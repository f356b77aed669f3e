/*
 * Blinks a pause icon: a background loop posts a message every second until interrupted, and the
 * main-thread handler swaps the button's left drawable between two pause images. The phase flips
 * between 1 and 0 on each tick, so the first tick shows ic_pause2 and the next shows ic_pause1.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

class pauseThread extends Thread {

    pauseThread(Button _btn) {
        handler = new MyHandler(_btn);
    }

    @Override
    public void run() {

        while(!isInterrupted()) {

            handler.sendEmptyMessage(0);
            try {
                sleep(1000);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }

    private static class MyHandler extends Handler {

        int phase = 1;
        Button btn;

        MyHandler(Button _btn){
            super(Looper.getMainLooper());
            btn = _btn;
        }

        @Override
        public void handleMessage (Message msg) {

            // Flipping with 1 - phase keeps the value at 0 or 1.
            phase = 1 - phase;

            if(btn != null) {
                if (phase == 1) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause1, 0, 0, 0);
                } else {
                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause2, 0, 0, 0);
                }
            }
        }
    }

    private final MyHandler handler;
}
