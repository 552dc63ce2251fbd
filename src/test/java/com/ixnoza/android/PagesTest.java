/*
 * Checks the web pages shipped in the APK's assets against the native code. Both start pages must
 * load the shared scripts and start the app. Every common., global. or main_modules. name the
 * listed Java sources mention must be assigned in the shipped script. startPage writes the given
 * user info, starts MainActivity and reads back the asset behind the URL it loaded.
 */
package com.ixnoza.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.brisaren.Keenow.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the file from the app's assets through AssetManager and decodes it as UTF-8.
     */
    private String asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The page MainActivity loads for this cached user info, read from the APK's assets. */
    private String startPage(String userInfo) throws Exception {
        new Common().WriteFileInCache(app, userInfo, "user-info.json");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String url = shadowOf((WebView) controller.get().findViewById(100)).getLastLoadedUrl();
        controller.pause().stop().destroy();
        return asset(url.replaceFirst("^file:///android_asset/", "").replaceFirst("\\?.*", ""));
    }

    @Test
    public void pagesShipAndDefineWhatTheNativeCodeCalls() throws Exception {
        // The scripts and stylesheet are joined into one string, so a single search covers all of
        // them.
        String script = asset("www/app.js") + asset("www/cordova.js") + asset("www/jquery.min.js") + asset("www/app.css");
        String main = startPage("{\"free\": false}");
        for (String page : new String[] {startPage(""), main}) {
            assertTrue(page.contains("\"jquery.min.js\"") && page.contains("cordova.js") && page.contains("\"app.js\""));
            assertTrue(page.contains("start(function") && script.contains("exec('GetDeviceId', [], fn"));
        }
        // The stats classes are required only on the logged-in page.
        assertTrue(main.contains("class=\"down-stats\"") && main.contains("class=\"up-stats\""));

        // Every page function the native code names is assigned in the shipped script.
        Pattern called = Pattern.compile("(?<![\\w.])(?:common|global|main_modules)(?:\\.\\w+)+");
        for (String file : new String[] {"com/brisaren/Keenow/KeenowPlugin.java",
                "com/brisaren/Keenow/NetworkChangeReceiver.java", "com/ixnoza/android/MainActivity.java"}) {
            // The sources are read from the project tree, relative to the test's working
            // directory.
            Matcher m = called.matcher(new String(Files.readAllBytes(Paths.get("src/main/java", file)), UTF_8));
            while (m.find()) {
                // The name must be followed by "=" and then a character other than "=". So
                // "global.vpn_connect_stt = 2;" counts as an assignment, but a comparison such as
                // "global.vpn_connect_stt == 2" does not. The failure message is the unassigned
                // name.
                assertTrue(m.group(), Pattern.compile(Pattern.quote(m.group()) + "\\s*=[^=]").matcher(script).find());
            }
        }
    }
}
