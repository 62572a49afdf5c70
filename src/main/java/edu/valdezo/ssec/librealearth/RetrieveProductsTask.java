/*
 * Fetches the product catalog on a background thread and groups it by category. doInBackground
 * posts to the first URL argument, reads the whole body as UTF-8 text, parses it as a JSON array
 * of product objects, and returns a list of Category objects, each holding the Products that name
 * that category. A network failure, a 502 status, a read error or a JSON parse error each yields
 * null instead of throwing. onPreExecute and onPostExecute only log.
 */
package edu.valdezo.ssec.librealearth;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveProductsTask extends AsyncTask<String, Void, ArrayList<Category>> {
     private static final String TAG = "LRE.RPT"; 

     /**
      * Only urls[0] is read, so calling execute with no arguments throws
      * ArrayIndexOutOfBoundsException.
      */
     protected ArrayList<Category> doInBackground(String ... urls) {
         if (Constants.DEBUG)
             Log.e(TAG, "About to fetch product list, URL " + urls[0]);
         
         InputStream isr = null;
         try {
             HttpClient httpclient = new DefaultHttpClient();
             // The catalog is requested with a POST that carries no body.
             HttpPost httppost = new HttpPost(urls[0]);
             HttpResponse response = httpclient.execute(httppost);
             HttpEntity entity = null;
             
             int responseCode = response.getStatusLine().getStatusCode();
             
             // Only a 502 status becomes null here; any other status has its body read and parsed,
             // so an error page that is not a JSON array ends up null at the parse step.
             if (responseCode == HttpStatus.SC_BAD_GATEWAY) {
                 return null;
             } else {
                 entity = response.getEntity();
             }
             
             isr = entity.getContent();
         } catch (UnknownHostException e) {
             e.printStackTrace();
             if (Constants.DEBUG)
                 Log.e(TAG, "UnknownHostException");
             return null;
         } catch (UnsupportedEncodingException e) {
             if (Constants.DEBUG)
                 Log.e(TAG, "UnsupportedEncodingException");
             e.printStackTrace();
             return null;
         } catch (ClientProtocolException e) {
             if (Constants.DEBUG)
                 Log.e(TAG, "ClientProtocolException");
             e.printStackTrace();
             return null;
         } catch (IOException e) {
             if (Constants.DEBUG)
                 Log.e(TAG, "IOException");
             e.printStackTrace();
             return null;
         }

         if (Constants.DEBUG)
             Log.e(TAG, "About to read product list from input stream...");
         
         String jsonArray = null;
         
         try {
             // The body is read as UTF-8, JSON's encoding, line by line. The newline added after
             // each line is whitespace to the JSON parser.
             BufferedReader bomReader = new BufferedReader(new InputStreamReader(isr, "UTF-8"), 8);
             StringBuilder sb = new StringBuilder();
             String line = null;
             
             // readLine strips line terminators and a newline is appended to each line, so a body
             // of "[1,\r\n2]" becomes "[1,\n2]\n", which parses the same.
             while ((line = bomReader.readLine()) != null) {
                 sb.append(line + "\n");
             }
             isr.close();
             jsonArray = sb.toString();
         }
         catch (Exception e) {
             if (Constants.DEBUG)
                 Log.e(TAG, "Error converting result " + e.toString());
             // A body cut short is a network error: its stream and connection are let go.
             try { isr.close(); } catch (IOException ioe) { }
             return null;
         }
         
         // cats keeps categories in first-seen order, while catNames answers whether a name
         // already has a Category without scanning the list.
         ArrayList<Category> cats = new ArrayList<Category>();
         HashSet<String> catNames = new HashSet<String>();
         
         try {
             // Since what we just loaded is really a list of product maps, 
             // traverse the list and start filling in the Java collection list...
             JSONArray obj = new JSONArray(jsonArray);
             if (Constants.DEBUG)
                 Log.d(TAG, "Size of products array: " + obj.length());
             // For example, product A with categories ["x","y"] and product B with ["y"] give cats
             // [x:{A}, y:{A,B}]. The same Product object sits in each list that names it, and a
             // product with an empty categories array lands in none.
             for (int ix = 0; ix < obj.length(); ix++) {
                 JSONObject pack = obj.getJSONObject(ix);
                 // Every product needs name, id and description keys; a missing key throws
                 // JSONException and discards the whole result.
                 String finalName = (String) pack.get("name");
                 String productId = (String) pack.get("id");
                 String details = (String) pack.get("description");
                 Product newProd = new Product(productId, finalName, details);
                 JSONArray cc = pack.getJSONArray("categories");
                 if (cc != null) {
                     for (int ixx = 0; ixx < cc.length(); ixx++) {
                         String catName = (String) cc.get(ixx);
                         // Names in cats are unique, so the scan below adds the product to exactly
                         // one Category.
                         if (catNames.contains(catName)) {
                             for (Category cat : cats) {
                                 if (cat.getName().equals(catName)) {
                                     cat.getProducts().add(newProd);
                                 }
                             }
                         }
                         else {
                             Category newCat = new Category(catName);
                             newCat.getProducts().add(newProd);
                             catNames.add(catName);
                             cats.add(newCat);
                         }
                     }
                 }
           }
         } catch (JSONException e) {
             e.printStackTrace();
             if (Constants.DEBUG)
                 Log.e(TAG, "Error parsing data " + e.toString());
             // One malformed entry discards every category built so far, not just that product.
             return null;
         }
         
         // An empty JSON array gives an empty list, not null, so callers can tell "no products"
         // from a failure.
         return cats;
     }

     // The system calls this to perform work in the UI thread and delivers
     // the result from doInBackground()
     protected void onPostExecute(ArrayList<Category> results) {
         // Run in main UI thread

         if (Constants.DEBUG)
             Log.d(TAG, "onPostExecute in...");
     }
     
     /**
      * Runs on the UI thread before doInBackground starts and only logs.
      */
     protected void onPreExecute() {
         if (Constants.DEBUG)
             Log.d(TAG, "onPreExecute in...");
         super.onPreExecute();
     }
     
}
