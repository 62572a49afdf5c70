/*
 * Fetches a JSON list of image times from a URL on a background thread and hands the most recent
 * entries to MainActivity. doInBackground posts to the URL, reads the whole body as ISO-8859-1
 * text, takes the "times" array of the first JSON object and copies up to 24 entries from its end
 * backwards. onPostExecute then calls refreshImageTimes on the UI thread only when the list is
 * non-null and non-empty, so network failures (null) and read or parse failures (empty list) leave
 * the current times as they were.
 */
package edu.valdezo.ssec.realearth;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class RetrieveTimesTask extends AsyncTask<String, Void, List<String>> {

    private static final String TAG = "RE.RTT";
    /**
     * Cap on how many times are returned; from a 30-entry times array only the last 24 are kept.
     */
    private static final int NUM_IMAGES = 24;

    // MainActivity instance for bridging back with postExecute.
    private MainActivity ma = null;

    public RetrieveTimesTask(MainActivity mainActivity) {
        ma = mainActivity;
    }

    @Override
    protected List<String> doInBackground(String... params) {
        InputStream result = null;
        String resultStr = null;
        if(MainActivity.DEBUG) {
            Log.e(TAG, "About to fetch times list, URL " + params[0]);
        }
        // Each network or protocol failure below returns null, which onPostExecute treats as
        // nothing to update.
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            result = entity.getContent();
        } catch(UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Lines are re-joined with newlines so the full response body becomes one string for
            // the JSON parser; the 8 is the reader's buffer size in characters.
            BufferedReader reader = new BufferedReader(new InputStreamReader(result, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) sb.append(line + "\n");
            result.close();
            resultStr = sb.toString();
        } catch (Exception e) {
            if(MainActivity.DEBUG) {
                Log.e(TAG, "Error converting result " + e.toString());
            }
            // The stream is closed here too, so its connection is let go.
            try { result.close(); } catch (IOException ioe) { }
        }

        List<String> timeList = new ArrayList<String>();
        // Nothing was read, so there is nothing to parse.
        if(resultStr == null) {
            return timeList;
        }
        try {
            JSONArray json = new JSONArray(resultStr);
            // Expects a top-level array whose first element is an object holding a "times" array;
            // any other shape throws JSONException and the returned list stays empty.
            JSONArray arrTimes = json.getJSONObject(0).getJSONArray("times");

            if(MainActivity.DEBUG) {
                Log.d(TAG, "Size of image time array: " + arrTimes.length());
            }

            // Take up to NUM_IMAGES times, newest first.
            int revIdx = arrTimes.length()-1;
            // Example: with 30 times, revIdx starts at 29 and the loop adds indexes 29 down to 6;
            // with 5 times, maxAdd drops to 5 and indexes 4 down to 0 are added, so the array's
            // last entry always comes first.
            int maxAdd = NUM_IMAGES;
            if(arrTimes.length() < NUM_IMAGES) {
                maxAdd = arrTimes.length();
            }
            for(int i=0; i<maxAdd; i++) {
                String newTime = (String)arrTimes.get(revIdx);
                if(MainActivity.DEBUG) {
                    Log.d(TAG, "Time at index " + revIdx + ": " + newTime);
                }
                revIdx--;
                timeList.add(newTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(MainActivity.DEBUG) {
                Log.e(TAG, "Error parsing data " + e.toString());
            }
        }
        return timeList;
    }

    @Override
    protected void onPostExecute(List<String> strings) {
        if(MainActivity.DEBUG) {
            Log.d(TAG, "onPostExecute in...");
        }
        if (strings != null && strings.size() > 0) {
            // Got a response from the server!
            ma.refreshImageTimes(strings);
        }
    }

    @Override
    protected void onPreExecute() {
        if(MainActivity.DEBUG) {
            Log.d(TAG, "onPreExecute in...");
        }
        super.onPreExecute();
    }
}
