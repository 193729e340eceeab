/*
 * Converts between objects and JSON using a new Gson instance per call, and bridges to org.json's
 * JSONObject by passing through the serialized string.
 */
package com.veltevex.utils;

import com.google.gson.Gson;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static Logger logger = Logger.getLogger(JsonUtils.class);
    public static <T> JSONObject toJsonObject(T obj){
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        JSONObject jsonObject = null;
        try {
            // This fails unless Gson produced a JSON object; a String, number or collection
            // serializes to a non-object value, so the error is logged and null is returned.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            logger.debug(e);
        }
        return jsonObject;
    }

    public static <T> T fromJsonObject(JSONObject jsonObject, Class<T> classOfT){
        String json = jsonObject.toString();
        Gson gson = new Gson();
        return gson.fromJson(json,classOfT);
    }

    public static <T> String toJson(T obj){
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> classOfT){
        Gson gson = new Gson();
        return gson.fromJson(json,classOfT);
    }
}
