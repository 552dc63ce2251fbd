package com.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brisaren.Keenow.Common;
import com.brisaren.Keenow.UpdaterServiceManager;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The Robolectric application for this test; every cache file written or read below lives in
     * its cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Common cm = new Common();
    private ApiServer api;

    @Before
    public void pointAppAtApiStandIn() throws Exception {
        api = new ApiServer(0, Paths.get("stubs/api"), Files.createTempDirectory("api"));
        // This must run before any activity starts, since the activity's background work fetches
        // from whatever domain the SDK singleton holds.
        KeenowVPNSDK.getInstance().setAPIDomain(api.url());
    }

    @After
    public void stopApiStandIn() {
        api.stop();
    }

    /** Starts the activity and waits for its background_func to cache the server list. */
    private String startPage(Class<? extends CordovaActivity> activity) throws Exception {
        // Without this delete, awaitServerList could return at once on a list left by an earlier
        // start in the same test instead of waiting for this start's download.
        new File(app.getCacheDir(), "srv-list.json").delete();
        ActivityController<? extends CordovaActivity> controller = Robolectric.buildActivity(activity).setup();
        // Gives up after 1000 rounds of idle(10) without failing, so a list that never arrives
        // shows up as a failed assertion later, not as a hang.
        PageBridge.awaitServerList(app);
        String url = shadowOf((android.webkit.WebView) controller.get().findViewById(100)).getLastLoadedUrl();
        // Tearing the activity down lets the next startPage in the same test build a fresh one.
        controller.pause().stop().destroy();
        return url;
    }

    @Test
    public void mainActivityPicksStartPageSeedsSettingsAndStartsUpdater() throws Exception {
        assertEquals("file:///android_asset/www/index.html", startPage(MainActivity.class));
        // The first start copies the asset config.json into keencfg.json. trim() drops the
        // trailing newline that the cache read adds.
        assertEquals(cm.readFromAssets(app, "config.json") , cm.ReadFileInCache(app, "keencfg.json").trim());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdaterServiceManager.class.getName(), service.getComponent().getClassName());
        // background_func: template and server list from the API into the cache, then the service again
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/api/openvpn-android.tpl"))), cm.ReadFileInCache(app, "ovpn-tpl.tmp"));
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/api/servers.json"))), cm.ReadFileInCache(app, "srv-list.json"));
        // filterEquals compares action, data, type, component and categories but not extras, so
        // this checks that the second start asks for the same updater service.
        assertTrue(service.filterEquals(shadowOf(app).getNextStartedService()));

        cm.WriteFileInCache(app, "{\"free\": true}", "user-info.json");
        cm.WriteFileInCache(app, "{\"startup\": \"1\"}", "keencfg.json");
        // A cached keencfg.json already exists here, and the next check shows it is kept as
        // written rather than reset from the assets.
        assertEquals("file:///android_asset/www/main_free.html?free account", startPage(MainActivity.class));
        assertEquals("{\"startup\": \"1\"}\n", cm.ReadFileInCache(app, "keencfg.json"));

        cm.WriteFileInCache(app, "{\"free\": false}", "user-info.json");
        assertEquals("file:///android_asset/www/main_free.html?111", startPage(MainActivity.class));
        cm.WriteFileInCache(app, "{\"free\": fal", "user-info.json"); // a cut-off file
        // The user info no longer parses as JSON, so the start page falls back to index.html.
        assertEquals("file:///android_asset/www/index.html", startPage(MainActivity.class));
    }

    @Test
    public void serverListKeepsACharacterSplitBetweenReads() throws Exception {
        Path data = Files.createTempDirectory("data");
        for (String file : new String[] {"accounts.json", "openvpn-android.tpl"}) {
            Files.copy(Paths.get("stubs/api", file), data.resolve(file));
        }
        String list = "[\"Curaçao\"" + ", \"São Paulo\"".repeat(80) + "]"; // "ã" at bytes 1023 and 1024
        // Files.writeString encodes as UTF-8, where ç and ã take two bytes each, so byte offsets
        // run ahead of character offsets.
        Files.writeString(data.resolve("servers.json"), list);
        api.stop();
        api = new ApiServer(0, data, Files.createTempDirectory("api"));
        KeenowVPNSDK.getInstance().setAPIDomain(api.url());
        startPage(MainActivity.class);
        // The cached copy must equal the served text exactly, plus the newline the cache read
        // appends.
        assertEquals(list + "\n", cm.ReadFileInCache(app, "srv-list.json"));
    }

    @Test
    public void tvActivityPicksTheSameStartPageAndKnowsATv() throws Exception {
        assertEquals("file:///android_asset/www/index.html", startPage(TvActivity.class));
        // Under the default qualifiers the activity does not set Common.IsTVDevice.
        assertFalse(Common.IsTVDevice);
        cm.WriteFileInCache(app, "{\"free\": false}", "user-info.json");
        assertEquals("file:///android_asset/www/main_free.html?111", startPage(TvActivity.class));
        cm.WriteFileInCache(app, "{\"free\": fal", "user-info.json");
        assertEquals("file:///android_asset/www/index.html", startPage(TvActivity.class));

        // This adds the television UI mode to the current configuration, and the next activity
        // built picks it up.
        RuntimeEnvironment.setQualifiers("+television");
        // Clearing the list means the checks below see only the services started by this one
        // start.
        shadowOf(app).clearStartedServices();
        startPage(TvActivity.class);
        assertTrue(Common.IsTVDevice);
        assertTrue(cm.IsFileExistInCache(app, "srv-list.json"));
        shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService()); // background_func starts none on a TV
    }

    @Test
    public void textViewActivityShowsTheTextExtra() {
        // The text extra is what the activity puts into its editText view.
        Intent intent = new Intent(app, TextViewActivity.class).putExtra("text", "openvpn log line");
        TextViewActivity activity = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get();
        assertEquals("openvpn log line", ((TextView) activity.findViewById(R.id.editText)).getText().toString());
    }
}
