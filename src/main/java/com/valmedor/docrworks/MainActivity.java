package com.valmedor.docrworks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate starts the bridge.
        registerPlugin(HtmlToPdfPlugin.class);
        registerPlugin(StoragePlugin.class);
        // Convert a share (ACTION_SEND) into a view (ACTION_VIEW) before the bridge
        // reads the intent.
        viewify(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        viewify(intent);
        super.onNewIntent(intent);
    }

    // Rewrite a SEND intent in place into a VIEW carrying the same stream as a PDF,
    // with read permission granted.
    private void viewify(Intent intent) {
        // Intents other than SEND pass through unchanged.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) return;
        intent.setAction(Intent.ACTION_VIEW);
        // The type is set to PDF whatever the shared stream actually contains.
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
