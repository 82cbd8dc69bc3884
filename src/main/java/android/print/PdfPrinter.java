package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Takes a PrintDocumentAdapter through one print job, as the system's print spooler does, and
 * writes every page into a PDF file. It lives in android.print because the result callbacks'
 * constructors are hidden outside it.
 */
public final class PdfPrinter {

    public interface Done {
        void ok(int pages);
        void fail(String msg);
    }

    private PdfPrinter() {}

    public static void write(final PrintDocumentAdapter adapter, PrintAttributes attributes,
                             final File out, final Done done) {
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(final PrintDocumentInfo info, boolean changed) {
                    final ParcelFileDescriptor fd;
                    try {
                        fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                    } catch (IOException e) {
                        finish(adapter, null, done, "Could not open " + out.getName() + ": " + e.getMessage());
                        return;
                    }
                    adapter.onWrite(new PageRange[]{ PageRange.ALL_PAGES }, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                int count = 0;
                                for (PageRange r : pages) {
                                    count += r.equals(PageRange.ALL_PAGES)
                                        ? info.getPageCount() : r.getEnd() - r.getStart() + 1;
                                }
                                if (finish(adapter, fd, done, null)) done.ok(count);
                            }
                            @Override
                            public void onWriteFailed(CharSequence error) {
                                finish(adapter, fd, done, "write failed: " + error);
                            }
                            @Override
                            public void onWriteCancelled() {
                                finish(adapter, fd, done, "write cancelled");
                            }
                        });
                }
                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish(adapter, null, done, "layout failed: " + error);
                }
                @Override
                public void onLayoutCancelled() {
                    finish(adapter, null, done, "layout cancelled");
                }
            }, new Bundle());
    }

    // Closes the descriptor and ends the job; a failure (given, or met while closing) goes to
    // done.fail. True when the job ended well.
    private static boolean finish(PrintDocumentAdapter adapter, ParcelFileDescriptor fd, Done done, String error) {
        try {
            if (fd != null) fd.close();
        } catch (IOException e) {
            if (error == null) error = "Could not close the PDF: " + e.getMessage();
        }
        adapter.onFinish();
        if (error != null) done.fail(error);
        return error == null;
    }
}
