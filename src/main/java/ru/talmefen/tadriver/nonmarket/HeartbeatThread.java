/*
 * Posts a heartbeat message to the main thread in a loop until interrupted, calling the callback
 * on the UI thread each time. The pause between beats is 3 seconds while current_order is in
 * progress and 5 seconds otherwise. Because current_order is public, the pause can be changed
 * while the thread runs.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class HeartbeatThread extends Thread {
	/**
	 * Static, so constructing another HeartbeatThread replaces the handler that every instance
	 * posts to.
	 */
	private static myHandler handler;
	public Order current_order;
	private boolean keepalive = true;
	
	HeartbeatThread(Order order, HeartbeatCallback cb) {
		this.current_order = order;
		handler = new myHandler(cb);
	}
	
	@Override
	public void run() {
		while(keepalive) {
			// A beat is sent before sleeping, so the first heartbeat fires as soon as the thread
			// starts.
			handler.sendEmptyMessage(0);
			try {
				if(current_order != null && current_order.status == CommonFunctions.STATUS_IN_PROGRESS) {
					sleep(3 * 1000);
				} else {
					sleep(5 * 1000);
				}
			} catch (InterruptedException e) {
				break;
			}
		}
		Log.d("TADRIVER", "heartbeat thread is stopped");
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		keepalive = false;
	}
	
	private static class myHandler extends Handler {
		HeartbeatCallback heartbeat;
		
		myHandler(HeartbeatCallback heartbeat) {
			super(Looper.getMainLooper());
			this.heartbeat = heartbeat;
		}

		@Override
	    public void handleMessage(Message msg) {
			if(this.heartbeat != null) {
				heartbeat.onHeartbeat();
			}
		}
	}
	
	interface HeartbeatCallback {
		void onHeartbeat();
	}
}
