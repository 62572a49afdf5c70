/*
 * Each timer run starts a fresh RetrieveTimesTask for the stored URL, so whatever timer schedules
 * this task drives repeated image-time fetches for the MainActivity.
 */
package edu.valdezo.ssec.realearth;

import android.util.Log;

import java.util.TimerTask;

public class CheckForNewImages extends TimerTask {

    private static final String TAG = "RE.CFNI";

    // Timer task pieces.
    private String urlStr = null;
    private MainActivity ma = null;

    public CheckForNewImages(MainActivity mainActivity, String urlStr) {
        ma = mainActivity;
        this.urlStr = urlStr;
    }

    @Override
    public void run() {
        if(MainActivity.DEBUG) {
            Log.d(TAG, "TimerTask is running!");
        }
        // A new task is built every run because an AsyncTask instance can be executed only once.
        new RetrieveTimesTask(ma).execute(urlStr);
    }
}
