/*
 * Persists a map of camera info entries, keyed by camera name, to the file "CamInfoCache" in
 * AiCamManager.cacheDir. save() turns the in-memory map into a JSON array of objects with camname,
 * ssid and privateip, and writes its UTF-8 bytes through an ObjectOutputStream. load() reads the
 * file back through an ObjectInputStream and a lenient JsonReader, and replaces the map only after
 * the whole array has parsed. Both methods share the one cache field, so save() needs a map that
 * was given to the constructor or filled by an earlier successful load().
 */
package com.teltario.aicam.aicam_android.task;

import android.util.JsonReader;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.CamInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.util.ArrayMap;

public class CamInfoCache {
    /**
     * Null after the no-argument constructor until a load() succeeds.
     */
    private ArrayMap<String, CamInfo> cache;

    public CamInfoCache(){
        super();
    }


    public CamInfoCache(ArrayMap<String, CamInfo> cache) {
        super();
        this.cache = cache;
    }

    /**
     * Closing the JsonReader in finally also closes the wrapped stream, even when parsing throws.
     */
    private ArrayMap<String, CamInfo> parseStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        reader.setLenient(true);
        try {
            return readEntries(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Unknown keys are skipped and missing keys stay null. Example: {"camname":"a","x":1} gives a
     * CamInfo with name "a", ssid null and privateIp null.
     */
    private CamInfo readEntry(JsonReader reader) throws IOException {
        CamInfo cam_info = new CamInfo();
        String ssid = null;
        String privateip = null;
        String camname = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("camname")) {
                camname = reader.nextString();
            } else if (name.equals("ssid")) {
                ssid = reader.nextString();
            } else if (name.equals("privateip")) {
                privateip = reader.nextString();
            } else{
                reader.skipValue();
            }
        }
        reader.endObject();

        cam_info.setCamName(camname);
        cam_info.setSsid(ssid);
        cam_info.setPrivateIp(privateip);
        return cam_info;
    }

    /**
     * The top-level value must be an array. Entries are keyed by camname, so a repeated name keeps
     * the last entry, and an entry without camname is stored under a null key.
     */
    private ArrayMap<String, CamInfo> readEntries(JsonReader reader) throws IOException {
        ArrayMap<String, CamInfo> cam_info_list = new ArrayMap<>();

        reader.beginArray();
        while (reader.hasNext()) {
            CamInfo cam_info = readEntry(reader);
            cam_info_list.put(cam_info.getCamName(), cam_info);
        }
        reader.endArray();
        return cam_info_list;
    }

    /**
     * The map key, not the CamInfo's own name, is written as camname. JSONObject.put with a null
     * value leaves the key out, and readEntry turns a missing key back into null, so nulls survive
     * a save/load round trip.
     */
    private JSONArray toJsonArray(){
        JSONArray cache_json = new JSONArray();
        JSONObject jsonElement = null;
        for(String key : cache.keySet()) {
            jsonElement = new JSONObject();
            try {
                jsonElement.put("camname", key);
                jsonElement.put("ssid", cache.get(key).getSsid());
                jsonElement.put("privateip", cache.get(key).getPrivateIp());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cache_json.put(jsonElement);
        }

        return cache_json;
    }

    public ArrayMap<String, CamInfo> load(){
        String cacheFileName = "CamInfoCache";

        // Any failure, such as a missing file or malformed JSON, is only logged. The method then
        // returns the previous cache value, which is null on first use after the no-argument
        // constructor.
        File cacheFile = new File(AiCamManager.cacheDir, cacheFileName);
        try {
            // result is unused; only a failing check gets logged
            cacheFile.exists();
        } catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + CamInfoCache.class.getSimpleName() + "] " + ex.toString());
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(cacheFile);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                // The field is assigned only after parseStream returns, so a partial parse never
                // replaces the existing map.
                cache = parseStream(objectInputStream);
            } finally {
                fileInputStream.close();
            }
        } catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + CamInfoCache.class.getSimpleName() + "] " + ex.toString());
        }

        return cache;
    }

    /**
     * Overwrites the whole file every time. The text is written as UTF-8.
     */
    public void save() throws IOException {
        String cacheFileName = "CamInfoCache";
        // The cache must be non-null here. The JSON is built before the file is touched.
        JSONArray cache_json = this.toJsonArray();
        File cacheFile = new File(AiCamManager.cacheDir, cacheFileName);
        try {
            // A failed createNewFile is only logged. The FileOutputStream below creates or
            // truncates the file anyway, and throws IOException to the caller if it cannot.
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();
            }
        } catch (IOException e) {
            Log.e("AiCam_Debug", "[" + CamInfoCache.class.getSimpleName() + "] IOException: exception in createNewFile() method");
        }


        FileOutputStream fOut = new FileOutputStream(cacheFile);
        try {
            ObjectOutputStream osw = new ObjectOutputStream(fOut);

            // write() adds the object-stream framing around the raw bytes. load() reads through an
            // ObjectInputStream, so JsonReader sees only the JSON text.
            osw.write(cache_json.toString().getBytes("UTF-8"));
            osw.flush();
            // Closing osw also closes fOut; the second close in finally has no further effect.
            osw.close();
        } finally {
            fOut.close();
        }
    }
}
