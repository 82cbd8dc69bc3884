package android.print;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfPrinterTest {

    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private final StringBuilder log = new StringBuilder();

    // An adapter that fails at layout or at write, logging what the job does with it.
    private PrintDocumentAdapter failing(final boolean atLayout) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                if (atLayout) callback.onLayoutFailed("no room");
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder("x").setPageCount(1).build(), true);
            }
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal cancel,
                                WriteResultCallback callback) {
                log.append("write ");
                callback.onWriteFailed("disk full");
            }
            @Override
            public void onFinish() {
                log.append("finish ");
            }
        };
    }

    private void print(PrintDocumentAdapter adapter, File out) {
        PdfPrinter.write(adapter, new PrintAttributes.Builder().build(), out, new PdfPrinter.Done() {
            @Override public void ok(int pages) { log.append("ok"); }
            @Override public void fail(String msg) { log.append("fail: ").append(msg); }
        });
    }

    @Test
    public void failuresEndTheJobAndReachFail() throws Exception {
        print(failing(true), tmp.newFile());
        assertEquals("finish fail: layout failed: no room", log.toString());

        log.setLength(0);
        print(failing(false), tmp.newFile());
        assertEquals("write finish fail: write failed: disk full", log.toString());
    }
}
