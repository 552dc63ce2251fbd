package com.ixnoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brisaren.Keenow.Common;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import standin.ApiServer;

/**
 * Starts the app here, with Robolectric as the Android host: starts the API stand-in and points the
 * app at it, creates MainActivity (TvActivity with -Dstart.tv=true) as the launcher does, runs the
 * main looper and prints what the app did.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(0, Paths.get("stubs/api"), Paths.get("target/standin"));
        KeenowVPNSDK.getInstance().setAPIDomain(api.url());
        System.out.println("api:      " + api.url());
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends CordovaActivity> screen = Boolean.getBoolean("start.tv") ? TvActivity.class : MainActivity.class;
        ActivityController<? extends CordovaActivity> controller = Robolectric.buildActivity(screen).setup();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = controller.get().findViewById(100);
        Intent service = shadowOf(app).peekNextStartedService();
        System.out.println("started:  " + screen.getSimpleName());
        System.out.println("page:     " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("settings: keencfg.json = " + new Common().ReadFileInCache(app, Common.config_file).trim());
        System.out.println("service:  " + (service == null ? "none" : service.getComponent().getClassName()) + " started");
        controller.pause().stop().destroy();
        api.stop();
    }
}
