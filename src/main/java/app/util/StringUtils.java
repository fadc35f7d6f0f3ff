/*
 * Static string helpers. They read a whole stream into a String, turn a map into JavaScript var
 * statements, and backslash-escape text for a JavaScript string literal.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

public class StringUtils {
    public static String readStream(InputStream inputStream) throws IOException {
        int n = 0;
        char[] buffer = new char[512];
        // No charset is given, so the platform default decodes the bytes. The stream is left open
        // for the caller to close.
        InputStreamReader reader = new InputStreamReader(inputStream);
        StringWriter writer = new StringWriter();

        // read returns -1 only at end of stream. Each chunk of up to 512 chars is appended exactly
        // as read.
        while (-1 != (n = reader.read(buffer, 0, buffer.length))) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    public static String buildJsVariables(Map<String, Object> jsVariables) {
        StringBuilder variable = new StringBuilder();

        for (String jsVariableName:jsVariables.keySet()) {
            Object value = jsVariables.get(jsVariableName);
            // Booleans and Integers are written bare, and anything else is quoted through its
            // string form. For example, {a=1, b=x} gives var a=1;var b="x"; with entries in keySet
            // order.
            if (value instanceof Boolean || value instanceof Integer) {
                variable.append("var " + jsVariableName + "=" + value + ";");
            } else {
                variable.append("var " + jsVariableName + "=\"" + value + "\";");
            }
        }

        return variable.toString();
    }

    public static String escapeString(String s) {
        Date start = new Date();
        // Backslashes must be doubled first. Done later, they would also double the backslashes
        // added for the other characters, turning an escaped line break into two backslashes
        // followed by n.
        s = s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\'", "\\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\f", "\\f");
        Date end = new Date();

        // The elapsed time is logged at info level on every call.
        double durationSeconds = (end.getTime() - start.getTime()) / 1000.0;
        Log.i("StringUtils", "[escapeString] - " + durationSeconds + " seconds.");

        return s;
    }
}
