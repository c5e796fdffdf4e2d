package syvodex.io.cardcast.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import syvodex.io.cardcast.Card;
import syvodex.io.cardcast.CardStore;
import syvodex.io.cardcast.Global;
import syvodex.io.cardcast.R;

import org.jetbrains.annotations.NotNull;

/**
 * Detail screen for a card from the "myCards" store. The user can edit the card here, and choose
 * whether it is the card being broadcast.
 */
public class EditableCardActivity extends CardActivity {

    private boolean isActivelyBroadcasting = false;
    /**
     * Set by either toggle and never cleared. Turning the broadcast on and then off still sends
     * RESULT_TOGGLE_BROADCAST on back.
     */
    private boolean didToggleBroadcast = false;

    FloatingActionButton editFab, toggleBroadcastFab;
    ObjectAnimator toggleBroadcastAnimator;

    public static final int EDIT_CARD_REQUEST = 100;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only one broadcasting card id is stored, so this screen counts as broadcasting only when
        // that id matches this card.
        isActivelyBroadcasting = Global.getBroadcastingCardId(getApplicationContext()).equals(getCard().getId());
        // Needs toggleBroadcastFab to already be found by setupFab, or the tint calls fail.
        setToggleBroadcastFab(isActivelyBroadcasting);

        // Allow back navigation via the Action Bar back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void setupFab() {

        editFab = findViewById(R.id.editable_card_activity_fab_edit);
        toggleBroadcastFab = findViewById(R.id.editable_card_activity_fab_toggle_broadcast);

        editFab.setOnClickListener(view -> startEditCardActivity());
        toggleBroadcastFab.setOnClickListener(view -> handleToggleBroadcast());
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_editable_card);
    }

    /**
     * Creates the options menu of this activity.
     * @param menu The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_editable_card_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the state of the Broadcast FAB
     * @param isBroadcasting the broadcast toggle FAB state
     */
    void setToggleBroadcastFab(boolean isBroadcasting) {

        // Pulse the button in green to indicate broadcast is on
        // Set the button to gray to indicate broadcast is off
        if (isBroadcasting) {

            // Create animation for switching background colors
            int fromColor = getResources().getColor(R.color.picker_green);
            int toColor = getResources().getColor(R.color.pure_green);
            // The "backgroundTint" values are applied by the update listener below, which wraps
            // each one in a ColorStateList.
            toggleBroadcastAnimator = ObjectAnimator.ofInt(toggleBroadcastFab, "backgroundTint", fromColor, toColor);
            toggleBroadcastAnimator.setDuration(1000);
            // ArgbEvaluator blends each colour channel separately. Plain int interpolation would
            // blend the packed value and pass through unrelated colours.
            toggleBroadcastAnimator.setEvaluator(new ArgbEvaluator());
            toggleBroadcastAnimator.setInterpolator(new LinearInterpolator());
            // The tint runs from picker_green to pure_green over 1 s and back again, so one full
            // pulse takes 2 s. It repeats until end() is called.
            toggleBroadcastAnimator.setRepeatCount(ValueAnimator.INFINITE);
            toggleBroadcastAnimator.setRepeatMode(ValueAnimator.REVERSE);
            toggleBroadcastAnimator.addUpdateListener(animator -> {
                int color = (Integer) animator.getAnimatedValue();
                toggleBroadcastFab.setBackgroundTintList(ColorStateList.valueOf(color));
            });
            toggleBroadcastAnimator.start();

        } else {

            // The infinite animator must be ended first. Otherwise its listener keeps overwriting
            // the gray tint set below.
            if (toggleBroadcastAnimator != null) {
                toggleBroadcastAnimator.end();
                toggleBroadcastAnimator = null;
            }

            toggleBroadcastFab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        }
    }

    @Override
    protected void onDestroy() {
        // The infinite pulse holds this screen's button, so it ends with the screen.
        if (toggleBroadcastAnimator != null) {
            toggleBroadcastAnimator.end();
        }
        super.onDestroy();
    }

    /**
     * Handles clicks on the options menu
     * @param item The menu item that was clicked
     * @return True to consume event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        switch (itemId) {

            case R.id.action_delete_card:
                // The store name must match the one passed to EditCardActivity.
                promptDelete("myCards");
                break;

            case android.R.id.home:

                // Home goes through onBackPressed so that a toggle result still reaches the
                // caller.
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle result of EditCardActivity
     * @param requestCode the code the child activity was started with
     * @param resultCode result from a child activity
     * @param data Any data that was created to handle the result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // resultCode is not checked, so the card is reloaded after any return from the editor,
            // including a cancel.
            case EDIT_CARD_REQUEST:
                handleEditCardResult();
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the result from the EditCardActivity and updates the UI
     */
    private void handleEditCardResult() {

        runOnUiThread(() -> {

            // The card is reloaded by id so that saved edits show. If no card comes back, the
            // current view is left as it is.
            Card updatedCard = CardStore.get(getCard().getId(), getCardStoreName(), getApplicationContext());

            if (updatedCard != null) {
                setupWithCard(updatedCard);
            }

        });

    }

    /**
     * Starts the EditCardActivity
     */
    private void startEditCardActivity() {

        Intent editCardIntent = new Intent(this, EditCardActivity.class);
        editCardIntent.putExtra("cardId", getCard().getId());
        editCardIntent.putExtra("cardStoreName", "myCards");
        startActivityForResult(editCardIntent, EDIT_CARD_REQUEST);
    }

    /**
     * Handle on click event of the Broadcast FAB
     */
    private void handleToggleBroadcast() {

        Context context = getApplicationContext();

        String buttonText;
        String promptText;
        DialogInterface.OnClickListener onClickListener;

        if (isActivelyBroadcasting) {

            buttonText = getString(R.string.stop_broadcast);
            promptText = getString(R.string.stop_broadcasting_card_prompt);
            // Which action runs is fixed when the dialog is built. It only runs on the positive
            // button; dismissing does nothing.
            onClickListener = (dialogInterface, i) -> toggleBroadcastOff(context);

        } else {

            buttonText = getString(R.string.start_broadcast);
            promptText = getString(R.string.broadcast_this_card_prompt);
            onClickListener = (dialogInterface, i) -> toggleBroadcastOn(context);
        }

        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(buttonText, onClickListener)
                .setNegativeButton(getString(R.string.dismiss), (dialogInterface, i) -> { })
                .show();
    }

    /**
     * Starts broadcasting the card and save that choice
     */
    private void toggleBroadcastOn(Context context) {

        isActivelyBroadcasting = true;
        // Storing this id replaces any card that was broadcasting before. It is stored before the
        // LE service reset runs.
        Global.setBroadcastingCardId(context, getCard().getId());
        Toast.makeText(context, getString(R.string.broadcasting_started), Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
        Global.resetLeService();

        setToggleBroadcastFab(isActivelyBroadcasting);
        didToggleBroadcast = true;
    }

    /**
     * Stops broadcasting the card and saves that choice
     */
    private void toggleBroadcastOff(Context context) {

        isActivelyBroadcasting = false;
        // A null id clears the stored broadcasting card. No service reset is done here.
        Global.setBroadcastingCardId(context, null);
        Toast.makeText(context, getString(R.string.broadcasting_stopped), Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();

        setToggleBroadcastFab(isActivelyBroadcasting);
        didToggleBroadcast = true;
    }

    /**
     * Handles a back button press from main bar
     * We want to return to the original activity for MainActivity to check for resultCodes
     */
    @Override
    public void onBackPressed() {

        // A result carrying this card's id is returned only after a toggle. Otherwise normal back
        // handling applies, and the caller gets RESULT_CANCELED.
        if (didToggleBroadcast) {
            Intent intent = new Intent();
            intent.putExtra("cardId", getCard().getId());
            setResult(MainActivity.RESULT_TOGGLE_BROADCAST, intent);
            finish();

        } else {

            super.onBackPressed();
        }

    }

}
