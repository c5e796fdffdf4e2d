/*
 * Hosts the three card-list tabs in a view pager and keeps them current from two sources: local
 * broadcasts carrying card updates or download progress, and result codes from the card screens it
 * launches. The pager adapter owns the tab fragments, and each receiver or result handler asks it
 * for the Nearby, Saved or My Cards fragment to update. Receivers are registered in onCreate and
 * removed in onDestroy. onCreate also requests Bluetooth permissions when they are missing.
 */
package syvodex.io.cardcast.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import syvodex.io.cardcast.Card;
import syvodex.io.cardcast.CardListFragmentPagerAdapter;
import syvodex.io.cardcast.CardStore;
import syvodex.io.cardcast.Global;
import syvodex.io.cardcast.R;

import java.util.ArrayList;

public class MainActivity extends CardCastActivity {

    /**
     * Request codes for the card screens; onActivityResult routes on them, and the two My Cards
     * codes share one handler.
     */
    public static final int NEARBY_CARD_REQUEST = 200;
    public static final int SAVED_CARD_REQUEST = 201;
    public static final int EDITABLE_CARD_REQUEST = 202;
    public static final int EDIT_CARD_REQUEST = 203;

    // Result codes of child activities -- mainly to reflect saves and deletes in their respective cards and tabs
    public static final int RESULT_SAVE = 301;
    /**
     * These custom codes lie clear of the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so a
     * plain back press (canceled) falls to each handler's default and changes nothing.
     */
    public static final int RESULT_DELETE = 302;
    public static final int RESULT_GO_TO_MY_CARDS = 303;
    /**
     * EditableCardActivity returns this, with the card id, when broadcasting was toggled before
     * leaving; the My Cards tab then reloads.
     */
    public static final int RESULT_TOGGLE_BROADCAST = 304;

    /**
     * Request code for determining which permission has been requested
     */
    private final static int REQUEST_CODE = 101;

    /**
     * Static, so these belong to the process rather than one activity instance and survive its
     * recreation.
     */
    public static String clientConnection = "";
    public static ArrayList<String> serverConnections = new ArrayList<>();

    CardListFragmentPagerAdapter adapter;
    ViewPager viewPager;

    /**
     * A missing progress extra reads as 0; the fragment update is posted to the main thread.
     */
    BroadcastReceiver cardProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cardId = intent.getStringExtra("cardId");
            int progress = intent.getIntExtra("downloadProgress", 0);
            runOnUiThread(() ->
                adapter.getNearbyCardListFragment().updateWithProgress(cardId, progress)
            );
        }
    };

    BroadcastReceiver cardEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String cardId = intent.getStringExtra("cardId");
            String cardStoreName = intent.getStringExtra("cardStoreName");

            Log.v("MainActivity", "updating card");
            // The card is re-read from the named store, so the broadcast carries only its id and
            // store name; if the store has no such card, the event is dropped.
            Card card = CardStore.get(cardId, cardStoreName, getApplicationContext());

            if (card != null) {
                Log.v("CardUpdate", card.toString());
                runOnUiThread(() -> {
                    adapter.getNearbyCardListFragment().update(card);
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setElevation(0.0f);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0f);
        }

        // View Pager
        viewPager = findViewById(R.id.main_activity_view_pager);
        // With three pages, a limit of 2 keeps every page alive from any position, so the Nearby
        // fragment stays attached for receiver updates while another tab is shown.
        viewPager.setOffscreenPageLimit(2); // load all tabs (there is only 3 tabs)

        viewPager.setElevation(0f);

        FragmentManager fragmentManager = getSupportFragmentManager();
        adapter = new CardListFragmentPagerAdapter(fragmentManager, this);
        viewPager.setAdapter(adapter);

        // Log the current fragments
        Log.v("frags", getSupportFragmentManager().getFragments().toString());

        TabLayout tabLayout = findViewById(R.id.main_activity_tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Registered after the adapter is created, since both receivers dereference adapter when
        // an event arrives.
        setupLocalBroadcastReceiver();

        // A returning user skips the splash's request, so it is made here.
        if (!Global.hasBluetoothPermissions(this)) {
            Global.requestBluetoothPermissions(this, REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {

        // LocalBroadcastManager is a per-process singleton, so this is the same instance the
        // receivers were registered on through the application context.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(cardEventReceiver);
        localBroadcastManager.unregisterReceiver(cardProgressReceiver);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE:
                // Services start once the dialog returns; grantResults is not checked here and
                // only goes on to super.
                Global.startBluetoothServices(getApplicationContext());
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Helper to convert dp to px
     * @param activity current activity
     * @param dp number of dp to convert
     * @return the pixels as an integer
     */
    public static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 1.5 gives 15.0 + 0.5
        // = 15.5, cast to 15; at density 2.75, 27.5 + 0.5 = 28.0 gives 28.
        return (int) (dp * density + 0.5);
    }

    /**
     * Setup the local broadcast receiver
     */
    private void setupLocalBroadcastReceiver() {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter("cardUpdateEvent");
        localBroadcastManager.registerReceiver(cardEventReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter("cardProgressEvent");
        localBroadcastManager.registerReceiver(cardProgressReceiver, intentFilter2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case NEARBY_CARD_REQUEST:
                handleNearbyCardsResult(resultCode);
                break;

            case SAVED_CARD_REQUEST:
                handleSavedCardsResult(resultCode);
                break;

            case EDITABLE_CARD_REQUEST:
            case EDIT_CARD_REQUEST:
                handleMyCardsResult(resultCode);
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the result from tapping a Nearby Card
     * @param resultCode of field RESULT_SAVE (301), RESULT_DELETE (302) or RESULT_GO_TO_MY_CARDS (303)
     */
    private void handleNearbyCardsResult(int resultCode) {

        switch (resultCode) {

            case RESULT_SAVE:
                // Saving a nearby card adds it to Saved, so that tab reloads; a delete removes it
                // from Nearby, so that tab reloads instead.
                adapter.getSavedCardListFragment().refreshCards(this);
                break;

            case RESULT_DELETE:
                adapter.getNearbyCardListFragment().refreshCards(this);
                break;

            case RESULT_GO_TO_MY_CARDS:
                // Index 2 is the third and last pager page.
                viewPager.setCurrentItem(2);
                break;

            default:
                break;
        }
    }

    /**
     * A delete reloads the Saved tab and a go-to request switches to page 2; RESULT_SAVE has no
     * case here.
     */
    private void handleSavedCardsResult(int resultCode) {

        switch (resultCode) {

            case RESULT_DELETE:
                adapter.getSavedCardListFragment().refreshCards(this);
                break;

            case RESULT_GO_TO_MY_CARDS:
                viewPager.setCurrentItem(2);
                break;

            default:
                break;
        }
    }

    /**
     * Save, delete and broadcast toggle all reload the My Cards tab from storage.
     */
    private void handleMyCardsResult(int resultCode) {

        switch (resultCode) {

            case RESULT_SAVE:
            case RESULT_DELETE:
            case RESULT_TOGGLE_BROADCAST:
                adapter.getMyCardListFragment().refreshCards(this);
                break;

            default:
                break;
        }

    }
}
