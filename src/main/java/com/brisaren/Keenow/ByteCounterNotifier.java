/*
 * Formats transfer counters as byte and bit rates, broadcasts them to receivers that hold the
 * network-state permission, and can also show them in a status notification. The TV check runs
 * once in the constructor, and on TV devices both showing and removing the notification do
 * nothing. The notification channel is created on the first alert. Each alert and cancel runs on a
 * short-lived daemon thread with the same id, so a new alert replaces the one before it.
 */
package com.brisaren.Keenow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixnoza.android.MainActivity;
import com.ixnoza.android.R;

import java.util.Locale;

public class ByteCounterNotifier {

    /**
     * The same id registers the channel and tags each notification on API 26 and later.
     */
    private static final String CHANNEL_ID = "com.keenow.android.bytecounter";

    private Context mContext;
    /**
     * Set after the first createNotificationChannel call, even below API 26 where nothing is
     * registered, so AlertTop creates the channel at most once per instance.
     */
    private boolean channelCreated = false;
    private boolean isTV = false;



    public ByteCounterNotifier(Context context){
        this.mContext = context;
        isTV = checkIsTelevision(context);

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "com.brightgate.android";
            String description = "Brightgate VPN";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        channelCreated = true;
    }

    private boolean checkIsTelevision(Context context) {

        Configuration configuration = context.getResources().getConfiguration();

        // Keeps only the type bits of uiMode, so the night-mode bits do not affect the comparison.
        int screenLayout = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;

        if (Configuration.UI_MODE_TYPE_TELEVISION == screenLayout) {
            return true;
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With si false, 1500 gives exp = (int)(log 1500 / log 1024) = 1, prefix K and "1.5 KB". With
     * si true the same 1500 becomes 12000 bits, exp 1 over unit 1000, and "12.0 kbit". Values
     * below one unit are printed whole, such as "512 B". The default locale may print a comma as
     * the decimal separator.
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        // si = true for bit, false for byte

        if(si)
            bytes = bytes * 8;

        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + (si?" bit":" B");
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";

        if(si){
            return String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(unit, exp), pre);
        }
        else{
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
    }

    public void AlertTop(String msg) {

        if(isTV)
            return;

        if (! channelCreated)
            createNotificationChannel();

        // Copies the text into a final local so the anonymous thread can capture it.
        final CharSequence strMsg = msg.subSequence(0, msg.length());

        Thread notifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(mContext);
                    // setOnlyAlertOnce lets repeated counter updates replace the notification
                    // without alerting again.
                    mBuilder.setSmallIcon(R.mipmap.icon)
                            .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                                    R.mipmap.icon))
                            .setContentTitle("Brightgate Unblocker")
                            .setContentIntent(pendingIntent)
                            .setContentText(strMsg)
                            .setOnlyAlertOnce(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

                    // No channel exists below API 26, so the id is attached only on newer
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        mBuilder.setChannelId(CHANNEL_ID);

                    NotificationManager mNotifyMgr =
                            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The fixed mId makes each call update one notification, and removeAlert
                    // cancels it by the same id.
                    mNotifyMgr.notify(mId, mBuilder.build());

                } catch (Exception ex) {
                }
            }
        });

        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    public void removeAlert() {

        if(isTV)
            return;

        Thread cancelThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationManager mNotifyMgr =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.cancel(mId);
            }
        });

        cancelThread.setDaemon(true);
        cancelThread.start();
    }

    /**
     * Shared by AlertTop and removeAlert, and different from the id NetworkChangeReceiver posts
     * with, so both notifications can be shown at once.
     */
    int mId = 1001;

    /**
     * down and up take the byte path. downbit and upbit take the bit path, which multiplies them
     * by 8 before scaling.
     */
    public void sendByteCounters(long down, long up, long downbit, long upbit, boolean popup) {

        Intent intent = new Intent();
        intent.setAction(UpdaterServiceManager.UpdateCounters);

        // The bit rate comes first: down and downbit of 1500 give "12.0 kbit/s <br/> 1.5 KB".
        String down_text = String.format("%2$s/s <br/> %1$s", humanReadableByteCount(down, false), humanReadableByteCount(downbit, true));
        String up_text = String.format("%2$s/s <br/> %1$s", humanReadableByteCount(up, false), humanReadableByteCount(upbit, true));

        intent.putExtra("down", down_text);
        intent.putExtra("up", up_text);

        // Only receivers that hold ACCESS_NETWORK_STATE get this broadcast.
        mContext.sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");

        if(popup) {
            // Removing "<br/> " puts each pair on one line, so the example above reads "12.0
            // kbit/s 1.5 KB" after the down arrow.
            String msg =  "\u2193 " + down_text.replace("<br/> ", "") + " - " + "\u2191 " + up_text.replace("<br/> ", "");
            AlertTop(msg);
        }
    }
}
