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

/**
 * Lets the user pick local or UTC time and a time interval from a single-choice list. The host
 * reads both back after OK.
 */
public class TimeDialog extends DialogFragment {
     private static final String TAG = "LRE.TD";

     // Has the user chosen a new time interval?
     private int listChoice = 0;
     
     /**
      * Compared against TIME_LOCAL; any other value checks the UTC button.
      */
     private String currentTimeZone = Constants.TIME_LOCAL;
     
     /**
      * Index into R.array.time_interval_array, as last tapped in the list.
      */
     public int getCurrentSelection() {
        return listChoice;
     }
     
     public String getCurrentTimeZone() {
         return currentTimeZone;
     }

     /**
      * Both values are saved so a recreated dialog restores the in-progress choice instead of
      * rereading preferences.
      */
     @Override
     public void onSaveInstanceState(Bundle outState) {
         
         // what happens in onCreate() and onCreateView() is used
         // before onSaveInstanceState() gets called so it's okay to use
         // the outState bundle object here.
         
         super.onSaveInstanceState(outState);
         outState.putInt(Constants.TIME_INTERVAL_KEY, listChoice);
         outState.putString(Constants.TIME_ZONE_KEY, currentTimeZone);
     }

     /* The activity that creates an instance of this dialog fragment must
      * implement this interface in order to receive event callbacks.
      * Each method passes the DialogFragment in case the host needs to query it. */
     public interface TimeDialogListener {
         public void onDialogTimeSelected(DialogFragment dialog);
     }
         
     // Use this instance of the interface to deliver action events
     TimeDialogListener mListener;
     
     // Override the Fragment.onAttach() method to instantiate the TimeDialogListener
     @Override
     public void onAttach(Activity activity) {
         super.onAttach(activity);
         // Verify that the host activity implements the callback interface
         if (Constants.DEBUG)
             Log.d(TAG, "onAttach in...");

         // The activity is kept so onCreateDialog can read the same preferences.
         mActRef = activity;
         try {
             // Instantiate the TimeDialogListener so we can send events to the host
             mListener = (TimeDialogListener) activity;
             
             // Get the local time zone setting we might have
             SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
             if (sharedPrefs.contains(Constants.TIME_ZONE_KEY))
                 currentTimeZone = sharedPrefs.getString(Constants.TIME_ZONE_KEY, currentTimeZone);

             if (sharedPrefs.contains(Constants.TIME_INTERVAL_KEY))
                 listChoice = sharedPrefs.getInt(Constants.TIME_INTERVAL_KEY, listChoice);
             
         } catch (ClassCastException e) {
             // The activity doesn't implement the interface, throw exception
             throw new ClassCastException(activity.toString() + " must implement TimeDialogListener");
         }
     }
     
     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction
         if (Constants.DEBUG)
             Log.d(TAG, "onCreateDialog in...");
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         // Set the dialog title
         builder.setTitle(R.string.time_title);
         
         // Saved state takes precedence over preferences. onSaveInstanceState always writes both
         // keys, so currentTimeZone is not left null here.
         if (savedInstanceState != null) {
             if (Constants.DEBUG)
                 Log.d(TAG, "State from savedInstanceState");
             listChoice = savedInstanceState.getInt(Constants.TIME_INTERVAL_KEY);
             currentTimeZone = savedInstanceState.getString(Constants.TIME_ZONE_KEY);
         } else {
             if (Constants.DEBUG)
                 Log.d(TAG, "State from shared prefs");
             // Get the local time zone setting we might have
             SharedPreferences sharedPrefs = mActRef.getPreferences(Context.MODE_PRIVATE);
             if (sharedPrefs.contains(Constants.TIME_ZONE_KEY))
                 currentTimeZone = sharedPrefs.getString(Constants.TIME_ZONE_KEY, currentTimeZone);

             if (sharedPrefs.contains(Constants.TIME_INTERVAL_KEY))
                 listChoice = sharedPrefs.getInt(Constants.TIME_INTERVAL_KEY, listChoice);
         }
         
         // Get the layout inflater
         LayoutInflater inflater = getActivity().getLayoutInflater();
         
         // Pass null as the parent view because its going in the dialog layout
         View dlgLayout = inflater.inflate(R.layout.time_dialog, null);
         builder.setView(dlgLayout);
        
         // Now get our final widget references and plug in some settings
         RadioButton localButton = (RadioButton) dlgLayout.findViewById(R.id.tz_loc);
         RadioButton utcButton = (RadioButton) dlgLayout.findViewById(R.id.tz_utc);
         // currentTimeZone must be non-null here, or equals throws.
         if (currentTimeZone.equals(Constants.TIME_LOCAL))
             localButton.setChecked(true);
         else
             utcButton.setChecked(true);

         // listChoice sets the preselected row, so it must be a valid index into the array.
         builder.setSingleChoiceItems(R.array.time_interval_array, listChoice,
                                      new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              if (Constants.DEBUG)
                                                  Log.d(TAG, "Selection: " + which);
                                              // Updated on every tap, before OK is pressed.
                                              listChoice = which;
                                          }
                                      });

         // Add action buttons
         builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {
                                         if (Constants.DEBUG)
                                             Log.d(TAG, "Ok...");
                                         // The host reads getCurrentSelection() and
                                         // getCurrentTimeZone() from the fragment it is passed.
                                         TimeDialog.this.mListener.onDialogTimeSelected(TimeDialog.this);
                                         dialog.dismiss();
                                     }
         });

         builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {
                                         if (Constants.DEBUG)
                                             Log.d(TAG, "Cancel...");
                                         // Cancel does not notify the host, even if listChoice
                                         // changed while the dialog was open.
                                         dialog.dismiss();    // Fall back to current state!
                                     }
         });
         
         // Create the AlertDialog object and return it
         return builder.create();
    }
     
     private Activity mActRef;
}
