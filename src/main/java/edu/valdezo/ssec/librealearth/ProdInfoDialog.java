package edu.valdezo.ssec.librealearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebView;

/**
 * Informational dialog that shows a product's description page from the RealEarth info endpoint in
 * a WebView.
 */
public class ProdInfoDialog extends DialogFragment {

     private static final String TAG = "LRE.PID";
     
     /**
      * Call this before the dialog is shown. The id is appended to the info URL as is.
      */
     public void setProductId(String id) {
        productId = id;
     }

     // The activity that creates an instance of this dialog fragment must
     // implement this interface in order to receive event callbacks.
     // Each method passes the DialogFragment in case the host needs to query it. 
     public interface ProdInfoDialogListener {
         public void onDialogInfoSelected(DialogFragment dialog);
     }
         
     // Use this instance of the interface to deliver action events
     ProdInfoDialogListener mListener;
     
     @Override
     public void onAttach(Activity activity) {
         super.onAttach(activity);
         // Verify that the host activity implements the callback interface
         try {
             mListener = (ProdInfoDialogListener) activity;
         } catch (ClassCastException e) {
             // The activity doesn't implement the interface, throw exception
             throw new ClassCastException(activity.toString() + " must implement ProdInfoDialogListener");
         }
     }

     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction
         
         if (Constants.DEBUG)
             Log.d(TAG, "Constructing Info Dialog, productId:" + productId);
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

         // Set the dialog title
         builder.setTitle("Product Details");
         
         // Get the layout inflater
         LayoutInflater inflater = getActivity().getLayoutInflater();

         // For example, productId "abc" gives ".../api/info?products=abc&body=yes".
         StringBuilder sb = new StringBuilder(Constants.REALEARTH_SERVER + "/api/info?products=");
         sb.append(productId);
         sb.append("&body=yes");
         String infoUrl = sb.toString();
         
         // Pass null as the parent view because its going in the dialog layout
         WebView wv = (WebView) inflater.inflate(R.layout.prodinfo_dialog, null);
         // The page loads in the background while the dialog is being built and shown.
         wv.loadUrl(infoUrl);
         builder.setView(wv);

         // Add action buttons
         builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                                     // Nothing is needed here: AlertDialog closes itself after a
                                     // button click.
                                     public void onClick(DialogInterface dialog, int id) {
                                         // nothing to do, this is just an informational dialog
                                     }
         });
         
         // Create the AlertDialog object and return it
         return builder.create();
    }
     
     /**
      * Static, so every instance shares one id and it outlives recreation of the fragment. It is
      * empty until setProductId is called.
      */
     private static String productId = "";

}
