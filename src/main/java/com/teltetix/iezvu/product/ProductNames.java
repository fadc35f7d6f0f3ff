/*
 * Maps short product keys to the product names used elsewhere. Each key and product value is a
 * public static string, and a static block copies them into PRODUCT_MAP once, when the class is
 * first loaded. Several keys share one product: "ezcastpro", "tv", "box", "dongle" and "projector"
 * all map to "ezcastpro". "music", "car", "lite" and "wire" get their own longer names.
 */
package com.teltetix.iezvu.product;

import java.util.HashMap;

public class ProductNames {

    /**
     * Declared before the other products but placed into the map last, under the "projector" key.
     */
    public static String PRODUCT_EZCASTPRO_PROJECTOR = "ezcastpro";
	public static String PRODUCT_EZCASTWIRE = "ezcastwire";

	/**
	 * These fields are not final, so assigning a new value after the class has loaded does not
	 * change PRODUCT_MAP.
	 */
	public static String KEY_EZCAST = "ezcast";
    public static String KEY_CHROMECAST = "chromecast";
    public static String KEY_DEMO = "demo";
    public static String KEY_EZCASTPRO = "ezcastpro";
    public static String KEY_OFFLINE = "offline";
    public static String KEY_ANDROID = "android";
    public static String KEY_MUSIC = "music";
    public static String KEY_CAR = "car";
	public static String KEY_LITE = "lite";
    public static String KEY_TV = "tv";
    public static String KEY_BOX = "box";
    public static String KEY_DONGLE = "dongle";
    public static String KEY_PROJECTOR = "projector";
	public static String KEY_WIRE = "wire";
    /**
     * Most product values equal their keys; only music, car, lite and the ezcastpro hardware kinds
     * differ.
     */
    public static String PRODUCT_EZCAST = "ezcast";
    public static String PRODUCT_CHROMECAST = "chromecast";
    public static String PRODUCT_DEMO = "demo";
    public static String PRODUCT_EZCASTPRO = "ezcastpro";
    public static String PRODUCT_OFFLINE = "offline";
    public static String PRODUCT_ANDROID = "android";
    public static String PRODUCT_EZCAST_MUSIC = "ezcastmusic";
    public static String PRODUCT_EZCAST_CAR = "ezcastcar";
	public static String PRODUCT_EZCAST_LITE = "ezcastlite";
    /**
     * TV, box and dongle all resolve to the same "ezcastpro" value, so lookups cannot tell them
     * apart.
     */
    public static String PRODUCT_EZCASTPRO_TV = "ezcastpro";
    public static String PRODUCT_EZCASTPRO_BOX = "ezcastpro";
    public static String PRODUCT_EZCASTPRO_DONGLE = "ezcastpro";

    /**
     * Filled only by the static block below; as a plain HashMap it can still be changed by any
     * caller.
     */
    public static final HashMap<String, String> PRODUCT_MAP = new HashMap<String, String>();

    static {
        // Each put pairs a KEY_ constant with its product, so a key with no entry here gets null
        // from get.
        PRODUCT_MAP.put(ProductNames.KEY_EZCAST, ProductNames.PRODUCT_EZCAST);
        PRODUCT_MAP.put(ProductNames.KEY_CHROMECAST, ProductNames.PRODUCT_CHROMECAST);
        PRODUCT_MAP.put(ProductNames.KEY_DEMO, ProductNames.PRODUCT_DEMO);
        PRODUCT_MAP.put(ProductNames.KEY_EZCASTPRO, ProductNames.PRODUCT_EZCASTPRO);
        PRODUCT_MAP.put(ProductNames.KEY_OFFLINE, ProductNames.PRODUCT_OFFLINE);
        PRODUCT_MAP.put(ProductNames.KEY_ANDROID, ProductNames.PRODUCT_ANDROID);
        // The first key whose value differs from the key itself: "music" maps to "ezcastmusic".
        PRODUCT_MAP.put(ProductNames.KEY_MUSIC, ProductNames.PRODUCT_EZCAST_MUSIC);
        PRODUCT_MAP.put(ProductNames.KEY_CAR, ProductNames.PRODUCT_EZCAST_CAR);
        PRODUCT_MAP.put(ProductNames.KEY_LITE, ProductNames.PRODUCT_EZCAST_LITE);
        PRODUCT_MAP.put(ProductNames.KEY_TV, ProductNames.PRODUCT_EZCASTPRO_TV);
        PRODUCT_MAP.put(ProductNames.KEY_BOX, ProductNames.PRODUCT_EZCASTPRO_BOX);
        PRODUCT_MAP.put(ProductNames.KEY_DONGLE, ProductNames.PRODUCT_EZCASTPRO_DONGLE);
        PRODUCT_MAP.put(ProductNames.KEY_PROJECTOR, ProductNames.PRODUCT_EZCASTPRO_PROJECTOR);
		// Last entry: "wire" maps to "ezcastwire".
		PRODUCT_MAP.put(ProductNames.KEY_WIRE, ProductNames.PRODUCT_EZCASTWIRE);
    }
}
