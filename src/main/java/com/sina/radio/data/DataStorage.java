/*
 * Persists radio lists, a saved list, program appointments and the last played radio as JSON
 * strings under separate keys of the "channels" SharedPreferences file. The list writers build a
 * JSONArray from Radio fields and overwrite a key; the item writers append to the stored text by
 * splicing before its closing bracket, without parsing it. saveLastRadio and getLastRadio
 * round-trip one Radio using their own camelCase key names. The static array, obj, radio and sp
 * fields are scratch space reused by every call.
 */
package com.sina.radio.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStorage {
    
    public static final String CHANNELS = "channels";
    
    public static final String CHANNEL_NET = "net";
    
    public static final String CHANNEL_APPOINTMENT = "program_info";
    
    public static final String CHANNEL_TRADITION = "tradition";

    public static final String CHANNEL_LOCAL = "local";
    
    public static final String CHANNEL_ABROAD = "abroad";
    
    public static final String CHANNEL_SAVE = "save";
    
    public static final String LAST_RADIO = "last_radio";
    
    private static SharedPreferences sp;
    
    private static JSONArray array;
    
    private static JSONObject obj;
    
    private static Radio radio;
    
    private static final String END = "]";
    
    /**
     * Writes one array under the given channel key, overwriting it. Elements follow the HashMap's
     * key order, not insertion order; the map key is not stored, only radio.rid, and an empty map
     * writes "[]".
     */
    public synchronized static void saveRadioList(Context context, String channel, HashMap<Integer, Radio> radios) throws JSONException {

        array = new JSONArray();
        for(int rid: radios.keySet()) {
            radio = radios.get(rid);
            obj = new JSONObject();
            obj.put("province_id", radio.provinceId);
            obj.put("rid", radio.rid);
            obj.put("domain", radio.domain);
            obj.put("info", radio.info);
            obj.put("live_url", radio.liveUrl);
            array.put(obj);
        }
        // Each call re-fetches the preferences into the shared sp field; commit writes them
        // synchronously.
        sp = context.getSharedPreferences(CHANNELS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(channel, array.toString());
        editor.commit();
        
    }
    
    /**
     * Groups radios by provinceId and stores, under CHANNEL_LOCAL, an array of one-key objects:
     * provinces 1, 1, 2 give [{"1":[a,b]},{"2":[c]}]. Radios keep input order within a province,
     * provinces follow HashMap order, and elements omit province_id because the key carries it.
     */
    public synchronized static void saveSortedRadioList(Context context, ArrayList<Radio> radios) throws JSONException {
        
        array = new JSONArray();
        int size = radios.size();
        int provinceId;
        HashMap<Integer, ArrayList<Radio>> map = new HashMap<Integer, ArrayList<Radio>>(20);
        ArrayList<Radio> list;
        for(int i = 0; i < size; i++) {
            radio = radios.get(i);
            provinceId = radio.provinceId;
            if(map.containsKey(provinceId)) {
                list = map.get(provinceId);
            } else {
                list = new ArrayList<Radio>(1);
                map.put(provinceId, list);
            } 
            list.add(radio);
        }
        
        int j;
        JSONArray jsonArray;
        JSONObject jsonObj;
        for(Integer id: map.keySet()) {
            jsonArray = new JSONArray();
            j = map.get(id).size();
            for(int i = 0; i < j; i++) {
                radio = map.get(id).get(i);
                jsonObj = new JSONObject();
                jsonObj.put("rid", radio.rid);
                jsonObj.put("domain", radio.domain);
                jsonObj.put("info", radio.info);
                jsonObj.put("live_url", radio.liveUrl);
                jsonArray.put(jsonObj);
            }
            obj = new JSONObject();
            obj.put(id.toString(), jsonArray);
            array.put(obj);
        }
        
        sp = context.getSharedPreferences(CHANNELS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHANNEL_LOCAL, array.toString());
        editor.commit();
        
    }
    
    /**
     * Appends by splicing text before the last "]", the one that closes the array: "[{a}]" becomes
     * "[{a},{b}]". If there is no "]", or the stored array is empty ("[]"), a new one-item array
     * replaces the value. There is no duplicate check.
     */
    public synchronized static void saveRadioItem(Context context, Radio radio) throws JSONException {
        obj = new JSONObject();
        obj.put("rid", radio.rid);
        obj.put("domain", radio.domain);
        obj.put("info", radio.info);
        obj.put("live_url", radio.liveUrl);
        // str is used only when splicing; the new-array branch serializes obj through JSONArray
        // instead.
        String str = obj.toString();
         
        sp = context.getSharedPreferences(CHANNELS, Context.MODE_PRIVATE);
        String save = sp.getString(CHANNEL_SAVE, "");
        StringBuilder sb = new StringBuilder();
        int index;
        if(save.length() == 0 || save.lastIndexOf(END) <= 1) {
            array = new JSONArray();
            array.put(obj);
            save = array.toString();
        } else {
            index = save.lastIndexOf(END);
            sb.append(save.substring(0, index)).append(",").append(str).append(END);
            save = sb.toString(); 
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHANNEL_SAVE, save);
        editor.commit();
    }
    
    /**
     * Same append scheme as saveRadioItem, on the program_info key. The test below treats a
     * missing value, one with no "]" (lastIndexOf -1), and "[]" (its "]" at index 1) alike and
     * starts a new array, since splicing into "[]" would give "[,{...}]".
     */
    public synchronized static void saveAppointmentItem(Context context, int rid, ProgramInfo info) throws JSONException {
        obj = new JSONObject();
        obj.put("rid", rid);
        obj.put("program_name", info.name);
        obj.put("begintime", info.beginTime);
        obj.put("endtime", info.endTime);
        String str = obj.toString();
         
        sp = context.getSharedPreferences(CHANNELS, Context.MODE_PRIVATE);
        String save = sp.getString(CHANNEL_APPOINTMENT, "");
        StringBuilder sb = new StringBuilder();
        int index;
        if(save.length() == 0 || save.lastIndexOf(END) <= 1) {
            array = new JSONArray();
            array.put(obj);
            save = array.toString();
        } else {
            index = save.lastIndexOf(END);
            // The stored text is not parsed, so whatever precedes its last "]" is kept verbatim.
            sb.append(save.substring(0, index)).append(",").append(str).append(END);
            save = sb.toString(); 
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHANNEL_APPOINTMENT, save);
        editor.commit();
    }
    
    /**
     * Overwrites the last radio; null is ignored and leaves the old value. Key names differ from
     * the list writers (liveUrl, provinceId, plus name) and must match those getLastRadio reads.
     */
    public synchronized static void saveLastRadio(Context context, Radio radio) throws JSONException {
        if (radio == null) return;
        obj = new JSONObject();
        obj.put("rid", radio.rid);
        obj.put("domain", radio.domain);
        obj.put("name", radio.name);
        obj.put("liveUrl", radio.liveUrl);
        obj.put("provinceId", radio.provinceId);
        obj.put("info", radio.info);
        String str = obj.toString();
        sp = context.getSharedPreferences(CHANNELS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LAST_RADIO, str);
        editor.commit();
    }
    
    /**
     * Returns null when nothing is saved. Missing keys yield optInt's 0 and optString's empty
     * string; text that fails to parse still yields a non-null Radio, created before parsing, with
     * its fields as new Radio() sets them.
     */
    public static Radio getLastRadio(Context context) {
        sp = context.getSharedPreferences(CHANNELS, Context.MODE_PRIVATE);
        String str = sp.getString(LAST_RADIO, "");
        Radio radio = null;
        if (!str.equals("")) {
            radio = new Radio();
            try {
                JSONObject obj = new JSONObject(str);
                radio.rid = obj.optInt("rid");
                radio.domain = obj.optString("domain");
                radio.name = obj.optString("name");
                radio.provinceId = obj.optInt("provinceId");
                radio.liveUrl = obj.optString("liveUrl");
                radio.info = obj.optString("info");
            } catch (JSONException e) {
                // malformed data: keep the fields read so far
            }
        }
        return radio;
    }
    
}
