/*
 * Caches special-zone geometries in app-private files and keeps an index of the stored ids and
 * their timestamps in a SharedPreferences string. getZoneGeometries answers from the cache and
 * reports an id:timestamp list through onZonesCheckUpdates. zoneGeometriesReceived handles a
 * server reply, storing or deleting files and reporting new geometries through onZonesUpdated.
 * availableGeometries is the in-memory index, and saveAvailableInfo rewrites the preference from
 * it after a change.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SpecialZonesGeometryManager{
    /**
     * Maps each geometry id to the last_update timestamp of its stored file, mirroring the
     * "zone_geometries" preference.
     */
    private final HashMap<Integer, Long> availableGeometries;
    private final SharedPreferences sPref;
    private final Callbacks callbacks;
    private final Context context;

    SpecialZonesGeometryManager(SharedPreferences sPref, Callbacks callbacks, Context ctx) {
        this.sPref = sPref;
        this.callbacks = callbacks;
        this.context = ctx;

        availableGeometries = new HashMap<>();
        // The format is "id,timestamp;...": for example "7,1500;9,1600;" loads {7→1500, 9→1600}.
        // Pieces with fewer than two parts are skipped.
        String availableGeometriesStr = sPref.getString("zone_geometries", "");
        if(availableGeometriesStr!=null && !availableGeometriesStr.isEmpty()){
            String[] geometries = availableGeometriesStr.split(";");
            for (String geometry : geometries) {
                String[] props = geometry.split(",");
                if (props.length >= 2) {
                    availableGeometries.put(Integer.parseInt(props[0]), Long.parseLong(props[1]));                    }
            }
        }
    }

    /**
     * Builds a check string such as "7:1500;9:-1", where -1 marks an id with no usable file.
     * onZonesCheckUpdates is called even for an empty request, with "". onZonesInfo is called only
     * if at least one geometry loaded, and allExists is true only if every requested id loaded.
     */
    void getZoneGeometries(String regions, ArrayList<Integer> requestedGeometries) {
        SparseArray<SpecialZoneGeometry> geometries = new SparseArray<>();
        StringBuilder geometriesExistStr = new StringBuilder();
        boolean allExists = true;
        for (Integer requestedGeometry : requestedGeometries) {
            geometriesExistStr.append(requestedGeometry).append(":");
            if (availableGeometries.containsKey(requestedGeometry)){
                SpecialZoneGeometry loadedGeometry = loadGeometry(requestedGeometry);
                if (loadedGeometry != null){
                    geometries.append(requestedGeometry, loadedGeometry);
                    geometriesExistStr.append(loadedGeometry.timestamp);
                } else {
                    // A listed id whose file is missing or unreadable is dropped from the index
                    // and the preference.
                    availableGeometries.remove(requestedGeometry);
                    saveAvailableInfo();
                    geometriesExistStr.append("-1");
                    allExists = false;
                }
            } else {
                geometriesExistStr.append("-1");
                allExists = false;
            }
            geometriesExistStr.append(";");
        }
        // Removes the trailing ";" after the last entry; skipped when no ids were requested.
        if(geometriesExistStr.length() > 0) {
            geometriesExistStr.deleteCharAt(geometriesExistStr.length() - 1);
        }
        callbacks.onZonesCheckUpdates(regions, geometriesExistStr.toString());

        if (geometries.size()>0) {
            callbacks.onZonesInfo(regions, geometries, allExists);
        }
    }

    /**
     * Each element is either a status record with an id, or a full record with id, title, geometry
     * and last_update. Only a status of "deleted" acts, removing the file and the index entry. A
     * full record is written to a file and indexed.
     */
    void zoneGeometriesReceived(String regions, JSONArray json) {
        SparseArray<SpecialZoneGeometry> geometries = new SparseArray<>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                if (obj.has("status") && obj.has("id")) {
                    String status = obj.getString("status");
                    int id = Integer.parseInt(obj.getString("id"));
                    if (status.equals("deleted")) {
                        deleteGeometry(id);
                        availableGeometries.remove(id);
                    }
                    // Status records never reach the full-record check, even if they also carry a
                    // geometry.
                    continue;
                }

                if (obj.has("id") && obj.has("title") && obj.has("geometry")) {
                    int id = Integer.parseInt(obj.getString("id"));
                    // last_update is read without a has check. If it is missing, the JSONException
                    // ends the loop before saveAvailableInfo, but files already written stay on
                    // disk.
                    long timestamp = Long.parseLong(obj.getString("last_update"));
                    String title = obj.getString("title");
                    String geometryStr = obj.getString("geometry");
                    SpecialZoneGeometry geometry = new SpecialZoneGeometry(id, timestamp, title, geometryStr);
                    saveGeometry(geometry);
                    availableGeometries.put(id, timestamp);
                    geometries.append(id, geometry);
                }
            }
            saveAvailableInfo();
        } catch (JSONException e) {
        }
        // Deletions alone trigger no callback.
        if (geometries.size() > 0) {
            callbacks.onZonesUpdated(regions, geometries);
        }
    }

    /**
     * Rebuilds the whole preference string from the map, in HashMap order and in the format the
     * constructor parses. apply writes it asynchronously.
     */
    private void saveAvailableInfo() {
        StringBuilder geometries = new StringBuilder();
        for (Integer id : availableGeometries.keySet()) {
            geometries.append(id).append(",").append(availableGeometries.get(id)).append(";");
        }
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("zone_geometries", geometries.toString());
        editor.apply();
    }

    private void saveGeometry(SpecialZoneGeometry geometry) {
        if (context == null){
            return;
        }
        // Uses one file per id, "zone_geometry_<id>". Mode 0 is private and overwrites any earlier
        // content.
        String filename = "zone_geometry_" + geometry.id;

        try {
            FileOutputStream f = context.openFileOutput(filename, 0);
            try {
                // Writes three lines: timestamp, title and geometry text. loadGeometry reads them
                // back in this order.
                String fileContent = geometry.timestamp
                                     + "\n"
                                     + geometry.title
                                     + "\n"
                                     + geometry.zone_geometry.toString();
                byte[] bytes = fileContent.getBytes(StandardCharsets.UTF_8);
                f.write(bytes);
            } finally {
                f.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private SpecialZoneGeometry loadGeometry(int id) {
        if (context == null){
            return null;
        }
        String filename = "zone_geometry_" + id;

        try {
            FileInputStream f = context.openFileInput(filename);
            InputStreamReader streamReader = new InputStreamReader(f, StandardCharsets.UTF_8);
            try {
                BufferedReader reader = new BufferedReader(streamReader);
                // A missing first line makes parseLong(null) throw NumberFormatException, an
                // IllegalArgumentException, so the catch returns null.
                long timestamp = Long.parseLong(reader.readLine());
                String title = reader.readLine();
                String zone_geometry = reader.readLine();
                f.close();
                return new SpecialZoneGeometry(id, timestamp, title, zone_geometry);
            } catch (IOException | IllegalArgumentException e) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void deleteGeometry(int id){
        String fileName = "zone_geometry_" + id;
        context.deleteFile(fileName);
    }


    interface Callbacks{
        void onZonesCheckUpdates(String regions, String geometriesExistStr);
        void onZonesInfo(String regions, SparseArray<SpecialZoneGeometry> geometries, boolean allExists);
        void onZonesUpdated(String regions, SparseArray<SpecialZoneGeometry> geometries);
    }
}
