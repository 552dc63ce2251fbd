package com.brisaren.Keenow;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

/**
 * Downloads one URL off the main thread and passes the body to the listener on the main thread.
 */
public class MyAsyncTask extends AsyncTask<String, Void, String> {

    Common.Listener listener;

    MyAsyncTask(Common.Listener inListener) {
        listener = inListener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        try {
            URL url = new URL(params[0]);
            BufferedInputStream bis = new BufferedInputStream(url.openStream());
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Only params[0] is read. Any failure returns "", so the listener always gets a
            // non-null string. The body is decoded once, so no character is split between reads.
            while ((len = bis.read(buffer)) > 0) {
                body.write(buffer, 0, len);
            }
            bis.close();
            return body.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        listener.completed(result);
    }
}
