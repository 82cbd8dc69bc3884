package com.valmedor.docrworks;

import static com.valmedor.docrworks.HtmlToPdfPluginTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {

    private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, (byte) 0xFF, (byte) 0xD9 };
    private final WebLayer app = new WebLayer();
    private final ContentResolver cr = app.activity.getContentResolver();
    private final File cache = app.activity.getCacheDir();

    private File cached(String name, String text) throws Exception {
        File f = new File(cache, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static byte[] read(ContentResolver cr, Uri uri) throws Exception {
        try (InputStream in = cr.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    // ── Camera ──

    // A camera app for ACTION_IMAGE_CAPTURE; it writes the photo to EXTRA_OUTPUT when given one.
    private String capture(int resultCode, byte[] photo, boolean loseCall) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        String id = app.post("DocrStorage", "capturePhoto", "{}");
        Intent intent = app.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.getPath().matches(".*/keep/cap/cap_\\d+\\.jpg"));
        try (OutputStream os = cr.openOutputStream(out)) {
            os.write(photo);
        }
        if (loseCall) { // as after a process restart
            app.activity.getBridge().releaseCall(id);
            ReflectionHelpers.callInstanceMethod(app.activity.getBridge(), "getPluginCallForLastActivity");
        }
        shadowOf(app.activity).receiveResult(intent, resultCode, null);
        return id;
    }

    @Test
    public void capturePhotoAnswersWithThePhotoOnce() throws Exception {
        JSONObject data = app.answer(capture(Activity.RESULT_OK, JPEG, false)).getJSONObject("data");
        assertTrue(data.getString("file").matches("keep/cap/cap_\\d+\\.jpg"));
        assertArrayEquals(JPEG, Files.readAllBytes(new File(cache, data.getString("file")).toPath()));
        assertEquals(0, app.call("DocrStorage", "takePendingCapture", "{}").getJSONObject("data").length());
    }

    @Test
    public void takePendingCaptureHandsALostCallsPhotoOutOnce() throws Exception {
        capture(Activity.RESULT_OK, JPEG, true);
        JSONObject first = app.call("DocrStorage", "takePendingCapture", "{}").getJSONObject("data");
        assertTrue(first.getString("file").matches("keep/cap/cap_\\d+\\.jpg"));
        assertEquals(0, app.call("DocrStorage", "takePendingCapture", "{}").getJSONObject("data").length());
    }

    @Test
    public void captureFailuresLeaveNothingPending() throws Exception {
        assertEquals("No camera app was found on this phone", message(app.call("DocrStorage", "capturePhoto", "{}")));
        for (JSONObject answer : new JSONObject[]{
                app.answer(capture(Activity.RESULT_CANCELED, JPEG, false)),
                app.answer(capture(Activity.RESULT_OK, new byte[0], false)) }) {
            assertTrue(answer.getJSONObject("data").getBoolean("cancelled"));
            assertEquals(0, app.call("DocrStorage", "takePendingCapture", "{}").getJSONObject("data").length());
        }

        capture(Activity.RESULT_OK, JPEG, true);
        String stale = app.activity.getSharedPreferences("docr", 0).getString("pending_capture", null);
        app.activity.getSharedPreferences("docr", 0).edit()
            .putLong("pending_at", System.currentTimeMillis() - 7 * 60 * 60 * 1000L).commit();
        assertEquals(0, app.call("DocrStorage", "takePendingCapture", "{}").getJSONObject("data").length());
        assertFalse(new File(cache, stale).exists());
    }

    // ── Viewing and sharing ──

    @Test
    public void viewFileOffersTheFileToViewers() throws Exception {
        cached("report.pdf", "%PDF report");
        assertTrue(app.call("DocrStorage", "viewFile", "{path:'report.pdf',mime:'application/pdf'}").getBoolean("success"));
        Intent chooser = app.started();
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("%PDF report".getBytes(), read(cr, view.getData()));
    }

    @Test
    public void shareFilesSendsOneOrSeveral() throws Exception {
        cached("a.pdf", "A");
        cached("b.pdf", "B");
        app.call("DocrStorage", "shareFiles", "{items:[{kind:'cache',path:'a.pdf',mime:'application/pdf'}]}");
        Intent one = app.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertArrayEquals("A".getBytes(), read(cr, one.getParcelableExtra(Intent.EXTRA_STREAM)));

        app.call("DocrStorage", "shareFiles", "{items:[{kind:'cache',path:'a.pdf',mime:'application/pdf'},"
            + "{kind:'cache',path:'b.pdf',mime:'application/pdf'}]}");
        Intent several = app.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("application/pdf", several.getType());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertArrayEquals("B".getBytes(), read(cr, uris.get(1)));
        assertEquals(2, several.getClipData().getItemCount());
        assertEquals(uris.get(1), several.getClipData().getItemAt(1).getUri());
    }

    @Test
    public void viewAndShareRules() throws Exception {
        String outside = "'../shared_prefs/docr.xml'";
        assertEquals("Could not open the file: Path is outside its folder",
            message(app.call("DocrStorage", "viewFile", "{path:" + outside + "}")));
        assertEquals("Could not prepare the files: Path is outside its folder",
            message(app.call("DocrStorage", "shareFiles", "{items:[{kind:'cache',path:" + outside + "}]}")));
        assertEquals("Nothing to share", message(app.call("DocrStorage", "shareFiles", "{items:[]}")));

        cached("a.pdf", "A");
        app.call("DocrStorage", "shareFiles", "{items:[{kind:'cache',path:'a.pdf',mime:'application/pdf'},"
            + "{uri:'content://stubs.documents/document/x',mime:'image/jpeg'}]}");
        assertEquals("*/*", ((Intent) app.started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    // ── Folders and saving (the document storage stand-in plays the pickers' storage) ──

    private JSONObject pickDocuments() throws Exception {
        FolderDocumentsProvider.install();
        FolderDocumentsProvider.file("Documents/a").mkdirs();
        String id = app.post("DocrStorage", "pickFolder", "{}");
        Intent picker = app.started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "Documents");
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        return app.answer(id).getJSONObject("data");
    }

    @Test
    public void pickFolderKeepsAccessAndFolderInfoSeesIt() throws Exception {
        JSONObject picked = pickDocuments();
        assertEquals("Documents", picked.getString("name"));
        assertTrue(cr.getPersistedUriPermissions().get(0).isWritePermission());
        JSONObject info = app.call("DocrStorage", "folderInfo", "{uri:'" + picked.getString("uri") + "'}");
        assertTrue(info.getJSONObject("data").getBoolean("ok"));
        assertEquals("Documents", info.getJSONObject("data").getString("name"));
    }

    @Test
    public void createFileThenCopyToUriSavesTheBytes() throws Exception {
        FolderDocumentsProvider.install();
        FolderDocumentsProvider.file("Documents").mkdirs();
        String id = app.post("DocrStorage", "createFile", "{name:'scan.pdf',mime:'application/pdf'}");
        Intent picker = app.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        assertEquals("scan.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri doc = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY,
            new FolderDocumentsProvider().createDocument("Documents", "application/pdf", "scan.pdf"));
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        JSONObject created = app.answer(id).getJSONObject("data");
        assertEquals("scan.pdf", created.getString("name"));

        File src = cached("h2p_1.pdf", "%PDF scan");
        assertTrue(app.call("DocrStorage", "copyToUri", "{file:'h2p_1.pdf',uri:'" + created.getString("uri") + "'}")
            .getBoolean("success"));
        assertArrayEquals("%PDF scan".getBytes(), read(cr, doc));
        assertFalse(src.exists());
    }

    @Test
    public void saveToFolderWritesIntoTheSubfolders() throws Exception {
        String tree = pickDocuments().getString("uri");
        String options = "{file:'h2p_2.pdf',tree:'" + tree + "',name:'x.pdf',mime:'application/pdf',sub:'a/b'}";
        cached("h2p_2.pdf", "%PDF one");
        JSONObject first = app.call("DocrStorage", "saveToFolder", options).getJSONObject("data");
        assertEquals("x.pdf", first.getString("name"));
        assertEquals("Documents/a/b", first.getString("folder"));
        assertArrayEquals("%PDF one".getBytes(), read(cr, Uri.parse(first.getString("uri"))));
        assertEquals(1, FolderDocumentsProvider.file("Documents").list().length);

        cached("h2p_2.pdf", "%PDF two");
        assertEquals("x (1).pdf", app.call("DocrStorage", "saveToFolder", options).getJSONObject("data").getString("name"));
    }

    @Test
    public void folderRules() throws Exception {
        String id = app.post("DocrStorage", "pickFolder", "{}");
        shadowOf(app.activity).receiveResult(app.started(), Activity.RESULT_CANCELED, null);
        assertTrue(app.answer(id).getJSONObject("data").getBoolean("cancelled"));
        assertEquals("file and uri are required", message(app.call("DocrStorage", "copyToUri", "{file:'x.pdf'}")));
        assertEquals("file, tree and name are required", message(app.call("DocrStorage", "saveToFolder", "{file:'x.pdf'}")));

        String tree = pickDocuments().getString("uri");
        cr.releasePersistableUriPermission(Uri.parse(tree), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertFalse(app.call("DocrStorage", "folderInfo", "{uri:'" + tree + "'}").getJSONObject("data").getBoolean("ok"));
        cached("h2p_3.pdf", "%PDF");
        JSONObject lost = app.call("DocrStorage", "saveToFolder", "{file:'h2p_3.pdf',tree:'" + tree + "',name:'x.pdf'}");
        assertEquals("Access to the chosen folder was lost", message(lost));
        assertEquals("FOLDER_ACCESS", lost.getJSONObject("error").getString("code"));
    }
}
