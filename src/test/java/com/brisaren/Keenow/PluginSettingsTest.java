/*
 * Checks the settings calls against keencfg.json in the app cache. LoadSetting hands back the
 * file, SaveSetting merges the page's object into it with every value stored as a string, and
 * UpdateSetting sets one key. Malformed input, whether from the page or in the file, leaves the
 * file as it was.
 */
package com.brisaren.Keenow;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixnoza.android.PageBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the page's settings and user info calls. */
@RunWith(RobolectricTestRunner.class)
public class PluginSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Common cm = new Common();

    private JSONObject settings() throws Exception {
        return new JSONObject(cm.ReadFileInCache(app, "keencfg.json"));
    }

    @Test
    public void loadSaveUpdateSettingsAndGetUserInfo() throws Exception {
        try (PageBridge page = new PageBridge()) {
            assertEquals(cm.ReadFileInCache(app, "keencfg.json"), page.call("LoadSetting", "[]").value);

            // Numbers and booleans are stored as strings, "1" and "true", and keys the page leaves
            // out, such as port_type with its seeded "udp", are kept.
            assertEquals("{}", page.call("SaveSetting", "[{\"startup\": 1, \"obfuscate\": \"1\", \"new_key\": true}]").value);
            JSONObject saved = settings();
            assertEquals("1", saved.get("startup"));
            assertEquals("1", saved.get("obfuscate"));
            assertEquals("true", saved.get("new_key"));
            assertEquals("udp", saved.get("port_type"));

            assertEquals("{}", page.call("UpdateSetting", "[{\"key\": \"port_type\", \"value\": \"tcp\"}]").value);
            assertEquals("tcp", settings().get("port_type"));
            assertEquals("1", settings().get("startup"));

            // With no user-info file the value is empty; once the file is written, it comes back
            // with a trailing newline added by the cached read.
            assertEquals("", page.call("GetUserInfo", "[]").value);
            cm.WriteFileInCache(app, "{\"email\": \"user@localhost\", \"free\": false}", "user-info.json");
            assertEquals("{\"email\": \"user@localhost\", \"free\": false}\n", page.call("GetUserInfo", "[]").value);
        }
    }

    @Test
    public void badJsonLeavesSettingsUnchanged() throws Exception {
        try (PageBridge page = new PageBridge()) {
            String before = cm.ReadFileInCache(app, "keencfg.json");
            // The argument is a JSON string holding truncated JSON, not an object; the call still
            // answers "{}" but writes nothing, and an UpdateSetting without "value" is likewise
            // dropped.
            assertEquals("{}", page.call("SaveSetting", "[\"{\\\"startup\\\": \"]").value);
            assertEquals(before, cm.ReadFileInCache(app, "keencfg.json"));
            assertEquals("{}", page.call("UpdateSetting", "[{\"key\": \"startup\"}]").value);
            assertEquals(before, cm.ReadFileInCache(app, "keencfg.json"));

            cm.WriteFileInCache(app, "not json", "keencfg.json");
            page.call("SaveSetting", "[{\"startup\": \"1\"}]");
            assertEquals("not json\n", cm.ReadFileInCache(app, "keencfg.json"));
        }
    }
}
