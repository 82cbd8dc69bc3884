package com.valmedor.docrworks;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's system WebView, which Robolectric lacks: the installed WebView package
 * that Capacitor's Bridge checks at start.
 */
@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }
}
