/*
 * Static helpers shared across the app. They send local broadcasts for card updates and download
 * progress, and keep the tutorial flag and the broadcasting card id in one private
 * SharedPreferences file. They derive the broadcasting card's file bytes and MD5 from the card
 * held under "myCards", darken colours, check and request Bluetooth permissions, and clear app
 * data. They also hold the one process-wide BluetoothLeService reference: startBluetoothServices
 * starts and binds the service and fills it in on connection, and the stop, reset and device-cache
 * methods do nothing until that has happened.
 */
package syvodex.io.cardcast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import syvodex.io.cardcast.util.CardCastFileConverter;
import syvodex.io.cardcast.util.MD5;

import java.io.File;

public class Global {

  public static final String CARD_STYLE_EDITABLE = "cardStyleEditable";
  public static final String PRIMARY_COLOR = "primaryColor";

  public static final String CARD_STORE_NAME = "cardStoreName";
  private static final String BROADCASTING_CARD_ID = "broadcastingCardId";
  private static final String HAS_DONE_TUTORIAL = "doneTutorial";

  public static final String TUTORIAL_CARD_ID = "tutorial";

  public static final String CARD_PROGRESS_EVENT = "cardProgressEvent";
  public static final String DOWNLOAD_PROGRESS = "downloadProgress";
  public static final String CARD_UPDATE_EVENT = "cardUpdateEvent";

  public static final String CARD_ID = "cardId";
  public static final String VIEW_SAVED_CARD = "viewSavedCard";

  private static final String SHARED_PREFERENCES_KEY = "cardCastSharedPreferences";

  /**
   * Set only in onServiceConnected and cleared by onServiceDisconnected or stopBluetoothServices.
   * Every service-facing method here checks it for null first, so those calls are no-ops until the
   * bind completes.
   */
  private static BluetoothLeService mBluetoothLeService;

  /**
   * Uses LocalBroadcastManager, so only receivers in this process registered for CARD_UPDATE_EVENT
   * get the card id and store name.
   */
  static void broadcastCardUpdate(String cardId, String cardStoreName,
      Context context) {
    Intent intent = new Intent(CARD_UPDATE_EVENT);
    intent.putExtra(CARD_ID, cardId);
    intent.putExtra(CARD_STORE_NAME, cardStoreName);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void broadcastCardProgress(String cardId, int cardProgress,
      Context context) {
    Intent intent = new Intent(CARD_PROGRESS_EVENT);
    intent.putExtra(CARD_ID, cardId);
    intent.putExtra(DOWNLOAD_PROGRESS, cardProgress);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Returns false when the flag has never been written.
   */
  public static boolean hasDoneTutorial(Context context) {
    SharedPreferences sharedPreferences = context
        .getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

    return sharedPreferences.getBoolean(HAS_DONE_TUTORIAL, false);
  }

  public static void setDoneTutorial(Context context, boolean hasDone) {
    SharedPreferences sharedPreferences = context
        .getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(HAS_DONE_TUTORIAL, hasDone);
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // read right after sees the new value.
    editor.apply();
  }

  public static String getBroadcastingCardId(Context context) {
    SharedPreferences sharedPreferences = context
        .getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    // Returns an empty string when no card has been chosen yet; callers get that value, not null.
    return sharedPreferences.getString(BROADCASTING_CARD_ID, "");
  }

  public static void setBroadcastingCardId(Context context, String cardId) {
    SharedPreferences sharedPreferences = context
        .getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(BROADCASTING_CARD_ID, cardId);
    editor.apply();
  }

  /**
   * The MD5 is taken over the serialized CardCast file bytes, not the card object, so any change
   * that alters the file changes the identity. Null means no card was found for the stored id.
   */
  static CardIdentity getBroadcastingCardIdentity(Context context) {
    Card card = getBroadcastingCard(context);
    if (card == null) {
      return null;
    }
    String md5 = MD5.calculateMD5(CardCastFileConverter.toCardCastFile(card));
    return new CardIdentity(card, md5);
  }

  static byte[] getBroadcastingCardFile(Context context) {
    Card card = getBroadcastingCard(context);
    if (card == null) {
      return null;
    }
    // Serializes again on every call; nothing is cached between this and
    // getBroadcastingCardIdentity.
    return CardCastFileConverter.toCardCastFile(card);
  }

  static Card getBroadcastingCard(Context context) {
    // Broadcast cards are always looked up in the "myCards" store, using whatever id is saved,
    // including the empty default.
    return CardStore.get(getBroadcastingCardId(context), "myCards", context);
  }

  /**
   * Scales only the HSV value channel, keeping hue and saturation: with percentage 0.2 a value of
   * 0.5 becomes 0.5 × 0.8 = 0.4.
   */
  public static int darkerColor(int color, float percentage) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[2] = hsv[2] * (1.0f - percentage);
    return Color.HSVToColor(hsv);
  }

  public static boolean hasBluetoothPermissions(Context context) {
    // Only coarse location is checked, although requestBluetoothPermissions asks for three
    // permissions; BLE scanning needs location on the Android versions this targets.
    return PackageManager.PERMISSION_GRANTED == ContextCompat
        .checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  public static void requestBluetoothPermissions(Activity activity, int requestCode) {
    ActivityCompat.requestPermissions(activity, new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.BLUETOOTH},
        requestCode);
  }

  /**
   * The guard sees the reference only after onServiceConnected has run, because binding is
   * asynchronous.
   */
  public static void startBluetoothServices(final Context context) {
    // Don't start a new service, if it exists
    if (mBluetoothLeService != null) {
      return;
    }

    // Start the Bluetooth service
    Intent intent = new Intent(context, BluetoothLeService.class);
    // Starting the service as well as binding it keeps it running on its own terms, not only while
    // this connection is bound.
    context.startService(intent);

    ServiceConnection mServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Cast the binder as our local binder
        mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
        Log.v("SERVICE CONNECTED", "SERVICE CONNECTED");
        // Initialize the Bluetooth connections
        if (!mBluetoothLeService.initialize()) {
          Log.e("Service", "Unable to initialize Bluetooth");
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        Log.v("SERVICE DISCONNECTED", "SERVICE DISCONNECTED");
        // Clearing the reference lets a later startBluetoothServices call start and bind again.
        mBluetoothLeService = null;
      }
    };

    // Create the service connection through the context, with Auto Create, so the binder can be
    // recreated if necessary.
    context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
  }

  public static void stopBluetoothServices() {
    if (mBluetoothLeService == null) {
      return;
    }

    // The service is closed and forgotten, but it is not unbound or stopped here.
    mBluetoothLeService.close();
    mBluetoothLeService = null;
  }

  public static void resetLeService() {
    if (mBluetoothLeService == null) {
      return;
    }

    mBluetoothLeService.reset();
  }

  public static void deleteCache(Context context) {
    try {
      // The cache directory's parent is the app's private data directory, so this walks every
      // top-level entry the app owns there.
      File dir = new File(context.getCacheDir().getParent());
      if (dir.exists()) {
        String[] children = dir.list();
        for (String s : children) {
          // Native libraries, databases and shared preferences are kept, so the tutorial flag and
          // broadcasting card id survive. Names are matched by substring except "lib", which must
          // match exactly.
          if (!s.equals("lib") && !s.contains("databases") && !s.contains("shared_prefs")) {
            File f = new File(dir, s);
            deleteDir(f);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Recurses depth-first and deletes only files; directories are descended into but not removed.
   * It stops at the first file that fails to delete and returns false, and returns false for null
   * or missing paths.
   */
  private static boolean deleteDir(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
      return true;
    } else if (dir != null && dir.isFile()) {
      return dir.delete();
    } else {
      return false;
    }
  }

  public static void resetDeviceCache() {
    if (mBluetoothLeService != null) {
      // Clears the scanner's seen-device maps held by the service, if the service is bound.
      mBluetoothLeService.resetDeviceCache();
    }
  }
}
