/*
 * Sends the boot-completed broadcast under different settings files and checks which activity, if
 * any, the app starts. A start needs "startup" "1" and "is_tv" "0" in keencfg.json, and the
 * MainActivity it starts then moves its own task to the background.
 */
package com.brisaren.Keenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixnoza.android.MainActivity;
import com.ixnoza.android.PageBridge;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Common cm = new Common();

    /** Writes keencfg.json (none when null), boots, and returns the activity the app started, if any. */
    private Intent boot(String keencfg) {
        if (keencfg != null) {
            cm.WriteFileInCache(app, keencfg, Common.config_file);
        }
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receiver
        // before the queue of started activities is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensMainActivityInANewTaskThatMovesBack() throws Exception {
        Intent start = boot("{\"startup\": \"1\", \"is_tv\": \"0\"}");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // A receiver has no activity task of its own, so Android needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(start.getBooleanExtra("startup", false));

        ApiServer api = new ApiServer(0, Paths.get("stubs/api"), Files.createTempDirectory("api"));
        KeenowVPNSDK.getInstance().setAPIDomain(api.url());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        // Built from the boot intent with its "startup" extra, the activity sends its task to the
        // back.
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        PageBridge.awaitServerList(app); // background_func's fetches end before the stand-in stops
        controller.pause().stop().destroy();
        api.stop();
    }

    @Test
    public void bootStartsNothingUnlessStartupIsOnAndNotATv() {
        // In turn: no settings file, truncated JSON, is_tv absent, is_tv "1" and startup "0"; each
        // must start nothing.
        assertNull(boot(null));
        assertNull(boot("{\"startup\": \"1\", "));
        assertNull(boot("{\"startup\": \"1\"}"));
        assertNull(boot("{\"startup\": \"1\", \"is_tv\": \"1\"}"));
        assertNull(boot("{\"startup\": \"0\", \"is_tv\": \"0\"}"));
    }
}
