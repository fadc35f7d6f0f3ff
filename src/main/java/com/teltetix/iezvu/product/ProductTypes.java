/*
 * Maps product key strings to product value strings through a HashMap filled once when the class
 * loads. Music, car and lite get an "ezcast" prefix. Tv, box, dongle and projector all map to the
 * same value as ezcastpro, and the rest map to a value equal to their key.
 */
package com.teltetix.iezvu.product;

import java.util.HashMap;

public class ProductTypes {

    public static String keyEzcast = "ezcast";
    public static String keyChromecast = "chromecast";
    public static String keyDemo = "demo";
    public static String keyEzcastPro = "ezcastpro";
    public static String keyOffline = "offline";
    public static String keyAndroid = "android";
    public static String keyMusic = "music";
    public static String keyCar = "car";
    public static String keyLite = "lite";
    public static String keyTv = "tv";
    public static String keyBox = "box";
    public static String keyDongle = "dongle";
    public static String keyProjector = "projector";
    public static String keyWire = "wire";

    public static String valueEzcast = "ezcast";
    public static String valueChromecast = "chromecast";
    public static String valueDemo = "demo";
    public static String valueEzcastPro = "ezcastpro";
    public static String valueOffline = "offline";
    public static String valueAndroid = "android";
    public static String valueEzcastMusic = "ezcastmusic";
    public static String valueEzcastCar = "ezcastcar";
    public static String valueEzcastLite = "ezcastlite";
    /**
     * Tv, box, dongle and projector share this value, so a lookup result cannot tell them apart
     * from ezcastpro.
     */
    public static String valueTv = "ezcastpro";
    public static String valueBox = "ezcastpro";
    public static String valueDongle = "ezcastpro";
    public static String valueProjector = "ezcastpro";
    public static String valueWire = "wire";

    /**
     * The reference is final but the HashMap stays mutable, and put calls made elsewhere would
     * change it for every user.
     */
    public static final HashMap<String,String> keyToValueMap;
    /**
     * The map copies each field's value at class initialization, so reassigning a key or value
     * field later does not change the map.
     */
    static
    {
        keyToValueMap = new HashMap<String,String>();
        keyToValueMap.put(keyEzcast,valueEzcast);
        keyToValueMap.put(keyChromecast,valueChromecast);
        keyToValueMap.put(keyDemo,valueDemo);
        keyToValueMap.put(keyEzcastPro,valueEzcastPro);
        keyToValueMap.put(keyOffline,valueOffline);
        keyToValueMap.put(keyAndroid,valueAndroid);
        keyToValueMap.put(keyMusic, valueEzcastMusic);
        keyToValueMap.put(keyCar, valueEzcastCar);
        keyToValueMap.put(keyLite, valueEzcastLite);
        keyToValueMap.put(keyTv, valueTv);
        keyToValueMap.put(keyBox, valueBox);
        keyToValueMap.put(keyDongle, valueDongle);
        keyToValueMap.put(keyProjector, valueProjector);
        keyToValueMap.put(keyWire, valueWire);
    }

}
