/*
 * Keeps grid tariffs for orders. Each parsed tariff is stored in a private file named by grid id
 * and timestamp. SharedPreferences index which id/timestamp versions exist, and an in-memory map
 * mirrors that index. getTariff answers from the local files when it can. Otherwise it records the
 * order as waiting and asks the server through onRequestGridTariff. When gridTariffReceived later
 * delivers that tariff, the waiting order is served, and the tariff is saved and indexed for
 * reuse.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.collection.ArraySet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class GridTariffManager {
	private final SharedPreferences sPref;
	private final Callbacks callbacks;
	private final Context ctx;
	/**
	 * Grid id to the set of timestamps saved on disk; rebuilt from preferences in the constructor
	 * and written back after each new tariff.
	 */
	private final HashMap<Long, HashSet<Long>> availableTariffs;
	/**
	 * Order id to the tariff version it is waiting for; a second request for the same order
	 * replaces the first.
	 */
	private final HashMap<String, TariffForOrderInfo> ordersWaiting = new HashMap<>();
	
	GridTariffManager(SharedPreferences sPref, Callbacks callbacks, Context ctx) {
		this.sPref = sPref;
		this.callbacks = callbacks;
		this.ctx = ctx;
		this.availableTariffs = new HashMap<>();
		loadAvailableTariffs();
	}
	
	private void loadAvailableTariffs() {
		// The "GridTariffs" set holds the ids, and "GridTariffsVersions"+id holds that id's
		// timestamps, all stored as decimal strings. An id with no versions entry is skipped.
		Set<String> tariffs = sPref.getStringSet("GridTariffs", null);
		if(tariffs != null) {
			for(String tariff : tariffs) {
				Long tariff_id = Long.parseLong(tariff);
				Set<String> timestamps_str = sPref.getStringSet("GridTariffsVersions"+tariff, null);
				if(timestamps_str != null) {
					HashSet<Long> timestamps = new HashSet<>();
					for(String timestamp_str : timestamps_str) {
						timestamps.add(Long.parseLong(timestamp_str));
					}
					availableTariffs.put(tariff_id, timestamps);
				}
			}
		}
	}
	
	private void saveAvailableTariffs() {
		SharedPreferences.Editor edit = sPref.edit();
		// An empty index removes only the id list; any per-id versions keys stay in preferences.
		if(availableTariffs == null || availableTariffs.isEmpty()) {
			edit.remove("GridTariffs");
		}
		else {
			Set<String> ids = new ArraySet<>();
			for(Long tariffId : availableTariffs.keySet()) {
				HashSet<Long> timestamps = availableTariffs.get(tariffId);
				if(timestamps != null) {
					ids.add(String.valueOf(tariffId));
					Set<String> timestamps_str = new ArraySet<>();
					for(Long timestamp : timestamps) {
						timestamps_str.add(String.valueOf(timestamp));
					}
					edit.putStringSet("GridTariffsVersions"+tariffId, timestamps_str);
				}
			}
			edit.putStringSet("GridTariffs", ids);
		}
		edit.apply();
	}
	
	void gridTariffReceived(long grid_id, long timestamp, String tarif) {
		Log.d("TADRIVER", "Grid tariff received from server");
		GridTariff gridTariff;
		try {
			// An unparsable tariff is dropped with no callback, so any order waiting for it stays
			// in ordersWaiting.
			gridTariff = new GridTariff(grid_id, timestamp, tarif);
		} catch (IllegalArgumentException e) {
			return;
		}
		
		//send tariff to interested orders
		for(String order_id : ordersWaiting.keySet()) {
			TariffForOrderInfo requested = ordersWaiting.get(order_id);
			if(requested != null && requested.id == grid_id && requested.timestamp == timestamp) {
				callbacks.onTariffForOrder(order_id, gridTariff);
				ordersWaiting.remove(order_id);
				break;
			}
		}
		
		//save tariff
		saveTariffToFile(gridTariff);
		if(availableTariffs.containsKey(grid_id)) {
			HashSet<Long> timestamps = availableTariffs.get(grid_id);
			if(timestamps != null) timestamps.add(timestamp);
		}
		else {
			HashSet<Long> timestamps = new HashSet<>();
			timestamps.add(timestamp);
			availableTariffs.put(grid_id, timestamps);
		}
		saveAvailableTariffs();
	}
	
	private void saveTariffToFile(GridTariff gridTariff) {
		if(this.ctx == null) return;
		String filename = "grid_tariffs_"+gridTariff.getGrid_id()+"_"+gridTariff.getTimestamp();
		FileOutputStream fos = null;
		try {
			fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			// The tariff is written as a single line in toString format; loadTariffInfo reads back
			// just the first line.
			fos.write(gridTariff.toString().getBytes(Charset.forName("UTF-8")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	void getTariff(String order_id, long grid_id, long timestamp) {
		Log.d("TADRIVER", "Grid tariff requested for order "+order_id);
		// A version found in the index but whose file is missing or unreadable falls through to a
		// server request.
		if(availableTariffs.containsKey(grid_id)) {
			HashSet<Long> timestamps = availableTariffs.get(grid_id);
			if(timestamps != null && timestamps.contains(timestamp)) {
				GridTariff tariff = loadTariffInfo(grid_id, timestamp);
				if(tariff != null) {
					Log.d("TADRIVER", "Grid tariff found");
					callbacks.onTariffForOrder(order_id, tariff);
					return;
				}
			}
		}
		// The server request is sent after the order is queued, so a reply arriving through
		// gridTariffReceived can find it.
		ordersWaiting.put(order_id, new TariffForOrderInfo(grid_id, timestamp));
		Log.d("TADRIVER", "Grid tariff requested from server");
		callbacks.onRequestGridTariff(grid_id, timestamp);
	}
	
	private GridTariff loadTariffInfo(long grid_id, long timestamp) {
		if(this.ctx == null) return null;
		String filename = "grid_tariffs_"+grid_id+"_"+timestamp;
		FileInputStream fis = null;
		try {
			fis = ctx.openFileInput(filename);
			InputStreamReader inputStreamReader = new InputStreamReader(fis, Charset.forName("UTF-8"));
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String tariffStr = reader.readLine();
			return new GridTariff(grid_id, timestamp, tariffStr);
		} catch (FileNotFoundException e) {
			// A missing file is logged and reaches the return null below; read and parse failures
			// return null at once.
			e.printStackTrace();
		} catch (IOException | IllegalArgumentException e) {
			return null;
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	private static class TariffForOrderInfo {
		long id, timestamp;
		
		TariffForOrderInfo(long id, long timestamp) {
			this.id = id;
			this.timestamp = timestamp;
		}
	}
	
	interface Callbacks {
		void onTariffForOrder(String order_id, GridTariff gridTariff);
		void onRequestGridTariff(long grid_id, long timestamp);
	}
}
