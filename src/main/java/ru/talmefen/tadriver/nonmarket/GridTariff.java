/*
 * Parses a zone-to-zone price grid from "zone1,zone2,price;..." text into a square matrix indexed
 * by the zones that appear in it. Prices are then looked up by zone pair and scaled. toString
 * writes back every cell, including pairs that were never given, so text saved from it parses
 * again to the same grid.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

class GridTariff {
	
	private static class GridPrice {
		int zone1;
		int zone2;
		float price;
		
		GridPrice(String str) {
			String[] parts = str.split(",");
			// A malformed entry throws IllegalArgumentException. The NumberFormatException from
			// the parsers below is a subclass of it, so callers can catch a single type.
			if (parts.length != 3) {
				throw new IllegalArgumentException("Could not parse part: "+str);
			}
			zone1 = Integer.parseInt(parts[0]);
			zone2 = Integer.parseInt(parts[1]);
			price = Float.parseFloat(parts[2]);
		}
	}
	
	private final long grid_id;
	private final long timestamp;
	private final ArrayList<Integer> zone_ids;
	/**
	 * prices[i][j] is the price from zone_ids.get(i) to zone_ids.get(j). Pairs missing from the
	 * input stay 0. For "1,2,100;2,1,120" the zones are {1,2} and the 1→1 and 2→2 cells are 0.
	 */
	private final float[][] prices;
	
	GridTariff(long grid_id, long timestamp, String tarif_str) {
		this.grid_id = grid_id;
		this.timestamp = timestamp;
		
		HashSet<Integer> zones = new HashSet<>();
		ArrayList<GridPrice> gridPrices = new ArrayList<>();
		for(String part : tarif_str.split(";")) {
			GridPrice price = new GridPrice(part);
			gridPrices.add(price);
			zones.add(price.zone1);
			zones.add(price.zone2);
		}
		// Zone order follows HashSet iteration, so matrix indexes are not sorted by zone id, and
		// all lookups go through indexOf.
		zone_ids = new ArrayList<>(Arrays.asList(zones.toArray(new Integer[0])));
		prices = new float[zone_ids.size()][zone_ids.size()];
		for(GridPrice price : gridPrices) {
			int zone1_index = zone_ids.indexOf(price.zone1);
			int zone2_index = zone_ids.indexOf(price.zone2);
			prices[zone1_index][zone2_index] = price.price;
		}
	}
	
	@Override
	public String toString() {
		if(zone_ids.isEmpty()) return "";
		StringBuilder res_str = new StringBuilder();
		for(int i = 0; i < zone_ids.size(); i++) {
			for(int j = 0; j < zone_ids.size(); j++) {
				res_str.append(zone_ids.get(i));
				res_str.append(",");
				res_str.append(zone_ids.get(j));
				res_str.append(",");
				res_str.append(prices[i][j]);
				// A ";" goes between entries only, so there is no trailing separator after the
				// last cell.
				if(i != zone_ids.size() - 1 || j != zone_ids.size() - 1) {
					res_str.append(";");
				}
			}
		}
		return res_str.toString();
	}
	
	/**
	 * Prices a trip from one zone to another by multiplying the grid cell by k. For example, a 100
	 * cell with k = 1.5 gives 150. Unknown zones throw instead of returning 0.
	 */
	float getPrice(int from, int to, float k) {
		int fromIndex = zone_ids.indexOf(from);
		int toIndex = zone_ids.indexOf(to);
		if(fromIndex < 0 || toIndex < 0) throw new IllegalArgumentException("One of zones not found in tariff");
		
		return k * prices[fromIndex][toIndex];
	}

	long getGrid_id() {
		return grid_id;
	}

	long getTimestamp() {
		return timestamp;
	}

	ArrayList<Integer> getZone_ids() {
		return zone_ids;
	}
}
