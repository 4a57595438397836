package com.obrovio.pbike.helper;

import com.google.gson.Gson;

public class JsonHelper {

    /**
     * Maps a JSON string onto a new instance of the given class; a null or empty string gives
     * null.
     */
    public static Object fromJson(String json, Class<?> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }
}
