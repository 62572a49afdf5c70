package edu.valdezo.ssec.librealearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

/**
 * Dialog for choosing loop or rock animation mode and a dwell value on a seek bar. The host is
 * told of OK or Cancel and can read the dwell back through getSeekVal().
 */
public class AnimationDialog extends DialogFragment {
     private static final String TAG = "LRE.AD";

     /* The activity that creates an instance of this dialog fragment must
      * implement this interface in order to receive event callbacks.
      * Each method passes the DialogFragment in case the host needs to query it. */
     public interface AnimationDialogListener {
         public void onDialogAnimSelected(DialogFragment dialog);
         public void onDialogAnimCanceled(AnimationDialog dialog);
     }
         
     // Use this instance of the interface to deliver action events
     AnimationDialogListener mListener;
     
     // Override the Fragment.onAttach() method to instantiate the AnimationDialogListener
     @Override
     public void onAttach(Activity activity) {
         // Preferences are read here, before onCreateDialog builds the widgets, so stored values
         // replace the field defaults (loop mode, dwell 50). A key that is absent leaves the
         // default in place.
         super.onAttach(activity);
         // Verify that the host activity implements the callback interface
         try {
             // Instantiate the AnimationDialogListener so we can send events to the host
             mListener = (AnimationDialogListener) activity;
             
             // Get any button settings we might have
             SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
             if (sharedPrefs.contains(Constants.ANIM_LOOP_ROCK_KEY))
                 modeRock = sharedPrefs.getBoolean(Constants.ANIM_LOOP_ROCK_KEY, modeRock);

             if (sharedPrefs.contains(Constants.ANIM_DWELL_KEY)) {
                 if (Constants.DEBUG)
                     Log.d(TAG, "seekVal bef: " + seekVal);
                 seekVal = sharedPrefs.getInt(Constants.ANIM_DWELL_KEY, seekVal);
                 if (Constants.DEBUG)
                     Log.d(TAG, "seekVal aft: " + seekVal);
             }
             
         } catch (ClassCastException e) {
             // The activity doesn't implement the interface, throw exception
             throw new ClassCastException(activity.toString() + " must implement AnimationDialogListener");
         }
     }

     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction

         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         
         // Set the dialog title
         builder.setTitle(R.string.animation_title);
         
         // Now, prepare our inflation of the 3 animation choice widgets...
         LayoutInflater layoutInflater = getActivity().getLayoutInflater();
         
         // Pass null as the parent view because its going in the dialog layout
         View dlgLayout = layoutInflater.inflate(R.layout.animation_dialog, null);
         
         builder.setView(dlgLayout);
         
         // Now get our final widget references and plug in some settings
         SeekBar sb = (SeekBar) dlgLayout.findViewById(R.id.seekbar);
         sb.setProgress(seekVal);
         // The listener is attached after setProgress, so the starting value does not pass through
         // onProgressChanged.
         sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {
                 if (Constants.DEBUG) {
                     Log.d(TAG, "SB Stop...");
                 }
             }
             
             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {
                 if (Constants.DEBUG) {
                     Log.d(TAG, "SB Start...");
                 }
             }
             
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // seekVal follows every change, whether or not it came from the user, so it
                 // always holds the bar's latest position.
                 seekVal = progress;
                 if (Constants.DEBUG) {
                     Log.d(TAG, "SB Val: " + progress);
                 }
             }
         });
         
         // Exactly one button starts checked, and that choice comes only from modeRock.
         RadioButton loopButton = (RadioButton) dlgLayout.findViewById(R.id.anim_loop);
         RadioButton rockButton = (RadioButton) dlgLayout.findViewById(R.id.anim_rock);
         if (modeRock)
             rockButton.setChecked(true);
         else 
             loopButton.setChecked(true);
         
         // Add action buttons
         builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {
                                         if (Constants.DEBUG)
                                             Log.d(TAG, "Ok...");
                                         // The host gets this fragment so it can read
                                         // getSeekVal(), which already holds the last progress
                                         // value.
                                         AnimationDialog.this.mListener.onDialogAnimSelected(AnimationDialog.this);
                                         dialog.dismiss();
                                     }
         });
         
         builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {
                                         if (Constants.DEBUG)
                                             Log.d(TAG, "Cancel...");
                                         // Cancel still notifies the host. seekVal may already
                                         // differ from the stored value, because it changes while
                                         // the bar is dragged.
                                         AnimationDialog.this.mListener.onDialogAnimCanceled(AnimationDialog.this);
                                         dialog.dismiss();    // Fall back to current state!
                                     }
         });
         
         // Create the AlertDialog object and return it
         return builder.create();
     }

    public int getSeekVal() {
        return seekVal;
    }

    /**
     * Only the field changes; once the dialog is built, the seek bar does not move.
     */
    public void setSeekVal(int mSeekVal) {
        this.seekVal = mSeekVal;
    }

    // Default choice...
    private boolean modeRock = false;
    
    /**
     * Default dwell when no preference is stored; it is also the seek bar's starting position.
     */
    private int seekVal = 50;
}
