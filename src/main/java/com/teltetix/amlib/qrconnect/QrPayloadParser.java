/*
 * Parses a scanned QR URL into its query parameters and decrypts the password parameter. parseUrl
 * splits the query into a map that keeps insertion order, and isValidPayload checks for the two
 * keys the connection code needs. decryptPayload Base64-decodes a value, then AES-decrypts it with
 * a key held in this class.
 */
package com.teltetix.amlib.qrconnect;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class QrPayloadParser {
    /**
     * Returns an empty map for a malformed URL but null when the URL has no query part, so callers
     * must handle both; isValidPayload accepts null.
     */
    public static Map<String, String> parseUrl(String urlString) {
        Map<String, String> result = new LinkedHashMap<>();
        URL url;
        try {
            url = new URL(urlString);
            result = parseQuery(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isValidPayload(Map<String, String> params) {
        if (params == null) return false;
        return params.containsKey("softap_ssid") && params.containsKey("P");
    }

    private static Map<String, String> parseQuery(URL url) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null) return null;
        // For example, "softap_ssid=My%20Net&P=abc%3D&x" gives {softap_ssid=My Net, P=abc=}. "x"
        // has no '=' and is skipped, and a later duplicate key overwrites the value but keeps its
        // first position.
        String[] pairs = query.split("&");
        for (String pair: pairs) {
            if (pair.isEmpty()) continue;
            int idx = pair.indexOf("=");
            if (idx < 0) continue;
            try {
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                                URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return query_pairs;
    }

    /**
     * A null payload throws NullPointerException from getBytes, which this catch does not handle;
     * a decryption failure returns null.
     */
    public static String decryptPayload(String payload) {
        final String aes_key = "AES_KEY_PLACEHOLDER";
        try {
            byte[] aes_key_bytes = aes_key.getBytes("UTF-8");
            byte[] cipher_text = payload.getBytes("UTF-8");
            byte[] clear = aesDecrypt(aes_key_bytes, cipher_text);
            if (clear == null) return null;
            // Decodes the clear bytes with the platform default charset.
            return new String(clear);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES needs a key of 16, 24 or 32 bytes. Bad Base64, a wrong key length and bad padding are
     * all caught here and give null.
     */
    private static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) {
        try {
            encrypted = Base64.decode(encrypted, Base64.DEFAULT);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] clear = cipher.doFinal(encrypted);
            return clear;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
