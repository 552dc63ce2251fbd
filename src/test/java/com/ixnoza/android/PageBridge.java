package com.ixnoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.brisaren.Keenow.Common;
import com.brisaren.Keenow.KeenowPlugin;
import com.brisaren.Keenow.UpdaterServiceManager;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import standin.ApiServer;

/**
 * The page's side of Cordova's bridge, for tests: starts the API stand-in and points the app at it,
 * starts MainActivity as a fresh process would, takes the bridge secret as
 * cordova.js does (gap_init:0, the polling mode) and calls plugin actions through the WebView's
 * _cordovaNative interface, as the page's cordova.exec does.
 */
public class PageBridge implements AutoCloseable {
    /** What the page's callback gets: success or error, and the payload text. */
    public static class Result {
        public final boolean success;
        public final String value;

        Result(boolean success, String value) {
            this.success = success;
            this.value = value;
        }
    }

    public final ApiServer api;
    public final ActivityController<MainActivity> controller;
    public final WebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, Result> results = new HashMap<>();
    private int callbackCount;

    public PageBridge() throws Exception {
        KeenowVPNSDK.instance = null;
        KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();
        UpdaterServiceManager.AppLoggedIn = false;
        UpdaterServiceManager.IsClearedNotify = true;
        Common.jConfig = new JSONObject();
        api = new ApiServer(0, Paths.get("stubs/api"), Files.createTempDirectory("api"));
        KeenowVPNSDK.getInstance().setAPIDomain(api.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitServerList(controller.get());
        webView = controller.get().findViewById(100);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls a KeenowPlugin action with its arguments (a JSON array) and waits up to 30 s for its result. */
    public Result call(String action, String argsJson) throws Exception {
        Result result = call(action, argsJson, 30000);
        if (result == null) {
            throw new AssertionError("no answer to " + action);
        }
        return result;
    }

    /** The same, waiting up to millis; null when no answer came. */
    public Result call(String action, String argsJson, long millis) throws Exception {
        String id = "KeenowPlugin" + (++callbackCount);
        collect(bridge.exec(secret, "KeenowPlugin", action, id, argsJson));
        long end = System.currentTimeMillis() + millis;
        while (!results.containsKey(id)) {
            if (System.currentTimeMillis() > end) {
                return null;
            }
            idle(20);
            collect(bridge.retrieveJsMessages(secret, false));
        }
        return results.remove(id);
    }

    /** Runs the main looper's work while other threads work for about millis. */
    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the started activity's background_func has cached the server list (up to 10 s). */
    public static void awaitServerList(Context context) throws InterruptedException {
        for (int i = 0; i < 1000 && !new Common().IsFileExistInCache(context, "srv-list.json"); i++) {
            idle(10);
        }
    }

    /** The last JavaScript the app pushed to the page, without "javascript:". */
    public String lastJavascript() {
        String url = shadowOf(webView).getLastLoadedUrl();
        return url != null && url.startsWith("javascript:") ? url.substring(11) : null;
    }

    /** Reads "length message" pairs; a result message is "S01 id payload" or "F09 id payload". */
    private void collect(String messages) {
        while (messages != null && !messages.isEmpty()) {
            int space = messages.indexOf(' ');
            int length = Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, space + 1 + length);
            messages = messages.substring(space + 1 + length);
            char kind = message.charAt(0);
            if (kind == 'S' || kind == 'F') {
                String[] parts = message.split(" ", 3);
                String payload = parts.length > 2 ? parts[2] : "";
                results.put(parts[1], new Result(kind == 'S', payload.startsWith("s") ? payload.substring(1) : payload));
            }
        }
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        api.stop();
    }
}
