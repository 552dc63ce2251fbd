/*
 * Gathers helpers shared across the app: GMT clock checks, reading and writing text in the cache
 * directory, private files and assets, and downloads. Downloads go through GetRequest, which runs
 * MyAsyncTask and hands the body to a Listener. GetTemplateOpenVpn and PullServerList wrap the
 * caller's listener so the body is first saved under a fixed cache name. Static fields hold
 * process-wide state, such as the config JSON and the NetworkChanged flag that
 * NetworkChangeReceiver sets.
 */
package com.brisaren.Keenow;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.selsano.keenowvpnsdk.rest.ApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Common {

    /**
     * The download helpers call this once with the body, or with an empty string when MyAsyncTask
     * fails.
     */
    public interface Listener {
        void completed(String res);
    }

    /**
     * These names are instance fields, so callers need a Common object, except for config_file,
     * which is static.
     */
    public final String ServerListFile = "srv-list.json";
    public final String OvpnTmp = "ovpn-tpl.tmp";
    public final String UserInfoFile = "user-info.json";
    public final String TemplateConf = "config.json";
    public final static String config_file = "keencfg.json";
    public final String TestProfile = "test.conf";
    public final String cache_wifi_file = "cache_wifi_file.txt";


    // default
    public static boolean IsWep;
    public static boolean IsTVDevice;

    // external access
    public static Context appContext;
    /**
     * Starts as an empty object and is shared by every user of the class.
     */
    public static JSONObject jConfig = new JSONObject();

    /**
     * NetworkChangeReceiver sets this to true when a broadcast outside its handled actions arrives
     * while the device is online.
     */
    public static boolean NetworkChanged;


    public static String dns1 = "203.0.113.10";
    public static String dns2 = "203.0.113.20";

    /**
     * True during hour 00 in GMT. The time is formatted with a 24-hour, two-digit hour first.
     */
    public boolean IsMidnightUtc() {

        // Locale.US keeps the digits ASCII, so the substring compares safely with "00". 00:15:30
        // GMT returns true and 23:59:59 returns false.
        DateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);

        time.setTimeZone(TimeZone.getTimeZone("gmt"));

        String currenttime = time.format(new Date());

        String hh = currenttime.substring(0, 2);

        return hh.equals("00");


    }

    public String timeZone() {
        // get local timezone
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());

        // getTime returns an instant, and the formatter below uses the default zone, so the offset
        // printed is the device's local one.
        Date currentLocalTime = cal.getTime();

        DateFormat date = new SimpleDateFormat("Z");

        // Z prints an offset such as "+0530", and the split after three and five characters turns
        // it into "+05:30".
        String localTime = date.format(currentLocalTime);

        // Formatting Timezone Result
        return localTime.substring(0, 3) + ":" + localTime.substring(3, 5);

    }

    public int GetDayOfYear() {
        // The day number, 1 to 366, is counted in GMT, so near midnight it can differ from the
        // local day.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public boolean IsFileExistInCache(Context appContext, String filename) {
        File cacheDir = appContext.getCacheDir();
        File cacheFile = new File(cacheDir.getPath() + "/" + filename);

        if (cacheFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public String ReadFileInCache(Context appContext, String filename) {
        File cacheDir = appContext.getCacheDir();
        File cacheFile = new File(cacheDir.getPath() + "/" + filename);


        // Each line gets a trailing newline, so a one-line file "abc" comes back as "abc\n". A
        // missing file gives "" after the stack trace is printed.
        StringBuilder builder = new StringBuilder();

        try {
            FileReader fileReader = new FileReader(cacheFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line + "\n");
            }
            bufferedReader.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Overwrites any existing file. Write errors are printed and are not passed to the caller.
     */
    public void WriteFileInCache(Context appContext, String content, String filename) {
        File cacheDir = appContext.getCacheDir();
        File cacheFile = new File(cacheDir.getPath() + "/" + filename);



        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(cacheFile);

            fileWriter.write(content);
            fileWriter.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void writeToFile(Context ctx, String data, String filename) {
        try {
            // Writes to the app's private files directory, not the cache, and replaces earlier
            // content.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(ctx.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public String readFromFile(Context ctx, String filename) {

        String ret = "";

        try {
            InputStream inputStream = ctx.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    // Unlike ReadFileInCache, lines are joined without newlines, so line breaks in
                    // the file are lost.
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        // Returns "" when the file is missing or cannot be read.
        return ret;
    }

    /**
     * Follows the same reading rules as readFromFile, but reads from the packaged assets.
     */
    public String readFromAssets(Context ctx, String filename) {

        String ret = "";

        try {
            InputStream inputStream = ctx.getAssets().open(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public void GetTemplateOpenVpn(final Context ctx, final Listener listener) {
        final String url = ApiClient.BASE_URL + "config/openvpn-android.tpl";

        GetRequest(url, new Listener() {
            @Override
            public void completed(String result) {
                // The body is written even when it is empty, so a failed download leaves an empty
                // cached template.
                WriteFileInCache(ctx, result, OvpnTmp);
                listener.completed(result);
            }
        });

    }

    public void PullServerList(final Context ctx, final Listener listener) {
        final String url = ApiClient.BASE_URL + "serverlist/v2/";

        GetRequest(url, new Listener() {
            @Override
            public void completed(String result) {
                // Saving before notifying lets the listener read the fresh file from the cache.
                WriteFileInCache(ctx, result, ServerListFile);
                listener.completed(result);
            }
        });
    }

    public void GetRequest(final String url, final Listener listener) {
        try {
            // Each call creates a new task because an AsyncTask instance runs only once. Its
            // onPostExecute passes the result to listener on the main thread.
            MyAsyncTask task = new MyAsyncTask(listener);
            task.execute(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String GetDeviceId(Context appContext) {
        // Returns the per-device ANDROID_ID string from secure settings.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
