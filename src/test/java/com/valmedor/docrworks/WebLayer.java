package com.valmedor.docrworks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Starts MainActivity under Robolectric and calls its plugins as the web layer does. */
final class WebLayer {
    private static int next;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    WebLayer(Intent intent) {
        // FileProvider keeps each authority's roots in a static cache that outlives a test's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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

    /** Waits for the next activity that the app starts. */
    Intent started() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
        }
        throw new AssertionError("no activity started");
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    private ShadowWebView web() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
