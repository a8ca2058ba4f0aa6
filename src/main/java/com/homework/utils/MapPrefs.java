/*
 * Persists one LinkedHashMap as a Gson JSON string under a single key in a private
 * SharedPreferences file. Every read or change deserializes the whole map, edits it in memory and
 * serializes it back, so each update rewrites the full entry. The constructor stores an empty map
 * when the key is absent, so the other methods normally find a map.
 */
package com.homework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;

public class MapPrefs {

    private String prefsName;
    private String prefsNameVariable;
    private Context context;

    public MapPrefs(Context ctx, String name, String nameVariable){
        this.context = ctx;
        this.prefsName = name;
        this.prefsNameVariable = nameVariable;

        if(getMap() == null){
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            saveMap(map);
        }
    }

    // Keeps only the entries whose keys are contained in listKeys.
    public void clearMap(List<String> listKeys){
        LinkedHashMap<String, Object> map = getMap();
        if(map != null){
            LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
            for (String key : map.keySet()) {
                // Result order follows the stored map, not listKeys: stored {a,b,c} with listKeys
                // [c,a] saves {a,c}.
                if(listKeys.indexOf(key) != -1) {
                    m.put(key, map.get(key));
                }
            }
            saveMap(m);
        }
    }

    protected LinkedHashMap<String, Object> getMap(){
        LinkedHashMap<String, Object> map = null;

        SharedPreferences settings = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings.contains(prefsNameVariable)) {
            String json = settings.getString(prefsNameVariable, null);
            Gson gson = new Gson();
            // The raw LinkedHashMap target means Gson's defaults apply to values, so JSON numbers
            // come back as Double and nested objects as maps.
            map = gson.fromJson(json, LinkedHashMap.class);
        }
        return map;
    }

    protected void saveMap(LinkedHashMap<String, Object> map){
        SharedPreferences settings = this.context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String json = gson.toJson(map);

        editor.putString(prefsNameVariable, json);
        // commit writes synchronously. Its success flag is ignored.
        editor.commit();
    }

    protected void addItem(String key, Object value){
        LinkedHashMap<String, Object> map = getMap();
        if(map == null){
            map = new LinkedHashMap<String, Object>();
        }
        // Putting an existing key replaces its value but keeps its original position.
        map.put(key, value);
        saveMap(map);
    }

    protected void removeItem(String key){
        LinkedHashMap<String, Object> map = getMap();
        if(map != null) {
            map.remove(key);
            saveMap(map);
        }
    }
}
