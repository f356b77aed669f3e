/*
 * Downloads the audio record for one race by trying each server in the given "host[:port]" list in
 * order, stopping at the first that returns a non-empty body. That body is written to "speech.wav"
 * in the app cache directory. Progress, errors and completion are posted from the worker thread to
 * a main-looper handler, which forwards them to the callback. On success the callback receives the
 * list index of the server that answered.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

class GetRecordThread extends Thread {
	private final static int MSG_PROGRESS = 1;
	private final static int MSG_ERROR = 2;
	private final static int MSG_COMPLETE = 3;
	
	private final long race_id;
	Context ctx;
	ArrayList<String> IP;
	myHandler handler;
	/**
	 * Position in IP of the server now being tried; it is reset at the start of each run.
	 */
	int index = 0;
	
	GetRecordThread(long race_id, Context ctx, ArrayList<String> IP, GetRecordThreadCallback cb) {
		this.race_id = race_id;
		this.ctx = ctx;
		this.IP = IP;
		this.handler = new myHandler(cb);
	}
	
	@Override
	public void run() {
		File file = new File(ctx.getCacheDir(), "speech.wav");
		// Removes any earlier download first, so an old file is not mistaken for this race's
		// record if every server fails.
		file.delete();
		this.index = 0;
		int attempt_number = 1;
		// Each pass tries one server; the loop ends after the last entry or when the thread is
		// interrupted, and an empty list ends it without any callback.
		while(this.index < IP.size() && !this.isInterrupted()) {
			try {
				String ip = IP.get(this.index);
				String host = ip.split(":")[0];
				String port;
				// A bare host uses port 8070, so "host" becomes host:8070 and "host:9000" becomes
				// host:9000.
				if(IP.get(this.index).split(":").length > 1) {
					port = ip.split(":")[1];
				} else {
					port = "8070";
				}
				
				// The first try is silent; later tries report "attempt 2", "attempt 3" and so on,
				// counting across servers.
				if(attempt_number > 1) handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, ctx.getResources().getString(R.string.attempt) + " " + attempt_number));
				attempt_number++;
				URL url = new URL("http://" + host + ":" + port + "/get_record.php?race_id=" + this.race_id);
				URLConnection ucon = url.openConnection();
				// Connect fails after 3 seconds so an unreachable server is skipped quickly, while
				// each read may wait up to 20 seconds.
				ucon.setConnectTimeout(3 * 1000);
				ucon.setReadTimeout(20 * 1000);
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				try {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len1;

					while ((len1 = bis.read(buffer, 0, buffer.length)) != -1 && !this.isInterrupted()) {
						baos.write(buffer, 0, len1);
					}
					// Returns without any callback when interrupted, so a partly read body is
					// never saved.
					if(this.isInterrupted()) return;
					if(baos.size() != 0) {
						file = new File(ctx.getCacheDir(), "speech.wav");
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(baos.toByteArray());
						fos.close();
						handler.sendMessage(handler.obtainMessage(MSG_COMPLETE, this.index));
						return;
					} else {
						// An empty body counts as a failure: onError fires and the loop goes on to
						// the next server.
						handler.sendEmptyMessage(MSG_ERROR);
					}
				} finally {
					try { bis.close(); } catch (Exception ignored) { }
				}
			} catch (Exception e) {
				// Malformed URLs, connect and read failures, and file write errors are all
				// reported as one error, and the next server is tried.
				handler.sendEmptyMessage(MSG_ERROR);
			}
			this.index++;
		}
	}
	
	interface GetRecordThreadCallback {
		void onProgress(String status);
		void onError();
		void onRecordDownloaded(int index_of_server);
	}
	
	private static class myHandler extends Handler {
		GetRecordThreadCallback cb;
		
		myHandler(GetRecordThreadCallback cb) {
			// Binding to the main looper makes every callback run on the UI thread, whichever
			// thread sends the message.
			super(Looper.getMainLooper());
			this.cb = cb;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(cb != null) {
				if(msg.what == MSG_PROGRESS) {
					cb.onProgress((String)msg.obj);
				} else if(msg.what == MSG_ERROR) {
					cb.onError();
				} else if(msg.what == MSG_COMPLETE) {
					cb.onRecordDownloaded((int)msg.obj);
				}
			}
		}
	}
}
