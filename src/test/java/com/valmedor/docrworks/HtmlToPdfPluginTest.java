package com.valmedor.docrworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.core.content.FileProvider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HtmlToPdfPluginTest {

    private final WebLayer app = new WebLayer();
    private final File cache = app.activity.getCacheDir();

    @Test
    public void importUriCopiesADocumentIn() throws Exception {
        File shared = new File(cache, "Report 2026.pdf");
        Files.write(shared.toPath(), "%PDF-1.4 shared".getBytes());
        Uri uri = FileProvider.getUriForFile(app.activity, "com.valmedor.docrworks.fileprovider", shared);

        JSONObject data = app.call("HtmlToPdf", "importUri", "{uri:'" + uri + "'}").getJSONObject("data");
        assertEquals("Report 2026.pdf", data.getString("name"));
        assertTrue(data.getString("file").matches("imp_\\d+\\.pdf"));
        assertArrayEquals(Files.readAllBytes(shared.toPath()),
            Files.readAllBytes(new File(cache, data.getString("file")).toPath()));
    }

    @Test
    public void importUriNamesByTheLastSegmentAndRejectsWhatCannotOpen() throws Exception {
        File plain = new File(cache, "plain.pdf");
        Files.write(plain.toPath(), new byte[]{ 1, 2, 3 });
        JSONObject named = app.call("HtmlToPdf", "importUri", "{uri:'" + Uri.fromFile(plain) + "'}");
        assertEquals("plain.pdf", named.getJSONObject("data").getString("name"));

        JSONObject missing = app.call("HtmlToPdf", "importUri", "{uri:'file:///nowhere/x.pdf'}");
        assertTrue(message(missing).startsWith("Could not open the file: "));
    }

    @Test
    public void convertTurnsHtmlIntoAPdf() throws Exception {
        StringBuilder html = new StringBuilder("<html><head><title>T</title></head><body>");
        for (int i = 0; i < 120; i++) html.append("<p>Paragraph ").append(i).append(" of the report.</p>");
        JSONObject data = app.call("HtmlToPdf", "convert",
            JSONObject.quote(html + "</body></html>").replaceFirst("^", "{html:") + "}").getJSONObject("data");

        assertTrue(data.getString("name").matches("h2p_\\d+\\.pdf"));
        assertTrue(data.getInt("pages") > 1);
        assertPdf(new File(cache, data.getString("name")), data.getInt("pages"), 595, 842);
    }

    @Test
    public void convertReadsAndRemovesAnHtmlFile() throws Exception {
        File src = new File(cache, "doc.html");
        Files.write(src.toPath(), "<p>Hello</p>".getBytes());
        JSONObject data = app.call("HtmlToPdf", "convert",
            "{htmlFile:'doc.html',widthPt:300,heightPt:400,marginPt:36}").getJSONObject("data");

        assertEquals(1, data.getInt("pages"));
        assertPdf(new File(cache, data.getString("name")), 1, 300, 400);
        assertFalse(src.exists());
    }

    @Test
    public void convertArgumentRules() throws Exception {
        assertEquals("html is required", message(app.call("HtmlToPdf", "convert", "{}")));
        assertTrue(message(app.call("HtmlToPdf", "convert", "{htmlFile:'gone.html'}"))
            .startsWith("Could not read the document: "));

        File kept = new File(cache, "kept.html");
        Files.write(kept.toPath(), "<p>file</p>".getBytes());
        JSONObject inline = app.call("HtmlToPdf", "convert", "{html:'<p>inline</p>',htmlFile:'kept.html'}");
        assertTrue(inline.getBoolean("success"));
        assertTrue(kept.exists());
    }

    static String message(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private static void assertPdf(File file, int pages, float widthPt, float heightPt) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(pages, pdf.getNumberOfPages());
            PDRectangle box = pdf.getPage(0).getMediaBox();
            assertEquals(widthPt, box.getWidth(), 0.5);
            assertEquals(heightPt, box.getHeight(), 0.5);
        }
    }
}
