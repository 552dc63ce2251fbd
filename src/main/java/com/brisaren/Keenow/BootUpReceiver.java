/*
 * Starts the main activity after boot when the cached JSON config asks for it. A missing file, bad
 * JSON or absent key throws, and the empty catch ends the call without a launch.
 */
package com.brisaren.Keenow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnoza.android.MainActivity;

import org.json.JSONObject;

public class BootUpReceiver extends BroadcastReceiver {
    Context base_context;
    Common cm = new Common();

    @Override
    public void onReceive(Context context, Intent intent) {
        base_context = context;
        try {
            String file = cm.ReadFileInCache(base_context, Common.config_file);
            JSONObject json = new JSONObject(file);
            String startup = json.getString("startup");
            String isTv = json.getString("is_tv");
            // Both flags are compared as strings, so only "1" enables startup and only "1" marks a
            // TV.
            if (startup.equals("1") && !isTv.equals("1")) {
                Intent mainIntent = new Intent(context, MainActivity.class);

                mainIntent.putExtra("startup", true);
                // A receiver context is not an activity, so the launch needs a new task.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
        } catch (Exception e){

        }
    }
}
