/*
 * Converts data between React Native bridge collections and org.json objects, in both directions.
 * reactToJSON walks a ReadableMap or ReadableArray, switches on each entry's ReadableType and
 * recurses into nested maps and arrays. jsonToReact walks a JSONObject or JSONArray and picks the
 * WritableMap or WritableArray call from the value's Java class. The map and array overloads call
 * each other for nesting, so one call converts a whole tree. reactToJSON stores whole numbers as
 * ints, while jsonToReact sends Float, Double and Long as doubles and every other Number as an
 * int.
 */
package com.quaralia;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract with no abstract members, so it cannot be instantiated and only holds the
 * static converters.
 */
public abstract class JsonConvert {

    /**
     * Builds a new JSONObject with one entry per key, in the order the ReadableMap iterator gives
     * them. A key whose type matches no case falls to default and is dropped. A JSONException
     * thrown by put propagates to the caller.
     */
    public static JSONObject reactToJSON(ReadableMap data) throws JSONException {
        JSONObject json = new JSONObject();
        for (ReadableMapKeySetIterator iterator = data.keySetIterator(); iterator.hasNextKey(); ) {
            String key = iterator.nextKey();
            ReadableType type = data.getType(key);
            switch (type) {
                case Null:
                    // JSONObject.NULL rather than Java null, because org.json's put with a null
                    // value removes the key instead of storing a null.
                    json.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(key, data.getBoolean(key));
                    break;
                case Number:
                    try {
                        // Whole numbers stay integers in the JSON; a fraction, or a number getInt
                        // cannot take, goes through getDouble.
                        if (data.getDouble(key) != data.getInt(key)) throw new ArithmeticException("not an int");
                        json.put(key, data.getInt(key));
                    } catch(Exception e) {
                        // For 2.5, getDouble returns 2.5 and getInt returns 2, so the comparison
                        // throws and this branch stores 2.5. For 3.0 both calls give 3, and the
                        // int branch above stores 3.
                        json.put(key, data.getDouble(key));
                    }
                    break;
                case String:
                    json.put(key, data.getString(key));
                    break;
                case Map:
                    // Nested maps and arrays recurse through the overloads, and each level returns
                    // a new JSON container that is put under the key.
                    json.put(key, reactToJSON(data.getMap(key)));
                    break;
                case Array:
                    json.put(key, reactToJSON(data.getArray(key)));
                    break;
                default:
                    break;
            }
        }
        return json;

    }

    /**
     * Appends elements in index order, so JSON index i matches data index i until an element of an
     * unlisted type is skipped.
     */
    public static JSONArray reactToJSON(ReadableArray data) throws JSONException {
        JSONArray myArray = new JSONArray();
        for(int i = 0; i < data.size(); ++i) {
            ReadableType type = data.getType(i);
            switch(type) {
                case Null:
                    myArray.put(JSONObject.NULL);
                    break;
                case Boolean:
                    myArray.put(data.getBoolean(i));
                    break;
                case Number:
                    try {
                        // Same whole-number test as the map version: 7.0 is appended as int 7,
                        // while 7.25 throws, is caught, and is appended as a double.
                        if (data.getDouble(i) != data.getInt(i)) throw new ArithmeticException("not an int");
                        myArray.put(data.getInt(i));
                    } catch(Exception e) {
                        myArray.put(data.getDouble(i));
                    }
                    break;
                case String:
                    myArray.put(data.getString(i));
                    break;
                case Map:
                    myArray.put(reactToJSON(data.getMap(i)));
                    break;
                case Array:
                    myArray.put(reactToJSON(data.getArray(i)));
                    break;
                default:
                    break;
            }
        }
        return myArray;
    }

    /**
     * Builds a new WritableMap, reading each value once with get to test its class and again with
     * the matching typed getter to write it.
     */
    public static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        Iterator<String> iterator = jsonObject.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            // A value of any other type matches no branch and is left out of the map.
            Object value = jsonObject.get(key);
            // Float, Double and Long must be tested before Number, since they are Numbers and would
            // otherwise go through putInt and lose the fraction or overflow, e.g. 2.5 becoming 2.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                // getDouble converts a Long as well, so a long beyond 2^53 loses precision; for
                // example, 9007199254740993 becomes 9007199254740992.
                writableMap.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof Number) {
                // Any other Number, such as an Integer, goes through getInt and putInt.
                writableMap.putInt(key, jsonObject.getInt(key));

            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, jsonObject.getBoolean(key));
            } else if (value instanceof String) {
                writableMap.putString(key, jsonObject.getString(key));
            } else if (value instanceof JSONObject) {
                writableMap.putMap(key, jsonToReact(jsonObject.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, jsonToReact(jsonObject.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    /**
     * Same type order as the map version; a skipped element shifts later ones down.
     */
    public static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
        // Pushes elements in index order into a new WritableArray, and nested containers recurse
        // through both jsonToReact overloads.
        WritableArray writableArray = Arguments.createArray();
        for(int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            // Checked before Number so that fractions survive; for example, 1.5 is pushed as 1.5
            // rather than 1.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                writableArray.pushDouble(jsonArray.getDouble(i));
            } else if (value instanceof Number) {
                writableArray.pushInt(jsonArray.getInt(i));

            } else if (value instanceof Boolean) {
                writableArray.pushBoolean(jsonArray.getBoolean(i));
            } else if (value instanceof String) {
                writableArray.pushString(jsonArray.getString(i));
            } else if (value instanceof JSONObject) {
                writableArray.pushMap(jsonToReact(jsonArray.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(jsonToReact(jsonArray.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                // A JSON null becomes a pushed null, so the elements after it keep their
                // positions.
                writableArray.pushNull();
            }
        }
        return writableArray;
    }
}
