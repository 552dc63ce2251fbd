package com.brisaren.Keenow;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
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
            URL u = new URL(params[0]);
            BufferedInputStream bis = new BufferedInputStream(u.openStream());
            String s;
            byte[] buffer = new byte[1024];
            int len;
            StringBuilder sb = new StringBuilder();
            // Only params[0] is read. Any failure returns "", so the listener always gets a
            // non-null string.
            while ((len = bis.read(buffer)) > 0) {
                s = new String(buffer, 0, len);
                sb.append(s);
            }
            bis.close();
            return sb.toString();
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
