package com.teltetix.iezvu.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltetix.ezcastpro.R;
import app.util.StringUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the bundled video-detection script and any saved copy, and reports the version of the one
 * it picks.
 */
public class DynamicJsTool {

 private String defaultJs;
 private String savedJs;

 public DynamicJsTool(Context context) {
  defaultJs = readDefaultJs(context);
  savedJs = loadSavedJs(context,defaultJs);
 }

 public String extractVersion(String js) {
  // The greedy group runs to the last ';' on the line. For "AM_JAVASCRIPT_VERSION: 1.2; x;" it
  // gives "1.2; x", which cutAtSemicolon trims to "1.2".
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
   // Compares whole script texts lexicographically, not versions. The saved script wins when the
   // default is less than or equal to it.
   return (savedJs != null && defaultJs!= null && defaultJs.compareTo(savedJs) <=0)?cutAtSemicolon(extractVersion(savedJs)): cutAtSemicolon(extractVersion(defaultJs));

 }

 /**
  * The argument must be non-null and contain ';', or this throws.
  */
 private String cutAtSemicolon(String exactVersion) {
  return (exactVersion.substring(0, exactVersion.indexOf(";")));
 }

 private String readDefaultJs(Context context) {
  String js="";
  try {
   js = StringUtils.readStream(context.getResources().openRawResource(
     R.raw.detect_dynamic_video));
  } catch (IOException e) {
   e.printStackTrace();
  }
  // Empty when the raw resource cannot be read.
  return js;
 }
 private String loadSavedJs(Context context, String defaultJs) {
  SharedPreferences settings = context.getSharedPreferences(
    "com.teltetix.ezdisplay.detect_dynamic_video_js_preference_key",
    Context.MODE_PRIVATE);
  // With no saved entry, the default script is returned.
  return (settings.getString("com.teltetix.ezdisplay.detect_dynamic_video_js_preference_key", defaultJs));
 }
}
