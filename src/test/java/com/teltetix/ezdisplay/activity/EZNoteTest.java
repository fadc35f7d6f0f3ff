package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;


import com.teltetix.ezcastpro.R;

import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.service2.ServiceBitmask;
import host.AppHost;
import testsupport.HttpClientTestRunner;
import testsupport.ShadowPdfDocument;

/**
 * Job 18: EZNote from the main screen's grid (a receiver with air control) fetches the receiver's screen picture and keeps it
 * as a page of the note (snap); each page shows its own note as the user moves between them, and the
 * note is exported as a PDF with both.
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class, qualifiers = "w400dp-h1000dp")
public class EZNoteTest {
    @Test
    public void aSnapOfTheReceiversScreenBecomesAPage() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", Integer.toHexString(0x13b4cf | ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL.getBitmask()));
        options.put("extra_services", "eznote");
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            // the receiver shows a picture the phone cast before
            android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888);
            shown.eraseColor(android.graphics.Color.GREEN);
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            shown.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
            app.control.MediaPlayerManager.getInstance().getPlayer().sendImage(new java.io.ByteArrayInputStream(jpeg.toByteArray()), jpeg.size());
            assertTrue(host.runUntil(h -> h.receiver.getLastJpeg() != null, 10_000));

            String notes = RuntimeEnvironment.getApplication().getString(ServiceBitmask.ServiceType.SERVICE_EZNOTE.getTextRes());
            assertTrue(host.runUntil(h -> h.findText(notes) != null, 30_000));
            host.click(notes);
            assertTrue(host.runUntil(h -> h.onScreen("EzCastActivity") && h.findView(R.id.snap_button) != null, 20_000));
            Activity activity = host.current;
            activity.findViewById(R.id.snap_button).performClick();
            File pages = new File(activity.getCacheDir(), "eznote");
            java.io.FileFilter snaps = f -> f.getName().startsWith("snap_");
            assertTrue(host.runUntil(h -> ((ImageView) activity.findViewById(R.id.airview)).getDrawable() != null
                    && pages.listFiles(snaps) != null && pages.listFiles(snaps).length > 0, 10_000));

            android.graphics.Bitmap page = android.graphics.BitmapFactory.decodeFile(pages.listFiles(snaps)[0].getPath());
            assertEquals(64, page.getWidth());
            assertEquals(android.graphics.Color.GREEN | 0x0f0f0f, page.getPixel(32, 18) | 0x0f0f0f);

            // a note on this page, a second snap with its own note; each page shows its own note
            EditText note = activity.findViewById(R.id.edt_note);
            note.setText("first page");
            activity.findViewById(R.id.snap_button).performClick();
            assertTrue(host.runUntil(h -> pages.listFiles(snaps).length == 2 && note.getText().length() == 0, 10_000));
            note.setText("second page");
            activity.findViewById(R.id.iv_eznote_previous_page).performClick();
            assertEquals("first page", note.getText().toString());
            activity.findViewById(R.id.iv_eznote_next_page).performClick();
            assertEquals("second page", note.getText().toString());

            // export: "Save as local file" writes the note as a PDF, a page each with its own note
            activity.findViewById(R.id.export_button).performClick();
            android.widget.ListView choices = (android.widget.ListView) org.robolectric.Shadows.shadowOf(
                    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            File pdf = new File(activity.getExternalFilesDir(""), "EZNote.pdf");
            try (org.apache.pdfbox.pdmodel.PDDocument exported = org.apache.pdfbox.pdmodel.PDDocument.load(pdf)) {
                assertEquals(2, exported.getNumberOfPages());
                PDFRenderer renderer = new PDFRenderer(exported);
                // the same snapshot on both pages: only the notes drawn on them tell them apart
                assertFalse(Arrays.equals(pixels(renderer.renderImage(0)), pixels(renderer.renderImage(1))));
            }
        }
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
