/*
 * Fakes the system WebView for Robolectric tests; onWrite reads the attributes and pages that
 * onLayout stores, so onLayout must run first.
 */
package com.valmedor.docrworks;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's system WebView, a renderer that Robolectric lacks: the installed WebView
 * package that Capacitor's Bridge checks at start; a loadDataWithBaseURL that finishes its load with
 * the client's page callbacks; and a print adapter that lays the loaded page's text out on pages of
 * the requested media size less the margins and writes them as a PDF (Apache PDFBox).
 */
@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
    private static final float SIZE = 12, LEADING = 14.4f;
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        // The package and version are fixed here, while the real call reports whichever WebView
        // package is installed.
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Fires the page-load callbacks synchronously, before the data is even recorded, whereas a
        // real WebView finishes loading asynchronously.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
        final String text = pageText(getLastLoadDataWithBaseURL().data);
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;
            private List<List<String>> pages;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                try {
                    pages = paginate(text, points(attributes.getMediaSize().getWidthMils()) - 2 * margin(),
                        points(attributes.getMediaSize().getHeightMils()) - 2 * margin());
                } catch (IOException e) {
                    callback.onLayoutFailed(e.getMessage());
                    return;
                }
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages.size()).build(), true);
            }

            @Override
            public void onWrite(PageRange[] ranges, ParcelFileDescriptor fd, CancellationSignal cancel,
                                WriteResultCallback callback) {
                // Every laid-out page is written and the requested ranges and cancel signal are
                // ignored, unlike the system adapter, which prints only the requested pages of the
                // rendered page.
                float w = points(attributes.getMediaSize().getWidthMils());
                float h = points(attributes.getMediaSize().getHeightMils());
                try (PDDocument pdf = new PDDocument()) {
                    for (List<String> lines : pages) {
                        PDPage page = new PDPage(new PDRectangle(w, h));
                        pdf.addPage(page);
                        try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                            cs.beginText();
                            cs.setFont(FONT, SIZE);
                            cs.setLeading(LEADING);
                            cs.newLineAtOffset(margin(), h - margin() - SIZE);
                            for (String line : lines) {
                                cs.showText(line);
                                cs.newLine();
                            }
                            cs.endText();
                        }
                    }
                    FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
                    pdf.save(out);
                    out.flush();
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                    return;
                }
                callback.onWriteFinished(new PageRange[]{ new PageRange(0, pages.size() - 1) });
            }

            private float margin() {
                // The left minimum margin is used for all four sides.
                return points(attributes.getMinMargins().getLeftMils());
            }
        };
    }

    private static float points(int mils) {
        return mils * 72 / 1000f;
    }

    // The text a browser would show: no head, scripts or styles; block ends break lines.
    private static String pageText(String html) {
        return html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "")
            .replaceAll("(?i)<(br|/p|/div|/h[1-6]|/li|/tr)\\b[^>]*>", "\n")
            .replaceAll("<[^>]*>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&")
            .replaceAll("[^\\n\\x20-\\x7e\\xa0-\\xff]", "?");
    }

    // Wraps each paragraph's words to the width, then cuts the lines into pages of the height.
    private static List<List<String>> paginate(String text, float width, float height) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String line = "";
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && FONT.getStringWidth(longer) / 1000 * SIZE > width) {
                    lines.add(line);
                    longer = word;
                }
                line = longer;
            }
            if (!line.isEmpty()) lines.add(line);
        }
        int perPage = Math.max(1, (int) (height / LEADING));
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size() || pages.isEmpty(); i += perPage) {
            pages.add(lines.subList(Math.min(i, lines.size()), Math.min(i + perPage, lines.size())));
        }
        return pages;
    }
}
