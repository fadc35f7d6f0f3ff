/*
 * Loads two copies of a JavaScript text once, in the constructor: one bundled as a raw resource
 * and one kept in shared preferences. getJsVersion pulls the version assignment out of each copy
 * with a regex and strips it down to the bare value. It then compares the two part by part and
 * returns the newer version string. When nothing has been saved, the preference copy falls back to
 * the bundled text.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltetix.ezcastpro.R;
import app.util.StringUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicJsTool {

 private String defaultJs;
 private String savedJs;

 public DynamicJsTool(Context context) {
  // Read first because loadSavedJs returns this bundled text when the preferences hold no saved
  // script.
  defaultJs = readDefaultJs(context);
  savedJs = loadSavedJs(context,defaultJs);
 }

 public String extractVersion(String js) {
  // The group is greedy up to the last ';' on the line, so for AM_JAVASCRIPT_VERSION: "1.2"; x; it
  // captures "1.2"; x, which is why callers cut it again at the first ';'. Returns null when no
  // line matches.
  Pattern pattern =Pattern.compile("AM_JAVASCRIPT_VERSION\\s*:\\s*(.*);");
  Matcher matcher= pattern.matcher(js);
  return matcher.find()?matcher.group(1):null;

 }

 public String getDefaultJs() {
  return defaultJs;
 }

 public String getSavedJs() {
  return savedJs;
 }

 public String getJsVersion() {
  return pickNewerVersion(getSavedJs(), getDefaultJs());
 }

 private String pickNewerVersion(String savedJs, String defaultJs){
   // Compares the extracted versions. The saved script wins when the default version is less than
   // or equal to it.
   String savedVersion = savedJs != null ? cutAtSemicolon(extractVersion(savedJs)) : null;
   String defaultVersion = defaultJs != null ? cutAtSemicolon(extractVersion(defaultJs)) : null;
   // Yields a version string, not script text; a null saved version returns the default version,
   // which may itself be null.
   return (savedVersion != null && (defaultVersion == null || compareVersions(defaultVersion, savedVersion) <= 0)) ? savedVersion : defaultVersion;

 }

 /**
  * Returns the text before the first ';', the whole text when there is none, or null for null.
  */
 private String cutAtSemicolon(String exactVersion) {
  if (exactVersion == null) return null;
  int idx = exactVersion.indexOf(";");
  return idx < 0 ? exactVersion.trim() : (exactVersion.substring(0, idx));
 }

 private int compareVersions(String a, String b) {
  // The script writes its version in quotes, e.g. "1.0.10", so they are dropped before comparing.
  String[] pa = a.replace("\"", "").trim().split("\\.");
  String[] pb = b.replace("\"", "").trim().split("\\.");
  // Parts are compared numerically, with missing parts read as 0: "1.0.10" beats "1.0.9" because
  // 10 > 9, and "1.2" equals "1.2.0". A part that is not a number is compared as text instead.
  for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
   String x = i < pa.length ? pa[i].trim() : "0";
   String y = i < pb.length ? pb[i].trim() : "0";
   int c;
   try {
    c = Long.valueOf(x).compareTo(Long.valueOf(y));
   } catch (NumberFormatException e) {
    c = x.compareTo(y);
   }
   if (c != 0) return c;
  }
  return 0;
 }

 private String readDefaultJs(Context context) {
  String js="";
  try {
   // On an IOException the stack trace is printed and the empty initial value is returned instead
   // of the resource text.
   js = StringUtils.readStream(context.getResources().openRawResource(
     R.raw.detect_dynamic_video));
  } catch (IOException e) {
   e.printStackTrace();
  }
  return js;
 }
 private String loadSavedJs(Context context, String defaultJs) {
  SharedPreferences settings = context.getSharedPreferences(
    "com.teltetix.ezdisplay.detect_dynamic_video_js_preference_key",
    Context.MODE_PRIVATE);
  // The same string is used both as the preferences file name and as the key inside it. The
  // bundled script is the default when no value is stored.
  return (settings.getString("com.teltetix.ezdisplay.detect_dynamic_video_js_preference_key", defaultJs));
 }
}
