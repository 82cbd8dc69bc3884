package com.valmedor.docrworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final Uri PDF = Uri.parse("content://com.example.files/doc.pdf");

    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        WebLayer app = new WebLayer();
        JSONObject pending = app.call("DocrStorage", "takePendingCapture", "{}");
        assertTrue(pending.getBoolean("success"));
        assertEquals(0, pending.getJSONObject("data").length());
        JSONObject noUri = app.call("HtmlToPdf", "importUri", "{}");
        assertEquals("uri is required", noUri.getJSONObject("error").getString("message"));
    }

    @Test
    public void aSharedPdfBecomesAView() {
        WebLayer app = new WebLayer(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, PDF));
        assertViewOf(PDF, app.activity.getIntent());
        assertEquals(MainActivity.class.getName(), app.activity.getPackageManager()
            .resolveActivity(new Intent(Intent.ACTION_SEND).setType("application/pdf"), 0).activityInfo.name);

        Uri second = Uri.parse("content://com.example.files/second.pdf");
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, second);
        app.controller.newIntent(share);
        assertViewOf(second, share);
    }

    @Test
    public void otherIntentsPassUnchanged() {
        Intent main = new WebLayer().activity.getIntent();
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertNull(main.getData());
        Intent bare = new WebLayer(new Intent(Intent.ACTION_SEND).setType("application/pdf")).activity.getIntent();
        assertEquals(Intent.ACTION_SEND, bare.getAction());
        assertEquals(0, bare.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static void assertViewOf(Uri uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
