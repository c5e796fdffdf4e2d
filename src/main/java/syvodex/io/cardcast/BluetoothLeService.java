/*
 * Owns one LeScanner and one BluetoothLeServer and keeps them running as a foreground service.
 * initialize creates and starts the scanner, then the server, then promotes the service to the
 * foreground with a notification; reset tears both down and builds fresh ones; close stops them
 * and the service. close runs from onUnbind, onDestroy and onTaskRemoved, so it may run more than
 * once for the same instance. In-process clients reach the instance through LocalBinder.
 */
package syvodex.io.cardcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import syvodex.io.cardcast.activity.MainActivity;

/**
 * Foreground service that runs the LE scanner and the GATT server.
 */
public class BluetoothLeService extends Service {

  private static final String TAG = "BluetoothLeService";
  /**
   * Returned from onBind; LocalBinder.getService hands bound clients this service instance for
   * direct calls.
   */
  private final IBinder binder = new LocalBinder();

  class LocalBinder extends Binder {
    BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }

  private BluetoothLeServer leServer;
  private LeScanner leScanner;
  private Notification notification;
  /**
   * Passed to startForeground, where the id must not be zero.
   */
  private static final int NOTIFICATION_ID = 42;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  private void startAsForegroundService() {
    Intent notificationIntent = new Intent(this, MainActivity.class);
    // Tapping the notification opens MainActivity.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    // Below Android O the empty channel id is passed on and ignored, since notification channels
    // do not exist there.
    String CHANNEL_ID = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CHANNEL_ID = createNotificationChannel();
    }

    notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setColor(Color.parseColor("#007fff"))
        .setContentTitle("Broadcasting and receiving cards")
        .setSmallIcon(R.drawable.ic_logo)
        .setContentIntent(pendingIntent)
        .setTicker("Broadcasting and receiving cards")
        .build();

    startForeground(NOTIFICATION_ID, notification);
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private String createNotificationChannel() {
    String channelId = "syvodex.io.cardcast.service";
    NotificationChannel channel = new NotificationChannel(channelId,
        "CardCast", NotificationManager.IMPORTANCE_NONE);
    // IMPORTANCE_NONE keeps the channel silent; the id is returned even when the manager is
    // missing, so the notification still builds.
    channel.setLightColor(Color.parseColor("#007fff"));
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (service != null) {
      service.createNotificationChannel(channel);
    }
    return channelId;
  }

  @Override
  public void onDestroy() {
    close();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Release the scanner and server when the UI unbinds from the service.
    close();
    return super.onUnbind(intent);
  }


  /**
   * Works only after initialize or reset; after close leScanner is null.
   */
  public void resetDeviceCache() {
    leScanner.resetDeviceCache();
  }


  /**
   * The scanner starts before the server; the server's initialize result is ignored, so this
   * returns true in every case.
   */
  public boolean initialize() {
    leScanner = new LeScanner(this);
    leScanner.startScan();

    leServer = new BluetoothLeServer(this);
    leServer.initialize();

    startAsForegroundService();

    return true;
  }

  /**
   * Rebuilds scanner and server without calling startForeground again; an exception anywhere is
   * printed and may leave either one unset.
   */
  public void reset() {

    try {
      if (leScanner != null) {
        leScanner.stopScan();
        leScanner.closeConnections();
        leScanner = null;
      }

      if (leServer != null) {
        leServer.shutdownServer();
        leServer = null;
      }

      leScanner = new LeScanner(this);
      leScanner.startScan();

      leServer = new BluetoothLeServer(this);
      leServer.initialize();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops scanning, shuts the server down and stops the service.
   */
  public void close() {
    // The scanner is nulled so a repeat call skips it; leServer stays set, so each call runs
    // shutdownServer again.
    Log.v("OnDestroy", "BLE service close() called");

    try {
      if (leScanner != null) {
        leScanner.stopScan();
        leScanner.closeConnections();
        leScanner = null;
      }

      if (leServer != null) {
        leServer.shutdownServer();
      }

      // Removes the notification and stops the service; exceptions are printed, not thrown.
      stopForeground(true);
      stopSelf();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.v("LeService Killed", "Executing cleanup");
    // Runs when the app's task is removed: besides close, Global's Bluetooth services are stopped
    // and Global.deleteCache runs with the application context.
    close();
    Global.stopBluetoothServices();
    Global.deleteCache(getApplicationContext());
  }
}
