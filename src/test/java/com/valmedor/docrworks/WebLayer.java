package com.valmedor.docrworks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Starts MainActivity under Robolectric and calls its plugins as the web layer does. */
final class WebLayer {
    private static int next;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    WebLayer(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    WebLayer() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Posts a call to androidBridge as the web layer does; gives its callback id. */
    String post(String plugin, String method, String options) {
        String id = "c" + (++next);
        ((MessageHandler) web().getJavascriptInterface("androidBridge")).postMessage("{type:'message',callbackId:'"
            + id + "',pluginId:'" + plugin + "',methodName:'" + method + "',options:" + options + "}");
        return id;
    }

    /** Waits for the window.Capacitor.fromNative(...) answer to a posted call. */
    JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String js = web().getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("no answer to " + id);
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    private ShadowWebView web() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
