package com.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brisaren.Keenow.Common;
import com.brisaren.Keenow.UpdaterServiceManager;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Common cm = new Common();

    private String startPage(Class<? extends CordovaActivity> activity) {
        ActivityController<? extends CordovaActivity> controller = Robolectric.buildActivity(activity).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((android.webkit.WebView) controller.get().findViewById(100)).getLastLoadedUrl();
        controller.pause().stop().destroy();
        return url;
    }

    @Test
    public void mainActivityPicksStartPageSeedsSettingsAndStartsUpdater() {
        assertEquals("file:///android_asset/www/index.html", startPage(MainActivity.class));
        assertEquals(cm.readFromAssets(app, "config.json") , cm.ReadFileInCache(app, "keencfg.json").trim());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdaterServiceManager.class.getName(), service.getComponent().getClassName());

        cm.WriteFileInCache(app, "{\"free\": true}", "user-info.json");
        cm.WriteFileInCache(app, "{\"startup\": \"1\"}", "keencfg.json");
        assertEquals("file:///android_asset/www/main_free.html?free account", startPage(MainActivity.class));
        assertEquals("{\"startup\": \"1\"}\n", cm.ReadFileInCache(app, "keencfg.json"));

        cm.WriteFileInCache(app, "{\"free\": false}", "user-info.json");
        assertEquals("file:///android_asset/www/main_free.html?111", startPage(MainActivity.class));
    }

    @Test
    public void tvActivityPicksTheSameStartPage() {
        assertEquals("file:///android_asset/www/index.html", startPage(TvActivity.class));
        cm.WriteFileInCache(app, "{\"free\": false}", "user-info.json");
        assertEquals("file:///android_asset/www/main_free.html?111", startPage(TvActivity.class));
    }

    @Test
    public void textViewActivityShowsTheTextExtra() {
        Intent intent = new Intent(app, TextViewActivity.class).putExtra("text", "openvpn log line");
        TextViewActivity activity = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get();
        assertEquals("openvpn log line", ((TextView) activity.findViewById(R.id.editText)).getText().toString());
    }
}
