/*
 * Maps build flavor keys to target names through KEY_TO_TARGET, which is filled once when the
 * class loads.
 */
package app.flavor;

import java.util.HashMap;

public class FlavorConfig {

    /**
     * These fields are public and not final, but the map copies their values at class
     * initialization, so reassigning one later does not change KEY_TO_TARGET.
     */
    public static String KEY_EZCAST = "ezcast";
    public static String KEY_CHROMECAST = "chromecast";
    public static String KEY_DEMO = "demo";
    public static String KEY_EZCAST_PRO = "ezcastpro";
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

    public static String TARGET_EZCAST = "ezcast";
    public static String TARGET_CHROMECAST = "chromecast";
    public static String TARGET_DEMO = "demo";
    public static String TARGET_EZCAST_PRO = "ezcastpro";
    public static String TARGET_OFFLINE = "offline";
    public static String TARGET_ANDROID = "android";
    public static String TARGET_MUSIC = "ezcastmusic";
    public static String TARGET_CAR = "ezcastcar";
    public static String TARGET_LITE = "ezcastlite";
    /**
     * The TV, box, dongle and projector targets share one value with TARGET_EZCAST_PRO, so several
     * keys map to the same target and a reverse lookup is not unique.
     */
    public static String TARGET_TV = "ezcastpro";
    public static String TARGET_BOX = "ezcastpro";
    public static String TARGET_DONGLE = "ezcastpro";
    public static String TARGET_PROJECTOR = "ezcastpro";
    public static String TARGET_WIRE = "ezcastwire";

    /**
     * Double-brace initialization makes an anonymous HashMap subclass; the reference is final but
     * entries can still be added or removed, and get() returns null for an unknown key.
     */
    public static final HashMap<String, String> KEY_TO_TARGET= new HashMap<String, String>() {{
        put(KEY_EZCAST, TARGET_EZCAST);
        put(KEY_CHROMECAST, TARGET_CHROMECAST);
        put(KEY_DEMO, TARGET_DEMO);
        put(KEY_EZCAST_PRO, TARGET_EZCAST_PRO);
        put(KEY_OFFLINE, TARGET_OFFLINE);
        put(KEY_ANDROID, TARGET_ANDROID);
        put(KEY_MUSIC, TARGET_MUSIC);
        put(KEY_CAR, TARGET_CAR);
        put(KEY_LITE, TARGET_LITE);
        put(KEY_TV, TARGET_TV);
        put(KEY_BOX, TARGET_BOX);
        put(KEY_DONGLE, TARGET_DONGLE);
        put(KEY_PROJECTOR, TARGET_PROJECTOR);
        put(KEY_WIRE, TARGET_WIRE);
    }};
}
