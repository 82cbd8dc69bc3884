package com.valmedor.docrworks;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PdfPrinter;
import android.print.PrintAttributes;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Converts HTML to a PDF using the WebView print engine, and imports a document from a
 * content:// URI into the app cache.
 */
@CapacitorPlugin(name = "HtmlToPdf")
public class HtmlToPdfPlugin extends Plugin {

    /**
     * Copy a document's bytes from a content:// URI into app cache, reading them through
     * ContentResolver.openInputStream.
     *
     * Also returns the file's display name, falling back to the URI's last path segment.
     */
    @PluginMethod
    public void importUri(final PluginCall call) {
        // A missing uri rejects at once; no worker thread is started.
        final String uri = call.getString("uri");
        if (uri == null) { call.reject("uri is required"); return; }

        // Provider queries and the copy run off the UI thread, so the call is resolved or rejected
        // from this worker thread.
        new Thread(() -> {
            try {
                Uri source = Uri.parse(uri);

                // The display name, so it can be used as the document title. Falls back to the URI's
                // last segment if the provider won't say.
                String name = null;
                // query may return null or throw. Either way name stays null and the fallback
                // below applies.
                try (Cursor c = getContext().getContentResolver().query(
                    source, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                    if (c != null && c.moveToFirst()) name = c.getString(0);
                } catch (Exception ignored) { }
                if (name == null || name.isEmpty()) {
                    String seg = source.getLastPathSegment();
                    // With no '/' in the segment, lastIndexOf gives -1 and the whole segment is
                    // kept. A null segment becomes "document.pdf".
                    name = seg == null ? "document.pdf" : seg.substring(seg.lastIndexOf('/') + 1);
                }

                // Only the file name goes back to JS, and it always ends in .pdf whatever the
                // source holds.
                File out = new File(getContext().getCacheDir(), "imp_" + System.nanoTime() + ".pdf");
                try (InputStream in = getContext().getContentResolver().openInputStream(source);
                     OutputStream os = new FileOutputStream(out)) {
                    // openInputStream can return null instead of throwing. This routes that case
                    // into the same rejection.
                    if (in == null) throw new IOException("Could not open the file");
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }

                JSObject result = new JSObject();
                result.put("file", out.getName());
                result.put("name", name);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Could not open the file: " + e.getMessage());
            }
        }).start();
    }

    /**
     * @param call html (string)            — the full HTML document to render.
     * @param call htmlFile (string)        — ALTERNATIVE: a file name in app cache holding the HTML.
     *                                        Only read when html is not given; the file is deleted
     *                                        after reading.
     * @param call widthPt, heightPt (pt)   — page size, 595x842 by default.
     * @param call marginPt (pt)            — uniform page margins, 0 by default.
     * @return    name (cache file name), pages (number)
     */
    @PluginMethod
    public void convert(final PluginCall call) {
        // The HTML document arrives either inline as a string or as the name of a file in app
        // cache. Either way we get the HTML string to render.
        String html = call.getString("html");
        String htmlFile = call.getString("htmlFile");
        if (html == null && htmlFile != null) {
            // getName() drops any directory part, so only a file directly in the cache dir is
            // read: "x/../y.html" reads "y.html".
            File src = new File(getContext().getCacheDir(), new File(htmlFile).getName());
            try {
                html = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                call.reject("Could not read the document: " + e);
                return;
            } finally {
                // Runs even when the read fails, so a rejected file cannot be retried by name.
                src.delete(); // transient — don't litter the cache
            }
        }
        // An inline html string takes priority, and then htmlFile is neither read nor deleted.
        if (html == null) { call.reject("html is required"); return; }
        final String document = html;
        final double widthPt = call.getDouble("widthPt", 595.0);
        final double heightPt = call.getDouble("heightPt", 842.0);
        final double marginPt = call.getDouble("marginPt", 0.0);
        final File out = new File(getContext().getCacheDir(), "h2p_" + System.nanoTime() + ".pdf");

        // The WebView must be created and driven on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                WebView wv = new WebView(getContext());
                WebSettings s = wv.getSettings();
                s.setJavaScriptEnabled(false);
                s.setAllowFileAccess(false);
                s.setLoadWithOverviewMode(false);
                s.setUseWideViewPort(false);

                // Lay the document out at page width, converting points to CSS pixels (96 per inch).
                int dpi = 96;
                // At 96 px per 72 pt, the default 595x842 pt page lays out at 794x1123 px after
                // rounding up.
                int wpx = (int) Math.ceil(widthPt * dpi / 72.0);
                int hpx = (int) Math.ceil(heightPt * dpi / 72.0);
                wv.measure(View.MeasureSpec.makeMeasureSpec(wpx, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(hpx, View.MeasureSpec.EXACTLY));
                wv.layout(0, 0, wpx, hpx);

                wv.setWebViewClient(new WebViewClient() {
                    private boolean started = false;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire more than once for one load. The flag makes
                        // print run only once per call.
                        if (started) return;
                        started = true;
                        // Give fonts/images a beat to paint before printing.
                        new Handler(Looper.getMainLooper()).postDelayed(
                            () -> print(view, call, out, widthPt, heightPt, marginPt), 500);
                    }
                });
                // baseUrl for relative resources.
                wv.loadDataWithBaseURL("https://localhost/", document, "text/html", "UTF-8", null);
            } catch (Exception e) {
                call.reject("Could not start the PDF engine: " + e);
            }
        });
    }

    private void print(WebView view, final PluginCall call, final File out, double widthPt, double heightPt, double marginPt) {
        // Print attributes are in thousandths of an inch.
        int marginMil = (int) Math.round(marginPt / 72.0 * 1000);
        try {
            // The default page is 8264x11694 mils. A 36 pt margin gives 500 mils on each side.
            PdfPrinter.write(
                view.createPrintDocumentAdapter("docr"),
                new PrintAttributes.Builder()
                    .setMediaSize(new PrintAttributes.MediaSize("docr", "docr",
                        (int) Math.round(widthPt / 72.0 * 1000),
                        (int) Math.round(heightPt / 72.0 * 1000)))
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                    .setMinMargins(new PrintAttributes.Margins(marginMil, marginMil, marginMil, marginMil))
                    .build(),
                out,
                new PdfPrinter.Done() {
                    @Override
                    public void ok(int pages) {
                        JSObject ret = new JSObject();
                        ret.put("name", out.getName());
                        ret.put("pages", pages);
                        // Every outcome destroys the WebView before settling the call, so each
                        // path frees it exactly once.
                        view.destroy();
                        call.resolve(ret);
                    }
                    @Override
                    public void fail(String msg) {
                        view.destroy();
                        call.reject("PDF engine failed: " + msg);
                    }
                });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously, before either callback runs.
            view.destroy();
            call.reject("PDF engine failed: " + e);
        }
    }
}
