/*
 * Checks that QrPayloadParser.parseUrl turns a connect URL's query into percent-decoded
 * parameters, and that isValidPayload accepts a payload only when it has both softap_ssid and P.
 */
package com.teltetix.amlib.qrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class QrPayloadParserTest {

    @Test
    public void aReceiverCodeNeedsItsAccessPointAndPayload() {
        // %20 decodes to a space and %3D%3D to "==", so the P value arrives as abc==.
        Map<String, String> params = QrPayloadParser.parseUrl("http://qr.example/connect?softap_ssid=Cast%20Room&P=abc%3D%3D");
        assertEquals("Cast Room", params.get("softap_ssid"));
        assertEquals("abc==", params.get("P"));
        assertTrue(QrPayloadParser.isValidPayload(params));

        // These are all rejected: a code with the access point name but no P, a URL with no query
        // at all, and text that is no URL.
        assertFalse(QrPayloadParser.isValidPayload(QrPayloadParser.parseUrl("http://qr.example/connect?softap_ssid=Cast")));
        assertFalse(QrPayloadParser.isValidPayload(QrPayloadParser.parseUrl("http://qr.example/connect")));
        assertFalse(QrPayloadParser.isValidPayload(QrPayloadParser.parseUrl("not a url")));
    }
}
