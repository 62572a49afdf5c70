/*
 * Drives the main screen's animation of time overlays: play and pause, the loop and rock orders
 * tick by tick, the one-image alert, and the options dialog with what it stores in the activity's
 * preferences. The tick tests build MainActivity's AnimationTimerTask by reflection and run it by
 * hand, so they don't wait on a real timer; only the play-and-pause test waits for the activity's
 * own timer. After each tick, shown checks that at most one overlay is visible and that the
 * spinner position matches it.
 */
package edu.valdezo.ssec.realearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.maps.model.TileOverlay;

import edu.valdezo.ssec.librealearth.AnimationDialog;
import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AnimationTest extends AppTestBase {

    /** The one visible overlay; the spinner must show its time. */
    private static int shown(MainActivity activity) {
        List<TileOverlay> overlays = overlays(activity);
        int shown = -1;
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).isVisible()) {
                assertEquals("a second visible overlay", -1, shown);
                shown = i;
            }
        }
        Spinner spinner = activity.findViewById(R.id.timechooser);
        // The spinner lists times newest first while overlays run oldest to newest, so position =
        // size - 1 - index; with six overlays, index 5 maps to position 0 and index 0 to position
        // 5. If no overlay is visible, shown stays -1 and this check fails.
        assertEquals(overlays.size() - 1 - shown, spinner.getSelectedItemPosition());
        return shown;
    }

    /** Runs the animation timer's task by hand, one tick at a time. */
    private static List<Integer> ticks(MainActivity activity, int count) throws Exception {
        // Found by its binary name with a dollar sign and built with the activity as the
        // constructor's only argument, so the task acts on this activity.
        Runnable tick = (Runnable) ReflectionHelpers.callConstructor(
                (Class<?>) Class.forName(MainActivity.class.getName() + "$AnimationTimerTask"),
                ClassParameter.from(MainActivity.class, activity));
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tick.run();
            // Lets anything the tick posted to the main looper run before the visible overlay is
            // read.
            idle();
            shown.add(shown(activity));
        }
        return shown;
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void playCyclesTheTimesAndPauseStopsOnTheNewest() throws Exception {
        MainActivity activity = launch();
        ImageButton play = activity.findViewById(R.id.playpause);
        Spinner spinner = activity.findViewById(R.id.timechooser);

        play.performClick();
        assertTrue(play.isSelected());
        // The second tick wraps round to the oldest time.
        waitFor(() -> spinner.getSelectedItemPosition() == 5);
        assertEquals(0, shown(activity));

        // Pausing goes back to the newest time, overlay 5 at spinner position 0, whatever the tick
        // had reached.
        play.performClick();
        assertFalse(play.isSelected());
        assertEquals(5, shown(activity));
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void pausingAfterARotationWhilePlayingWorksBeforeTheMapIsBack() {
        MainActivity activity = launch();
        activity.findViewById(R.id.playpause).performClick();
        Bundle state = new Bundle();
        // Saves state while playing, as on a rotation; the old instance is only stopped here and
        // is destroyed later by closeActivities.
        controller(activity).pause().saveInstanceState(state).stop();

        // Rotated as the host does it; the map answers only once the main looper runs.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state).resume();
        ImageButton play = rotated.get().findViewById(R.id.playpause);
        // Pressed before idle, so the rotated activity has not yet received its map; the test
        // requires this not to fail and to end with six overlays once the looper runs.
        play.performClick();
        idle();

        assertFalse(play.isSelected());
        assertEquals(6, overlays(rotated.get()).size());
        // This controller was built directly rather than through launch, so closeActivities
        // doesn't know it and it is torn down here.
        rotated.pause().stop().destroy();
    }

    @Test
    public void aProductWithOneTimeIsNotAnimated() {
        // The snowcover entry has one time in the server data, so play must raise the alert and
        // leave the button unselected.
        Intent snow = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CURRENT_PRODUCT", new Product("snowcover", "Snow Cover", ""))
                .putExtra("CURRENT_CATEGORY", new Category("Land"));
        MainActivity activity = launch(MainActivity.class, snow);

        activity.findViewById(R.id.playpause).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert: Only 1 image exists for this product", shadowOf(alert).getTitle().toString());
        assertFalse(activity.findViewById(R.id.playpause).isSelected());
    }

    @Test
    public void loopHoldsTheNewestOneTickThenStartsOverFromTheOldest() throws Exception {
        MainActivity activity = launch();
        // Starting on the newest, index 5, loop ticks step 0 to 5, show 5 for a second tick, and
        // then wrap to 0.
        assertEquals(Arrays.asList(5, 0, 1, 2, 3, 4, 5, 5, 0), ticks(activity, 9));
    }

    @Test
    public void rockTurnsAtBothEnds() throws Exception {
        MainActivity activity = launch();
        // Set straight on the activity field, skipping the options dialog and the preference it
        // writes.
        ReflectionHelpers.setField(activity, "rock", true);
        // The first tick stays on 5, the walk down shows 1 twice before 0, and at the top 5
        // appears three times before turning to 4.
        assertEquals(Arrays.asList(5, 5, 4, 3, 2, 1, 1, 0, 1, 2, 3, 4, 5, 5, 5, 4), ticks(activity, 16));
    }

    @Test
    public void animationOptionsApplyAreKeptAndCancelUndoesTheMode() {
        MainActivity activity = launch();
        menu(activity, R.id.action_anim_control);
        AlertDialog options = dialog(activity);
        // With no saved preference, loop is the mode checked.
        assertTrue(((RadioButton) options.findViewById(R.id.anim_loop)).isChecked());

        options.findViewById(R.id.anim_rock).performClick();
        ((SeekBar) options.findViewById(R.id.seekbar)).setProgress(83);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // anim_mode_key true stands for rock; a bar of 83 is stored as is and gives a duration of
        // 150.
        assertTrue(prefs(activity).getBoolean("anim_mode_key", false));
        assertEquals(83, prefs(activity).getInt("anim_dwell_key", 0));
        assertEquals(150, prefs(activity).getInt("anim_duration_key", 0));

        menu(activity, R.id.action_anim_control);
        AlertDialog again = dialog(activity);
        assertTrue(((RadioButton) again.findViewById(R.id.anim_rock)).isChecked());
        assertEquals(83, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        again.findViewById(R.id.anim_loop).performClick();
        // Switching the radio to loop and then cancelling must leave rock on; the mode changes
        // only through OK.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "rock"));
    }

    @Test
    public void speedChangesOnlyByTensOfTheBar() {
        MainActivity activity = launch();
        // Built without being shown and handed straight to the callback, so only the value from
        // setSeekVal matters.
        AnimationDialog options = new AnimationDialog();

        options.setSeekVal(57);
        activity.onDialogAnimSelected(options);
        assertEquals(300, (int) ReflectionHelpers.getField(activity, "currentDuration"));
        // A bar of 57 leaves currentDuration at 300 and writes no duration key.
        assertFalse(prefs(activity).contains("anim_duration_key"));

        options.setSeekVal(100);
        activity.onDialogAnimSelected(options);
        // A bar of 100 gives a stored duration of 75.
        assertEquals(75, prefs(activity).getInt("anim_duration_key", 0));
    }
}
