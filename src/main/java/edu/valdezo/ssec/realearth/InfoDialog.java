package edu.valdezo.ssec.realearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * About dialog showing the app version and a webpage link. The host activity must implement
 * InfoDialogListener, or attaching fails.
 */
public class InfoDialog extends DialogFragment {

    private static final String TAG = "RE.ID";

    // For notifying listener when button is clicked.
    public interface InfoDialogListener {
        public void onDialogInfoSelected(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events.
    InfoDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the InfoDialogListener.
    @Override
    public void onAttach(Activity activity) {
        // A host that doesn't implement the listener gets a ClassCastException naming the activity
        // as soon as the fragment attaches.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface.
        try {
            // Cast the Activity onto the InfoDialogListener class to instantiate the mListener.
            mListener = (InfoDialogListener) activity;
        } catch (ClassCastException e) {
            // Activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString()
                    + " must implement InfoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(MainActivity.DEBUG) {
            Log.d(TAG, "Constructing Info Dialog...");
        }
        // Setup an AlertDialog with a custom layout with a hyperlink at the bottom.
        // First use an AlertDialog.Builder to create dialog with buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("About RealEarth");

        // Get the layout inflater object from application context.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog.
        // Pass null as the parent view because its going in the dialog layout.
        View view = inflater.inflate(R.layout.info_dialog, null);

        // Set the view for the builder.
        builder.setView(view);

        // Get the Version number from the package manager.
        String appVersion = "1.0.1 Beta";
        // Flags 0 ask for no extra package data, since only versionName is used. If the lookup
        // fails, the hard-coded string is shown.
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(),
                    0
            );
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "1.0.1 Beta";
        }

        TextView tv = (TextView)view.findViewById(R.id.app_version_and_link);
        String appInfo = "Version: " + appVersion + "\n\n";
        appInfo += "Visit Webpage: http://www.appmaker.example/viewer";
        // Linkify adds spans to the text, so it needs a Spannable rather than a plain String.
        final SpannableString st = new SpannableString(appInfo);
        // ALL also links email addresses and phone numbers if any appear in the text. Here the URL
        // is the only one.
        Linkify.addLinks(st, Linkify.ALL);
        tv.setText(st);

        // Allow hyperlink to be clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // Set the 'OK' Dialog text and listener.
        builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
            // AlertDialog buttons close the dialog themselves, so an empty handler is enough.
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nothing to do except dismiss.
            }
        });

        // Create the AlertDialog object and return
        return builder.create();
    }

}
