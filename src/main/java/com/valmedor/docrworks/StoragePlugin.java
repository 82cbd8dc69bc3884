package com.valmedor.docrworks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bridges Docr's files to the camera, the share sheet, viewer apps and
 * user-chosen folders.
 */
@CapacitorPlugin(name = "DocrStorage")
public class StoragePlugin extends Plugin {

    private ContentResolver cr() {
        return getContext().getContentResolver();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("docr", Context.MODE_PRIVATE);
    }

    // Launching the camera hands our file to another app, and Docr may be killed
    // while that app is on screen. The photo's location is therefore also kept in
    // prefs, so takePendingCapture() can still collect it when the user comes back.
    @PluginMethod
    public void capturePhoto(PluginCall call) {
        try {
            File dir = new File(getContext().getCacheDir(), "keep/cap");
            dir.mkdirs();
            File f = new File(dir, "cap_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The ClipData carries the read and write grants to the camera app for the
            // EXTRA_OUTPUT URI.
            intent.setClipData(ClipData.newRawUri("output", uri));

            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("No camera app was found on this phone");
                return;
            }

            // Persist where it will land, so it survives this process being killed.
            prefs().edit()
                .putString("pending_capture", "keep/cap/" + f.getName())
                .putLong("pending_at", System.currentTimeMillis())
                .apply();

            startActivityForResult(call, intent, "onCapture");
        } catch (Exception e) {
            call.reject("Could not open the camera: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void onCapture(PluginCall call, ActivityResult result) {
        // The location is read back from prefs rather than from a field, since the process may
        // have been recreated since capturePhoto ran.
        String relPath = prefs().getString("pending_capture", null);
        File f = relPath != null ? new File(getContext().getCacheDir(), relPath) : null;
        boolean ok = result.getResultCode() == Activity.RESULT_OK
            && f != null && f.exists() && f.length() > 0;

        // A cancelled or empty capture clears the record and the file, so takePendingCapture never
        // offers it later.
        if (!ok) {
            prefs().edit().remove("pending_capture").apply();
            if (f != null) f.delete();
        }
        // The call may be gone if the process restarted; a good photo then stays
        // pending for takePendingCapture().
        if (call == null) return;
        // Handed to the live call, the photo is no longer pending.
        if (ok) prefs().edit().remove("pending_capture").apply();
        JSObject out = new JSObject();
        if (ok) out.put("file", relPath); else out.put("cancelled", true);
        call.resolve(out);
    }

    // Collect a capture that finished while Docr was away, exactly once.
    // Captures older than six hours are discarded.
    @PluginMethod
    public void takePendingCapture(PluginCall call) {
        String relPath = prefs().getString("pending_capture", null);
        long at = prefs().getLong("pending_at", 0);
        JSObject out = new JSObject();
        if (relPath != null) {
            File f = new File(getContext().getCacheDir(), relPath);
            // The window is 6 × 60 × 60 × 1000 = 21,600,000 ms. With no "pending_at" stored, "at"
            // is 0, so the age is huge and the capture counts as stale.
            boolean fresh = System.currentTimeMillis() - at < 6 * 60 * 60 * 1000L;
            if (f.exists() && f.length() > 0 && fresh) {
                // Removing the key on delivery is what makes this hand out a capture only once.
                prefs().edit().remove("pending_capture").apply();
                out.put("file", relPath);
            } else if (System.currentTimeMillis() - at > 6 * 60 * 60 * 1000L) {
                prefs().edit().remove("pending_capture").apply();
                f.delete();
            }
        }
        call.resolve(out);
    }

    // Open a file in another app. Files in our cache or in the public Documents
    // folder go out through a FileProvider URI with a read grant; a "uri" kind
    // is passed on as it is.
    @PluginMethod
    public void viewFile(PluginCall call) {
        try {
            String kind = call.getString("kind", "cache");
            Uri uri;
            if ("uri".equals(kind)) {
                // The URI is passed to the viewer as given. No containment check applies to this
                // kind.
                uri = Uri.parse(call.getString("uri"));
            } else {
                // A missing "path" fails inside File or fileUnder and surfaces through the outer
                // catch as a rejection.
                File f = "docs".equals(kind)
                    ? fileUnder(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), call.getString("path"))
                    : fileUnder(getContext().getCacheDir(), call.getString("path"));
                uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", f);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, call.getString("mime", "*/*"));
            // NEW_TASK lets the chosen viewer open in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A ClipData makes the grant follow the URI into whatever app the
            // user lands on, which is who actually opens it.
            intent.setClipData(ClipData.newRawUri("file", uri));
            try {
                getActivity().startActivity(Intent.createChooser(intent, "Open with"));
                call.resolve();
            } catch (ActivityNotFoundException e) {
                call.reject("No app on this phone can open this kind of file");
            }
        } catch (Exception e) {
            call.reject("Could not open the file: " + e.getMessage());
        }
    }

    // Hand the share sheet readable URIs: cache and public Documents files are
    // exposed through our FileProvider, any other item is shared from its own
    // content URI. One item goes out as SEND, several as SEND_MULTIPLE, with
    // every URI also listed in the ClipData so the read grant covers them all.
    @PluginMethod
    public void shareFiles(PluginCall call) {
        JSArray items = call.getArray("items");
        if (items == null || items.length() == 0) {
            call.reject("Nothing to share");
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String mime = null;
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String m = item.optString("mime", "application/octet-stream");
                // A mixed batch goes out as "*/*".
                mime = mime == null ? m : (mime.equals(m) ? m : "*/*");
                Uri uri;
                if ("cache".equals(item.optString("kind"))) {
                    File f = fileUnder(getContext().getCacheDir(), item.getString("path"));
                    uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", f);
                } else if ("docs".equals(item.optString("kind"))) {
                    File f = fileUnder(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), item.getString("path"));
                    uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", f);
                } else {
                    // already a content URI of a saved file
                    uri = Uri.parse(item.getString("uri"));
                }
                uris.add(uri);
            }
        } catch (Exception e) {
            call.reject("Could not prepare the files: " + e.getMessage());
            return;
        }

        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The early reject for an empty list guarantees uris.get(0) exists here.
        ClipData clip = ClipData.newRawUri("files", uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        intent.setClipData(clip);
        Intent chooser = Intent.createChooser(intent, "Share");
        // The chooser is the intent actually started, so it carries the read grant as well.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the share sheet: " + e.getMessage());
        }
    }

    // Resolve a relative path under base, refusing anything that lands outside it.
    private File fileUnder(File base, String path) throws IOException {
        // Canonical paths collapse ".." and symlinks first, so "../shared_prefs/docr.xml" is
        // judged by where it really lands.
        File f = new File(base, path);
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        // The separator is appended before comparing so a sibling such as "/x/cache-old/a" does
        // not pass as being under "/x/cache". A path that resolves to base itself (say "" or ".")
        // is refused too, because its canonical form has no trailing separator.
        if (!filePath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator)) {
            throw new IOException("Path is outside its folder");
        }
        return f;
    }

    private String displayName(Uri uri) {
        // Any failure or missing row gives null, and every caller falls back to a default name.
        try (Cursor c = cr().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        return null;
    }

    // ── Saving out ──────────────────────────────────────────────────────────

    // Let the user pick a folder; read and write access to it is kept in onFolder.
    @PluginMethod
    public void pickFolder(PluginCall call) {
        // The persistable and prefix flags are requested here so onFolder's
        // takePersistableUriPermission can succeed for the whole tree.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(call, intent, "onFolder");
    }

    @ActivityCallback
    private void onFolder(PluginCall call, ActivityResult result) {
        // With no live call (process restarted) there is nobody to answer, and no permission is
        // persisted.
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            JSObject out = new JSObject();
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        Uri tree = data.getData();
        try {
            cr().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            call.reject("Could not keep access to that folder: " + e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("uri", tree.toString());
        out.put("name", folderName(tree));
        call.resolve(out);
    }

    private String folderName(Uri tree) {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
        String name = displayName(docUri);
        return name != null ? name : "Chosen folder";
    }

    // Do we still hold persisted write access to a remembered folder?
    @PluginMethod
    public void folderInfo(PluginCall call) {
        String uri = call.getString("uri");
        JSObject out = new JSObject();
        boolean ok = false;
        if (uri != null) {
            for (UriPermission p : cr().getPersistedUriPermissions()) {
                // The match is by exact URI string, and read-only grants do not count. A folder
                // whose grant was dropped reports ok false.
                if (p.getUri().toString().equals(uri) && p.isWritePermission()) ok = true;
            }
        }
        out.put("ok", ok);
        if (ok) out.put("name", folderName(Uri.parse(uri)));
        call.resolve(out);
    }

    // Let the user choose where a new document is created.
    @PluginMethod
    public void createFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mime", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "document"));
        // Nothing is written here; the returned URI is meant for copyToUri.
        startActivityForResult(call, intent, "onCreateFile");
    }

    @ActivityCallback
    private void onCreateFile(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        JSObject out = new JSObject();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        Uri uri = data.getData();
        out.put("uri", uri.toString());
        String n = displayName(uri);
        out.put("name", n != null ? n : "file");
        call.resolve(out);
    }

    private File cacheFile(String path) {
        // Only the last name segment is kept: "a/b/x.pdf" reads cacheDir/x.pdf. The file must sit
        // directly in the cache root.
        return new File(getContext().getCacheDir(), new File(path).getName());
    }

    private void copy(File file, Uri dest) throws Exception {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = cr().openOutputStream(dest, "wt")) {
            if (out == null) throw new IOException("Could not open the destination");
            // The copy reads in 64 KiB chunks.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    // Write one cached file into the chosen document. Off the main thread; the
    // cached file is removed afterwards, saved or not.
    @PluginMethod
    public void copyToUri(PluginCall call) {
        String file = call.getString("file");
        String uri = call.getString("uri");
        if (file == null || uri == null) {
            call.reject("file and uri are required");
            return;
        }
        // The copy runs on its own thread, and the call is settled from that thread.
        new Thread(() -> {
            File src = cacheFile(file);
            try {
                copy(src, Uri.parse(uri));
                call.resolve();
            } catch (Exception e) {
                call.reject("Could not save the file: " + e.getMessage());
            } finally {
                // The source is deleted even when the copy fails, so a retry needs a freshly
                // cached file.
                src.delete();
            }
        }).start();
    }

    private Uri findChild(Uri tree, String parentDocId, String name, boolean wantDirectory) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        try (Cursor c = cr().query(children, new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                if (isDir == wantDirectory && name.equals(c.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Write into a subfolder path ("sub", separated by "/") of the chosen tree.
    // An existing folder of the same name is reused; missing ones are created
    // on the way down.
    @PluginMethod
    public void saveToFolder(PluginCall call) {
        String file = call.getString("file");
        String tree = call.getString("tree");
        String name = call.getString("name");
        String mime = call.getString("mime", "application/octet-stream");
        String sub = call.getString("sub", "");
        if (file == null || tree == null || name == null) {
            call.reject("file, tree and name are required");
            return;
        }
        new Thread(() -> {
            File src = cacheFile(file);
            try {
                Uri treeUri = Uri.parse(tree);
                Uri current = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                String folder = folderName(treeUri);

                if (sub != null && !sub.isEmpty()) {
                    // Empty segments are skipped, so "a//b/" walks "a" then "b". The folder string
                    // grows as "Chosen/a/b".
                    for (String seg : sub.split("/")) {
                        if (seg.isEmpty()) continue;
                        // Only a directory with exactly this display name is reused. A plain file
                        // named the same does not match, so a folder is created beside it. Lookup
                        // errors come back as null, which also leads to creation.
                        Uri existing = findChild(treeUri,
                            DocumentsContract.getDocumentId(current), seg, true);
                        if (existing != null) current = existing;
                        else current = DocumentsContract.createDocument(cr(), current,
                            DocumentsContract.Document.MIME_TYPE_DIR, seg);
                        if (current == null) {
                            throw new IOException("Could not create the folder " + seg);
                        }
                        folder = folder + "/" + seg;
                    }
                }

                // A provider may rename on collision ("x (1).pdf"); report what
                // the file is actually called, never what we asked for.
                Uri created = DocumentsContract.createDocument(cr(), current, mime, name);
                if (created == null) throw new IOException("Could not create the file");
                copy(src, created);

                JSObject out = new JSObject();
                String actual = displayName(created);
                out.put("name", actual != null ? actual : name);
                out.put("folder", folder);
                out.put("uri", created.toString());
                call.resolve(out);
            } catch (SecurityException e) {
                // Access to the remembered folder is gone: tell the UI so it can
                // send the user back to the folder picker.
                call.reject("Access to the chosen folder was lost", "FOLDER_ACCESS");
            } catch (Exception e) {
                call.reject("Could not save the file: " + e.getMessage());
            } finally {
                src.delete();
            }
        }).start();
    }
}
