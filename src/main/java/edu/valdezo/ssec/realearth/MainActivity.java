/*
 * Shows a Google map carrying weather image tiles for one product, with one tile overlay per
 * recent image time, and animates through them by making one overlay visible per timer tick.
 * onStart blocks on a background fetch of the category/product tree, rebuilds Favorites from
 * shared preferences, picks the product, and blocks again to fetch that product's image times. It
 * then fills the time spinner, connects the location client, requests the map and schedules a
 * 15-minute poll for new times. onMapReady adds the overlays, and each overlay builds its tile
 * URLs from last24HourTimes, timeInterval and currentMap when tiles are requested, so clearing the
 * tile caches is how a change reaches the map. Spinner positions and overlay indexes mirror each
 * other through |i - (numLayers - 1)|. The menu, dialog and radio-button callbacks change the
 * product, favorites, time step, zone, speed and loop mode, store these in preferences, and
 * refresh the lists or restart the timer.
 */
package edu.valdezo.ssec.realearth;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.Gson;

import edu.valdezo.ssec.librealearth.AnimationDialog;
import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.MapStateManager;
import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.librealearth.RetrieveProductsTask;
import edu.valdezo.ssec.librealearth.SingletonClass;
import edu.valdezo.ssec.librealearth.TimeDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        View.OnClickListener,
        OnMapReadyCallback,
        TimeDialog.TimeDialogListener,
        InfoDialog.InfoDialogListener,
        GoogleMap.OnMyLocationButtonClickListener,
        AnimationDialog.AnimationDialogListener
    {


    // Map and location services definitions...
    private GoogleMap mMap;
    /**
     * Receives the activity's onCreate (with an empty Bundle), onResume, onPause, onLowMemory and
     * onDestroy calls; getMapAsync on it in onStart leads to onMapReady.
     */
    private MapView mMapView;
    /**
     * Built and connected anew in each onStart, and disconnected in onStop after its location
     * updates are removed.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private static final String TAG = "RE.MA";
    /**
     * Gates this class's debug logging and starts false; a few dialog callbacks check
     * Constants.DEBUG instead.
     */
    public static boolean DEBUG;
    /**
     * Static last known fix, set in onConnected and onLocationChanged and read by the my-location
     * button handlers and onMapReady.
     */
    private static Location mLocation;
    /**
     * Static, so the menu toggle carries over to a recreated activity; onConnected skips location
     * updates and onMapReady turns off the my-location layer when it is false.
     */
    private static boolean locServicesOn = true;
    /**
     * Static choice between the normal base map and no base map, applied in onMapReady and flipped
     * by the labels menu item.
     */
    private static boolean mapLabelsOn = true;


    // Animation vars...
    private static final int NUM_IMAGES = 6;
    /**
     * Milliseconds between animation frames at start; it matches the duration for seek values 50
     * to 59 and is the fallback for seek buckets outside 0 to 10.
     */
    private static final int INITIAL_DURATION = 300;
    /**
     * incrementing is the rock-mode direction; needsPause makes the animation stay on an end frame
     * for one extra tick before moving on. Every stop or restart sets both back to true.
     */
    boolean incrementing = true;
    boolean needsPause = true;
    /**
     * Count of shown image times and so of overlays; it starts at NUM_IMAGES and then follows the
     * number of display strings built from the times.
     */
    private int numLayers = NUM_IMAGES;
    ImageButton playPauseButton;
    ArrayAdapter<String> adapter = null;
    /**
     * Set by the time-zone radio buttons when the tapped zone differs from currentTimeZone;
     * onDialogTimeSelected flips the zone only while it is true and then clears it.
     */
    private boolean timeZoneSwitch = false;
    /**
     * The task now scheduled on animationTimer; it is non-null only while an animation has been
     * started and not stopped.
     */
    TimerTask animationTask = null;
    /**
     * Index into mTileOverlay of the frame the animation shows. Overlays are stored oldest first,
     * so numLayers - 1 is the newest image, where every stop, restart and list refresh puts it.
     */
    private int currentLayer = numLayers - 1;
    /**
     * Fixed-delay period in milliseconds passed to animationTimer.schedule; changing it only takes
     * effect when the task is scheduled again.
     */
    private int currentDuration = INITIAL_DURATION;
    /**
     * Last accepted speed value from the animation dialog; only its tens digit picks the duration
     * in onDialogAnimSelected.
     */
    private int currentSeekVal = 50;
    /**
     * Restored from the saved state in onCreate, so onResume can restart an animation that was
     * running before a rotation.
     */
    boolean playing = false;
    /**
     * True for back-and-forth (rock) animation, false for looping from oldest to newest; the radio
     * buttons flip it at once while the dialog is open.
     */
    boolean rock = false;
    /**
     * Raised when the speed bucket or the loop/rock mode changed since the dialog opened;
     * onDialogAnimSelected stores prefs and restarts a running animation only when one is raised,
     * then clears both.
     */
    boolean rateChanged = false;
    boolean modeChanged = false;
    /**
     * One overlay per shown time. Index k draws the time at spinner position numLayers - 1 - k, so
     * index 0 is the oldest shown time and the last index is the newest.
     */
    private ArrayList<TileOverlay> mTileOverlay = new ArrayList<>();


    // Category/product vars...
    private static final String SSEC_PRODUCTS_URL = Constants.REALEARTH_SERVER + "/api/products?exclude=times";
    private static final String SSEC_IMAGE_TIMES_URL = Constants.REALEARTH_SERVER + "/api/products?products=";
    /**
     * Appended to every tile URL while map lines are on; the empty SSEC_MAP_OFF turns them off.
     */
    private static final String SSEC_MAP_ON = "&lines=labels";
    private static final String SSEC_MAP_OFF = "";
    /**
     * Its three placeholders take the tile column, row and zoom in getTileUrl.
     */
    private static final String SSEC_MAP_URL_FORMAT_END = "&x=%d&y=%d&z=%d";
    private static final String CLIENT = "&client=RealEarth";
    private RetrieveTimesTask rtt = null;
    private RetrieveProductsTask rpt = null;
    /**
     * Static, so the tree is loaded once per process and reused by later instances; onStart adds
     * the Favorites category to it, and the menu hands it to CategoriesActivity through
     * SingletonClass.
     */
    public static ArrayList<Category> allProducts = null;
    /**
     * Static, so Favorites is filled from preferences only on the first start in the process that
     * gets the product list.
     */
    private static boolean needsInit = true;
    private Spinner mSpinner = null;
    /**
     * Raw server time strings behind the spinner: position i holds last24HourTimes[i *
     * timeInterval]; the overlay at mTileOverlay index numLayers - 1 - i draws the same time.
     */
    private List<String> selectionTimes = null;
    /**
     * The adapter holds this list object, so after onStart it is cleared and refilled in place,
     * never reassigned, and notifyDataSetChanged redraws the spinner.
     */
    private List<String> selectionTimesDisplay = null;
    /**
     * Image times for the current product as RetrieveTimesTask returns them; index 0 is used as
     * the newest throughout.
     */
    private List<String> last24HourTimes = null;
    /**
     * Created while the activity is built on the main thread, so runnables that AnimationTimerTask
     * posts change overlays and the spinner on the UI thread rather than the timer thread.
     */
    final Handler handler = new Handler();
    private static final int DEFAULT_ZOOM = 6;
    public static final String KEY_ANIMATION_STATE = "ANIMATION_STATE";
    public static final String DEFAULT_CATEGORY = "Global";
    public static final String DEFAULT_PRODUCT_NAME = "Global Infrared";
    public static final String LAST_CATEGORY = "LAST_CATEGORY";
    public static final String LAST_PRODUCT = "LAST_PRODUCT";
    /**
     * Static, so the lines choice survives a recreation; getTileUrl reads it each time a tile is
     * requested.
     */
    private static String currentMap = SSEC_MAP_ON;
    /**
     * Either Constants.TIME_LOCAL or Constants.TIME_UTC; it picks which formatter builds the
     * spinner text and is static, so it carries over to a new instance.
     */
    private static String currentTimeZone = Constants.TIME_LOCAL;
    /**
     * onCreate replaces it with the installed version name; it stays as written if the package
     * lookup fails.
     */
    private String VERSION = "&version=1.1.0";
    private String DEVICE = "&device=Android";
    private Product currentProduct = null;
    /**
     * Time tag of the image the spinner shows: '_' plus the server time with '.' replaced by '_',
     * so a "yyyyMMdd.HHmmss" string becomes "_yyyyMMdd_HHmmss". A spinner pick that matches it
     * does nothing.
     */
    private String currentTime = "";
    /**
     * Static and public, so it outlives this instance; it is set from the saved state, an Intent,
     * preferences or a favorites removal.
     */
    public static Category currentCategory = null;
    public static final String CURRENT_CATEGORY_INDEX = "CURRENT_CATEGORY_INDEX";
    public static final String CURRENT_PRODUCT_INDEX = "CURRENT_PRODUCT_INDEX";
    public static final String CAT_PRODUCTS = "CAT_PRODUCTS";
    public static final String FAVORITES_CATEGORY = "Favorites";
    /**
     * Position of Favorites in allProducts, taken after the sort in onStart; it is only meaningful
     * once allProducts has loaded.
     */
    private static int favesIndex;
    /**
     * Whether currentProduct has a favorites entry in preferences; onPrepareOptionsMenu and the
     * favorites action set it, and that action reads it to choose between adding and removing.
     */
    private static boolean inFaves;
    /**
     * Step through last24HourTimes between shown images, 2 to the power listChoice, so 1, 2 or 4;
     * with 4 the six shown times are indices 0, 4, 8, 12, 16 and 20.
     */
    private int timeInterval = 1;
    /**
     * Time-dialog index from 0 to 2; preferences and the saved state store this index, and
     * timeInterval is derived from it.
     */
    private int listChoice = 0;
    /**
     * When either is set, onStart keeps the product that onCreate took from the Intent or saved
     * state instead of looking up the last product in preferences.
     */
    private boolean fromIntent = false;
    private boolean fromSavedInstanceState = false;
    /**
     * Reads server time strings; onStart sets its zone to UTC before any parse, so every server
     * time is taken as UTC.
     */
    SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd.HHmmss");
    /**
     * onCreate sets this formatter to UTC; the local one below is set to the device zone in
     * onCreate and again in each onStart.
     */
    SimpleDateFormat sdfDisplayUTC = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z");
    SimpleDateFormat sdfDisplayLoc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a z");
    /**
     * timer runs the 15-minute image-time poll and animationTimer the frame task; both are made in
     * onCreate and cancelled in onDestroy, after which a Timer accepts no new tasks.
     */
    Timer timer = null;
    Timer animationTimer = null;



    @Override
    protected void onDestroy() {
        if(DEBUG) Log.d(TAG, "onDestroy() in...");

        super.onDestroy();

        // Ends the MapView's own resources along with the activity's.
        mMapView.onDestroy();

        // A running animation is stopped and its frame state set back to the newest image.
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
            // purge drops the cancelled task from the timer's queue.
            animationTimer.purge();
            currentLayer = numLayers - 1;
            needsPause = true;
            incrementing = true;
        }

        // Stops the 15-minute image time polling and the animation timer's thread.
        timer.cancel();
        animationTimer.cancel();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
        if(DEBUG) Log.d(TAG, "onLowMemory() in...");
        if(DEBUG) Log.d(TAG, "Forcing garbage collection");
        // System.gc only asks the runtime for a collection; it may be ignored.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        if(DEBUG) Log.d(TAG, "onPause() in...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mMapView is checked because onResume can run without onCreate having reached
        // findViewById for it.
        if (mMapView != null)
            mMapView.onResume();
        if(DEBUG) Log.d(TAG, "onResume() in...");
        // Scheduled animation is not persistent so we should stop/clear on
        // an onResume()...
        if (animationTask != null) {
            // The reference is not cleared here; when playing is set, the next step replaces it
            // with a new task.
            animationTask.cancel();
            animationTimer.purge();
            currentLayer = numLayers - 1;
            needsPause = true;
            incrementing = true;
        }

        // Only restart animation if we previously left in an animating state...
        if (playing) {
            // A zero delay shows the first frame at once; currentLayer was just set to the newest
            // image.
            animationTask = new AnimationTimerTask();
            animationTimer.schedule(animationTask, 0L, currentDuration);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG, "onRestoreInstanceState() in...");
        super.onRestoreInstanceState(savedInstanceState);

        // Restore system properties after a rotation/resume...
        Product p = savedInstanceState.getParcelable(Constants.CURRENT_PRODUCT);
        Category c = savedInstanceState.getParcelable(Constants.CURRENT_CATEGORY);

        // The pair is applied only together, so a bundle missing either leaves the product chosen
        // in onStart.
        if (p != null && c != null) {
            if(DEBUG) Log.d(TAG, "Restoring category: " + c.getName() +
                    " and product: " + p.getName());
            currentProduct = p;
            currentCategory = c;
            invalidateOptionsMenu();
        }

        // Restore time interval and time zone values from the saved state...
        listChoice = savedInstanceState.getInt(Constants.TIME_INTERVAL_KEY);
        // Bundle.getInt gives 0 for a missing key, so the interval falls back to 1; a saved choice
        // of 2 gives 2^2 = 4.
        timeInterval = (int)Math.pow(2.0, listChoice);
        currentTimeZone = savedInstanceState.getString(Constants.TIME_ZONE_KEY);

        // Android calls this after onStart, so selectionTimes, last24HourTimes and adapter already
        // exist when updateTimeList runs, unless that start found no network.
        if (selectionTimes != null)
            updateTimeList();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Populate default or saved category/product structure...
        if (allProducts == null) {
            // execute starts the fetch and get waits for it on the UI thread. Either exception
            // leaves allProducts null, which leads to the no-network alert below.
            rpt = (RetrieveProductsTask) new RetrieveProductsTask()
                    .execute(SSEC_PRODUCTS_URL);
            try {
                allProducts = rpt.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // All product categories initially exclude Favorites.
            // Add it on load and sort...
            if (allProducts != null) {
                // Favorites is added only to a freshly loaded tree, and favesIndex is read after
                // sorting because the sort moves it.
                Category favorites = new Category(FAVORITES_CATEGORY);
                allProducts.add(favorites);
                Collections.sort(allProducts);
                favesIndex = allProducts.indexOf(favorites);
            }
        }

        // First check if we are able to connect to network...
        if (allProducts == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_net_title);
            builder.setMessage(R.string.no_net_msg);
            builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            if(DEBUG) Log.d(TAG, "No network!");
            alert.show();
            // Returning here leaves the spinner lists, adapter, location client, map callback and
            // poll unset for this start, which is why later handlers test selectionTimes,
            // currentProduct or mTileOverlay before use.
            this.onStop();
            return;
        }

        // If this is the 1st run, init Favorites so that it contains any user pick(s).
        // Note that the shared preferences key is the raw product ID. The value is a String
        // array converted to a String via GSON. This cat/prd tupple is used to find the full
        // Product object (which includes image times). The prod ID is the image tag.
        // We also skip dups here...
        if (needsInit) {
            // Each favorite is a preference whose key is the product ID and whose value is a JSON
            // array of category name then product name, as the favorites menu action writes it;
            // index 1 gives the name.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            ArrayList<Product> faves = allProducts.get(favesIndex).getProducts();
            ArrayList<String> pIDs = new ArrayList<String>();
            for (Category c : allProducts) {
                for (Product p : c.getProducts()) {
                    String id = p.getProductId();
                    if (prefs.contains(id)) {
                        Gson g = new Gson();
                        String [] strArray = g.fromJson(prefs.getString(id, null), String[].class);
                        String productName = strArray[1];
                        // A product listed in several categories is met once per listing, but
                        // after the first listing its ID is in pIDs, so Favorites gets one entry
                        // per ID.
                        if (!pIDs.contains(id)) {
                            Product fave = new Product(id, productName,productName);
                            faves.add(fave);

                            if(DEBUG) Log.d(TAG, "Found favorite: " + productName);
                        }
                    }
                    pIDs.add(id);
                }
            }
            // Products are compared by their own ordering; a list of zero or one needs no sort.
            if (faves.size() > 1) {
                Collections.sort(faves);
            }

            // Cleared only after a successful load, so a start that failed on the network tries
            // again on the next start.
            needsInit = false;
        }

        // If this app was launched from an Intent or from a
        // Bundle, don't mess with the last viewed product...
        if (!fromIntent && !fromSavedInstanceState) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            String cat = DEFAULT_CATEGORY;
            String prod = DEFAULT_PRODUCT_NAME;
            if(DEBUG) Log.d(TAG, "Init Cat: " + cat + ", Prd: " + prod);

            // Stored names, not IDs, pick the product. With nothing stored the search is for
            // category "Global" and product "Global Infrared".
            if (prefs.contains(LAST_PRODUCT)) {
                prod = prefs.getString(LAST_PRODUCT, DEFAULT_PRODUCT_NAME);
                cat = prefs.getString(LAST_CATEGORY, DEFAULT_CATEGORY);
                if(DEBUG) Log.d(TAG, "Found in Shared Prefs: " + cat + ", Prd: " + prod);
            }

            // The break leaves only the product loop; the category loop goes on, so if two
            // categories share the name and product, the later one wins.
            for (Category c : allProducts) {
                if (c.getName().equals(cat)) {
                    for (Product p : c.getProducts()) {
                        if (p.getName().equals(prod)) {
                            currentProduct = p;
                            currentCategory = c;
                            if(DEBUG) Log.d(TAG, "Updated from master: " + c.getName() +
                                    ", Prd: " + p.getName());
                            break;
                        }
                    }
                }
            }
        }

        // After updating our last (or default) category/product data set, now
        // go get current/most recent image times list...
        rtt = (RetrieveTimesTask) new RetrieveTimesTask(this)
                .execute(SSEC_IMAGE_TIMES_URL + currentProduct.getProductId());
        // This get() also blocks. A null result means the times fetch failed, an empty one that
        // its body could not be read.
        try {
            // Both the null and the empty list end the start through the same alert and onStop
            // path as a failed product fetch.
            last24HourTimes = rtt.get();
            if (last24HourTimes == null || last24HourTimes.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_net_title);
                builder.setMessage(R.string.no_net_msg);
                builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = builder.create();
                if(DEBUG) Log.d(TAG, "NO NETWORK!");
                alert.show();
                this.onStop();
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Perform on-screen spinner setup when input updates/changes...
        mSpinner = (Spinner) findViewById(R.id.timechooser);
        // The lists are created fresh here; later refills clear them in place because the adapter
        // made below keeps them.
        selectionTimes = new ArrayList<String>();
        selectionTimesDisplay = new ArrayList<String>();
        // The bound (timeInterval * i) + 1 <= size equals timeInterval * i < size. With 10 times
        // and a step of 4, i runs 0, 1, 2 (indices 0, 4, 8), giving three images instead of six.
        for (int i = 0; i<NUM_IMAGES && (timeInterval * i) + 1 <= last24HourTimes.size(); i++) {
            String currentImage = last24HourTimes.get(timeInterval * i);
            selectionTimes.add(currentImage);

            try {
                // Set before parsing so the server strings are read as UTC; updateTimeList and
                // refreshImageTimes parse with the same formatter and rely on this.
                sdfServer.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date imageDatetime = sdfServer.parse(currentImage);

                String display;
                // Set again on each start, so display follows the device's current zone.
                sdfDisplayLoc.setTimeZone(TimeZone.getDefault());

                if (currentTimeZone.equals(Constants.TIME_UTC)) {
                    display = sdfDisplayUTC.format(imageDatetime);
                } else {
                    display = sdfDisplayLoc.format(imageDatetime);
                }
                if(DEBUG) Log.d(TAG, "time for display: " + display);
                selectionTimesDisplay.add(display);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Counted from the display list, which gains an entry only when its time parsed.
        numLayers = selectionTimesDisplay.size();
        currentLayer = numLayers - 1;
        needsPause = true;
        incrementing = true;
        // The adapter keeps selectionTimesDisplay itself, which is why the refresh methods must
        // refill that object instead of assigning a new list.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, selectionTimesDisplay);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new TimesOnItemSelectedListener());
        // This is the time at spinner position 0, so the spinner's first selection of position 0
        // matches it and redraws nothing.
        currentTime = "_" + last24HourTimes.get(0).replace('.', '_');
        if(DEBUG) Log.d(TAG, "Initial default image time: " + currentTime);

        // Connect to location services...
        if(DEBUG) Log.d(TAG, "Creating, connecting to LocationClient...");
        // Connection results arrive in onConnected or onConnectionFailed on this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Location updates are requested only once onConnected runs, and onStop removes them
        // before disconnecting.
        mGoogleApiClient.connect();
        if(DEBUG) Log.d(TAG, "mGoogleApiClient created ok...");

        // Get a handle to the Map Fragment, then load all tiles...
        mMapView.getMapAsync(this);

        // Poll the time list every 15 minutes...
        CheckForNewImages checkTimesTask = new CheckForNewImages(this, SSEC_IMAGE_TIMES_URL + currentProduct.getProductId());
        // 900000 ms is 15 minutes, used as both first delay and period; the poll URL is fixed now,
        // so this task keeps polling this start's product.
        timer.schedule(checkTimesTask, 900000L, 900000L);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(DEBUG) Log.d(TAG, "onSaveInstanceState() in...");
        super.onSaveInstanceState(outState);
        if(DEBUG) Log.d(TAG, "Cur cat: " + currentCategory.getName() + ", Cur prd: " + currentProduct.getName());

        // Save the current category/product in order to restore state after a rotation or resume...
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // These names are what onStart looks up on a later fresh launch. A start without network
        // has no product to save.
        if (currentProduct != null) {
            // commit writes synchronously, so the names are stored before the activity can be
            // killed.
            SharedPreferences.Editor ep = prefs.edit();
            ep.putString(LAST_PRODUCT, currentProduct.getName());
            ep.putString(LAST_CATEGORY, currentCategory.getName());
            ep.commit();
        }

        // Read back in onCreate or onRestoreInstanceState after a recreation; the animation flags
        // are read only in onCreate.
        outState.putParcelable(Constants.CURRENT_PRODUCT, currentProduct);
        outState.putParcelable(Constants.CURRENT_CATEGORY, currentCategory);
        outState.putBoolean(KEY_ANIMATION_STATE, playing);
        outState.putBoolean(Constants.ANIM_LOOP_ROCK_KEY, rock);
        outState.putInt(Constants.ANIM_DWELL_KEY, currentSeekVal);
        outState.putInt(Constants.ANIM_DURATION_KEY, currentDuration);
        outState.putString(Constants.TIME_ZONE_KEY, currentTimeZone);
        // The index is stored, not timeInterval, and both readers turn it back into 2^listChoice.
        outState.putInt(Constants.TIME_INTERVAL_KEY, listChoice);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if(DEBUG) Log.d(TAG, "onStop() in...");
        if (mMapView != null) {
            // The camera saved here is what onMapReady moves back to when location is off or not
            // permitted.
            MapStateManager mgr = new MapStateManager(this);
            if (mMap != null) {
                mgr.saveMapState(mMap);
            }
        }

        // onStart connects a new client each time, so this one lets go of its location updates.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DEBUG) Log.d(TAG, "onCreate() in...");

        // Restore app state in case onCreate is called on free of resources...
        if (savedInstanceState != null) {
            Product savedProduct = savedInstanceState.getParcelable(Constants.CURRENT_PRODUCT);
            Category savedCategory = savedInstanceState.getParcelable(Constants.CURRENT_CATEGORY);
            // The category is taken only along with a product, and either flag makes onStart skip
            // its preference lookup.
            if (savedProduct != null) {
                if(DEBUG) Log.d(TAG, "New product from savedInstanceState: " + savedProduct.getName());
                invalidateOptionsMenu();
                currentProduct = savedProduct;
                currentCategory = savedCategory;
                fromSavedInstanceState = true;
            }

            // Get animation state...
            playing = savedInstanceState.getBoolean(KEY_ANIMATION_STATE, false);
            if(DEBUG) Log.d(TAG, "KLM playing flag from Bundle: " + playing);
            rock = savedInstanceState.getBoolean(Constants.ANIM_LOOP_ROCK_KEY, rock);
            currentSeekVal = savedInstanceState.getInt(Constants.ANIM_DWELL_KEY, currentSeekVal);
            currentDuration = savedInstanceState.getInt(Constants.ANIM_DURATION_KEY, currentDuration);
        } else {
            // No saved state, look for an Intent...
            Bundle b = getIntent().getExtras();
            if (b != null) {
                Product savedProduct = b.getParcelable(Constants.CURRENT_PRODUCT);
                Category savedCategory = b.getParcelable(Constants.CURRENT_CATEGORY);
                if (savedProduct != null) {
                    if(DEBUG) Log.d(TAG, "New product from Intent: " + savedProduct.getName());
                    invalidateOptionsMenu();
                    currentProduct = savedProduct;
                    currentCategory = savedCategory;
                    fromIntent = true;
                }
            }
        }

        // Here if we have a product/category Bundle or Intent, reset shared pref...
        if ((fromIntent) || (fromSavedInstanceState)) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ep = prefs.edit();
            ep.putString(LAST_PRODUCT, currentProduct.getName());
            ep.putString(LAST_CATEGORY, currentCategory.getName());
            ep.commit();
        }

        // Each instance gets its own timers because onDestroy cancels them, and a cancelled Timer
        // cannot schedule again.
        timer = new Timer();
        animationTimer = new Timer();

        // The display formatters get their zones before any formatting in onStart.
        sdfDisplayUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfDisplayLoc.setTimeZone(TimeZone.getDefault());

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // The tile URL's version parameter carries the installed version name.
            VERSION = "&version=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // ignore for now
        }

        // Obtain references to on-screen views...
        if(DEBUG) Log.d(TAG, "play/pause...");
        playPauseButton = (ImageButton) findViewById(R.id.playpause);
        playPauseButton.setOnClickListener(this);
        // The button starts in the state that was saved, so onResume's restart of the animation
        // matches the pause icon.
        if (playing) {
            playPauseButton.setSelected(true);
            playPauseButton.setImageResource(R.drawable.pause);
        } else {
            playPauseButton.setSelected(false);
            playPauseButton.setImageResource(R.drawable.play_button);
        }

        // Initialize time interval and time zone values from shared prefs...
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Preferences give the starting zone and interval; onRestoreInstanceState runs later and
        // overrides them from the bundle on a recreation.
        if (prefs.contains(Constants.TIME_ZONE_KEY)) {
            currentTimeZone = prefs.getString(Constants.TIME_ZONE_KEY, currentTimeZone);
        }
        if (prefs.contains(Constants.TIME_INTERVAL_KEY)) {
            listChoice = prefs.getInt(Constants.TIME_INTERVAL_KEY, listChoice);
            // e.g. a stored choice of 1 gives an interval of 2^1 = 2.
            timeInterval = (int)Math.pow(2.0, listChoice);
        }

        // ...and now for the map and location services stuff...
        if(DEBUG) Log.d(TAG, "Control UI loaded, about to init map...");
        // Map classes such as CameraUpdateFactory need the Maps library initialised before use.
        MapsInitializer.initialize(this);
        mMapView = (MapView) findViewById(R.id.wxmap);

        if (savedInstanceState == null) {
            Bundle mapState = new Bundle();
            mapState.putParcelable(Constants.CURRENT_PRODUCT, currentProduct);
            mapState.putParcelable(Constants.CURRENT_CATEGORY, currentCategory);
        }

        // Create a basic GoogleMap...
        mMapView.onCreate(new Bundle());
    }


    // Wrap tile layer creation in an inner class so we can access the position number
    private void addTileLayer(final int position) {
        // Tiles are 256 by 256 pixels. position is fixed per overlay, while the time, step,
        // product and lines are read each time a tile is requested, so a cache clear alone makes
        // an overlay show new settings.
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int z) {

                // Transform the current imageTime into a value suitable for URL tag. Until
                // updateTileLayers replaces them, overlays made for a shorter interval may ask past
                // the end of the times; they get no tile.
                if (position * timeInterval >= last24HourTimes.size())
                    return null;
                // Position 0 is the newest time; e.g. position 3 with a step of 2 reads
                // last24HourTimes[6].
                String tNum = "_" + last24HourTimes.get(position * timeInterval).replace('.', '_');

                // Locale.US makes x, y and z print as ASCII digits. The product, time tag, lines,
                // device, client and version parts are joined into the pattern before formatting.
                String s = String.format(Locale.US, Constants.REALEARTH_URL_FORMAT_BEG +
                        currentProduct.getProductId() +
                        tNum + SSEC_MAP_URL_FORMAT_END + currentMap +
                        DEVICE + CLIENT + VERSION, x, y, z);

                if(DEBUG) Log.d(TAG, "URL: " + s);

                URL url = null;
                try {
                    url = new URL(s);
                } catch (MalformedURLException e) {
                    // The error goes up to the map's tile loader instead of giving a null URL.
                    throw new AssertionError(e);
                }
                return url;
            }
        };

        if(DEBUG) Log.d(TAG, "tileProvider: " + tileProvider);
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        if(DEBUG) Log.d(TAG, "TOO default Z-index: " + tileOverlayOptions.getZIndex());
        // With 6 layers, position 0 (newest) gets z-index 6 and position 5 (oldest) gets 1, so the
        // newest is drawn on top.
        tileOverlayOptions.zIndex(Math.abs(position - (numLayers - 1)) + 1);
        // 0.1 means the tiles are 10% see-through over the base map.
        tileOverlayOptions.transparency(.1f);
        if(DEBUG) Log.d(TAG, "TOO new Z-index: " + tileOverlayOptions.getZIndex());
        // mMap must already be set; this runs only from onMapReady and from updateTileLayers,
        // which returns while mMap is null.
        mTileOverlay.add(mMap.addTileOverlay(tileOverlayOptions.tileProvider(tileProvider)));
    }


    public int getListChoice(){
        return this.listChoice;
    }


    public void setListChoice(int listChoice){
        this.listChoice = listChoice;
    }


    public String getCurrentTimeZone(){
        return currentTimeZone;
    }


    public void setCurrentTimeZone(String currentTimeZone){
        // Writes the static field, so the zone also holds for a recreated instance.
        MainActivity.currentTimeZone = currentTimeZone;
    }


    private void goToCurrentLocation(Location loc) {
        if (loc == null) {
            Toast.makeText(this, "Current location isn't available", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Moving to new location", Toast.LENGTH_SHORT).show();
            // The camera keeps the map's present zoom and only moves its centre.
            LatLng target = new LatLng(loc.getLatitude(), loc.getLongitude());
            if (mMap != null) {
                // The map object itself serves as the lock for this camera move.
                synchronized(mMap) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, mMap.getCameraPosition().zoom);
                    mMap.moveCamera(update);
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_products:
                if(DEBUG) Log.d(TAG, "Products selected...");
                intent = new Intent(this, CategoriesActivity.class);
                // CategoriesActivity gets the whole tree, Favorites included, through
                // SingletonClass rather than through Intent extras.
                SingletonClass.getInstance().setTopList(allProducts);
                startActivity(intent);
                return true;
            case R.id.action_about:
                if(DEBUG) Log.d(TAG, "About selected...");
                new InfoDialog().show(getFragmentManager(), "RealEarth");
                return true;
            case R.id.action_time:
                if(DEBUG) Log.d(TAG, "Time Options selected...");
                // A zone tapped in a dialog that was cancelled is not carried over.
                timeZoneSwitch = false;
                new TimeDialog().show(getFragmentManager(), "RealEarth");
                return true;
            case R.id.action_anim_control:
                if(DEBUG) Log.d(TAG, "Animation Options selected...");
                new AnimationDialog().show(getFragmentManager(), "RealEarth");
                return true;
            case R.id.action_loc_svcs:
                if(DEBUG) Log.d(TAG, "Location Services toggled...");
                try {
                    // Without location permission the call throws SecurityException and the flag
                    // stays as it was.
                    if (locServicesOn) {
                        mMap.setMyLocationEnabled(false);
                        locServicesOn = false;
                    } else {
                        mMap.setMyLocationEnabled(true);
                        locServicesOn = true;
                    }
                } catch (SecurityException se) {
                    if(DEBUG) Log.d(TAG, "Location Services not allowed on this device");
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_map_labels:
                if(DEBUG) Log.d(TAG, "Map Base/Labels toggled...");
                // MAP_TYPE_NONE removes the base map and leaves only the image overlays.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mapLabelsOn = false;
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapLabelsOn = true;
                }
                for (TileOverlay t : mTileOverlay) {
                    t.clearTileCache();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_map_lines:
                if(DEBUG) Log.d(TAG, "Map Lines toggled...");
                // getTileUrl reads currentMap when a tile is requested, so clearing each cache
                // below refetches the tiles with or without lines.
                if (currentMap.equals(SSEC_MAP_OFF)) {
                    currentMap = SSEC_MAP_ON;
                } else {
                    currentMap = SSEC_MAP_OFF;
                }
                for (TileOverlay t : mTileOverlay) {
                    t.clearTileCache();
                }
                return super.onOptionsItemSelected(item);

            case R.id.action_favorites:
                if (inFaves) {
                    if(DEBUG) Log.d(TAG, "Removing prod from faves...");

                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    Gson g = new Gson();
                    // A product with no stored entry gives null here, and then nothing is removed.
                    String [] strArray = g.fromJson(prefs.getString(currentProduct.getProductId(), null), String[].class);
                    if (strArray != null) {
                        // cIdx is the category name index, nIdx the product name index...
                        int nIdx = 1, cIdx = 0;
                        // Index 0 holds the category name and index 1 the product name, the order
                        // the add branch writes them.
                        String catName = strArray[cIdx];
                        String prodName = strArray[nIdx];

                        // Remove the detail record...
                        ArrayList<Product> faves = allProducts.get(favesIndex).getProducts();
                        int idx = 0;
                        boolean found = false;
                        for (Product p : faves) {
                            if (p.getProductId().equals(currentProduct.getProductId())) {
                                found = true;
                                break;
                            }
                            idx++;
                        }
                        if (found) {
                            // Removing by index after the loop keeps the list from being changed
                            // while it is iterated.
                            faves.remove(idx);
                            // Only a Favorites category shown from an Intent needs the new list.
                            if (currentCategory.getName().equals(FAVORITES_CATEGORY))
                                currentCategory.setProducts(faves);
                            editor.remove(currentProduct.getProductId());
                            editor.commit();
                        }

                        // Now roll back to the category the user had been looking at...
                        for (Category c : allProducts) {
                            if (c.getName().equals(catName)) {
                                currentCategory = c;
                                for (Product p : c.getProducts()) {
                                    if (p.getName().equals(prodName)) {
                                        currentProduct = p;
                                    }
                                }
                            }
                        }

                        // Set UI text and menu item label...
                        TextView categoryTV = (TextView) findViewById(R.id.category_label);
                        categoryTV.setText(currentCategory.getName());
                        item.setTitle("Add to Favorites");
                        inFaves = false;

                        // Now create an alert dialog for the removal...
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Favorites Change");
                        alert.setMessage(currentProduct.getName() +
                                " has been removed from your Favorites");
                        alert.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.create().show();
                    }
                } else {
                    if(DEBUG) Log.d(TAG, "Adding prod to faves...");

                    // Save this to preferences...
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    Gson g = new Gson();
                    // The JSON array of category name then product name is the value that onStart
                    // and the remove branch read back, keyed by product ID.
                    List<String> list = new ArrayList<String>();
                    list.add(currentCategory.getName());
                    list.add(currentProduct.getName());
                    String CurrentProd = g.toJson(list);
                    editor.putString(currentProduct.getProductId(), CurrentProd);
                    editor.commit();

                    // Now add this product to the Favorites category...
                    ArrayList<Product> faves = allProducts.get(favesIndex).getProducts();
                    // A new Product carries only the ID and name; the original stays in its own
                    // category.
                    Product p = new Product(currentProduct.getProductId(),
                            currentProduct.getName(), "");
                    faves.add(p);
                    // Sorted at once so Favorites keeps the order onStart gives it.
                    Collections.sort(faves);

                    // Set menu item label...
                    item.setTitle("Remove from Favorites");
                    inFaves = true;

                    // Now create an alert dialog for the addition...
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Favorites Change");
                    alert.setMessage(currentProduct.getName() +
                            " has been added to your Favorites.\nIt can be found in category: Favorites > " +
                            currentProduct.getName());
                    alert.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.create().show();
                }
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(DEBUG) Log.d(TAG, "onPrepareOptionsMenu in...");

        TextView categoryTV = (TextView) findViewById(R.id.category_label);
        // With no category the label shows the default product name, as after a start that found
        // no network.
        if (currentCategory == null) {
            categoryTV.setText(DEFAULT_PRODUCT_NAME);
        } else {
            categoryTV.setText(currentCategory.getName());
        }

        TextView productTV = (TextView) findViewById(R.id.product_label);
        if (currentProduct == null) {
            productTV.setText("Global Imagery");
        } else {
            productTV.setText(currentProduct.getName());
        }

        // Determine if the current selection is a favorite and change menu item...
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        MenuItem item = menu.findItem(R.id.action_favorites);
        // Favorite status comes from shared preferences keyed by product ID. With no network at
        // start there is no current product, and so no favorite.
        if (currentProduct != null && prefs.contains(currentProduct.getProductId())) {
            item.setTitle("Remove from Favorites");
            inFaves = true;
        } else {
            item.setTitle("Add to Favorites");
            inFaves = false;
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(DEBUG) Log.d(TAG, "onConnectionFailed...");

        if(DEBUG) Log.d(TAG, "Result err msg: " + connectionResult.getErrorMessage());
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        // With location off, no updates are requested and mLocation keeps its last value.
        if (locServicesOn) {
            if(DEBUG) Log.i(TAG, "Connected to location service");
        } else {
            return;
        }

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates come about every hour, and no faster than every two minutes when other apps get
        // fixes.
        mLocationRequest.setInterval(3600000L);            // 1 hr in msecs
        mLocationRequest.setFastestInterval(120000L);      // 2 min in msecs

        // Requires ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission
        try {
            // This request leads to onLocationChanged()...
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            // May be null when the device has no recent fix; onLocationChanged fills mLocation
            // later.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation != null) {
                Log.d(TAG, "Lat: " + mLocation.getLatitude());
                Log.d(TAG, "Lon: " + mLocation.getLongitude());
                goToCurrentLocation(mLocation);
            }  else {
                Log.d(TAG, "NULL LOCATION");
            }
        } catch (SecurityException se) {
            if(DEBUG) Log.d(TAG, "KLM SecurityException");
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Intentionally blank...
    }


    @Override
    public void onLocationChanged(Location location) {
        if(DEBUG) Log.d(TAG, "onLocationChanged...");
        // The fix is only stored; the camera moves on a my-location tap or on the next onMapReady.
        mLocation = location;
    }


    // Callback when one of the on-screen buttons is tapped...
    @Override
    public void onClick(View v) {
        if ((v.getId() == R.id.stop) && (DEBUG))
            Log.d(TAG, "Stop button clicked...");

        if (v.getId() == R.id.playpause) {
            if(DEBUG) Log.d(TAG, "Play button clicked...");

            // In general, don't bother to animate a single image...
            if (selectionTimes.size() <= 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Alert: Only 1 image exists for this product");
                builder.setMessage("RealEarth cannot animate this product.");
                builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // Below, let's "cancel" (i.e. stop) the timer task if it was playing;
            // start-up a new timer task if it was stopped (i.e. start animating)...
            if (playing) {
                if(DEBUG) Log.d(TAG, "was playing, cancel timer and null the task...");
                // The task is cancelled and the frame state set back, so the next play starts from
                // the newest image.
                animationTask.cancel();
                animationTask = null;
                animationTimer.purge();
                currentLayer = numLayers - 1;
                needsPause = true;
                incrementing = true;
                for (int i = 0; i < mTileOverlay.size(); i++) {
                    mTileOverlay.get(i).setVisible(false);
                }
                // After a rotation the map may not have added the overlays yet.
                if (mTileOverlay.size() != 0)
                    mTileOverlay.get(currentLayer).setVisible(true);
                playPauseButton.setImageResource(R.drawable.play_button);
                // Returns the spinner to position 0, the newest time, matching the overlay just
                // shown.
                mSpinner.setSelection(0);
                v.setSelected(false);
                playing = false;
            } else {
                if(DEBUG) Log.d(TAG, "was NOT playing, start new TimerTask...");
                // The new task starts from currentLayer, which every stop leaves at the newest
                // image.
                animationTask = new AnimationTimerTask();
                if(DEBUG) Log.d(TAG, "scheduling new TimerTask...");
                animationTimer.schedule(animationTask, 0L, currentDuration);
                if(DEBUG) Log.d(TAG, "toggle button states and wrap up...");
                playPauseButton.setImageResource(R.drawable.pause);
                v.setSelected(true);
                playing = true;
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap map) {
        if(DEBUG) Log.d(TAG, "onMapReady...");

        mMap = map;

        // The static flag keeps the chosen base map across recreations.
        if (mapLabelsOn) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }

        // Adding from position numLayers - 1 down to 0 puts the oldest at mTileOverlay index 0 and
        // the newest last, the order currentLayer and the spinner mapping assume.
        for (int i = numLayers - 1; i >= 0; i--) {
            addTileLayer(i);
        }

        // With neither permission granted, the saved camera is restored and the method returns
        // before either my-location listener is set.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            if(DEBUG) Log.d(TAG, "NO, NOT OK TO USE LOC SVCS");
            MapStateManager mgr = new MapStateManager(this);
            CameraPosition position = mgr.getSavedCameraPosition();
            if (position != null) {
                if(DEBUG) Log.d(TAG, "Restored state, Lat: " + position.target.latitude +
                        ", Lon: " +  position.target.longitude);
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
                if (update != null) {
                    mMap.moveCamera(update);
                }
            }
            return;
        } else {
            // Granted permission lets the my-location layer follow the menu toggle.
            mMap.setMyLocationEnabled(locServicesOn);
        }

        if (!locServicesOn) {
            if(DEBUG) Log.d(TAG, "Loc Svcs OFF, moving to saved lat/lon state...");

            mMap.setOnMyLocationButtonClickListener(this);

            MapStateManager mgr = new MapStateManager(this);
            CameraPosition position = mgr.getSavedCameraPosition();
            if (position != null) {
                if(DEBUG) Log.d(TAG, "Restored state, Lat: " + position.target.latitude +
                        ", Lon: " +  position.target.longitude);
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
                if (update != null) {
                    mMap.moveCamera(update);
                }
            }
        } else {
            if(DEBUG) Log.d(TAG, "Loc Svcs ON, moving to last known location...");

            // Move the map view to the last known location...
            if (mLocation != null) {
                goToCurrentLocation(mLocation);
            }
        }

        // This listener replaces the one set above. Returning true tells the map the click is
        // handled, so only this move to the last fix at zoom 6 happens.
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if(DEBUG) Log.d(TAG, "Location click override, setting appropriate zoom...");
                if (mLocation != null) {
                    CameraUpdate update =
                            CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), DEFAULT_ZOOM);
                    mMap.moveCamera(update);
                }
                return true;
            }
        });
    }


    public void goToCategory(View v) {
        if(DEBUG) Log.d(TAG, "goToCategory...");

        Intent intent = new Intent(this, CategoriesActivity.class);
        SingletonClass.getInstance().setTopList(allProducts);
        // The category is found by name, and its index in the tree is what CategoriesActivity
        // receives.
        int index = 0;
        for (Category c : allProducts) {
            if (c.getName().equals(currentCategory.getName())) {
                break;
            }
            index++;
        }
        if(DEBUG) Log.d(TAG, "Category index: " + index);
        intent.putExtra(CURRENT_CATEGORY_INDEX, index);
        startActivity(intent);
    }


    public void goToProduct(View v) {
        if(DEBUG) Log.d(TAG, "goToProduct...");

        Intent intent = new Intent(this, ProductsActivity.class);
        // The product list, the category and the index of the current product, matched by name, go
        // to ProductsActivity as Intent extras.
        intent.putExtra(CAT_PRODUCTS, currentCategory.getProducts());
        intent.putExtra(Constants.CURRENT_CATEGORY, currentCategory);
        if(DEBUG) Log.d(TAG, "Cur Cat Name: " + currentCategory.getName());
        if(DEBUG) Log.d(TAG, "Cur Prd Name: " + currentProduct.getName());

        int index = 0;
        for (Product p : currentCategory.getProducts()) {
            if (p.getName().equals(currentProduct.getName())) {
                break;
            }
            index++;
        }
        if(DEBUG) Log.d(TAG, "Product index: " + index);
        intent.putExtra(CURRENT_PRODUCT_INDEX, index);
        startActivity(intent);
    }


    private class TimesOnItemSelectedListener implements AdapterView.OnItemSelectedListener {


        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Picks are ignored while playing because each animation tick sets the spinner itself.
            if (!playing) {
                String time = "_" + selectionTimes.get(pos).replace('.', '_');
                if (!time.equals(currentTime)) {
                    currentTime = time;
                    if (mTileOverlay.size() != 0) {
                        for (TileOverlay t : mTileOverlay) {
                            t.clearTileCache();
                        }
                        for (int i = 0; i < mTileOverlay.size(); i++) {
                            mTileOverlay.get(i).setVisible(false);
                        }
                        // With 6 layers, position 0 maps to mTileOverlay[5], the newest, and
                        // position 5 to mTileOverlay[0].
                        int mapIdx = Math.abs(pos - (numLayers - 1));
                        mTileOverlay.get(mapIdx).setVisible(true);
                    }
                }
            }
        }


        public void onNothingSelected(AdapterView<?> parent) {
        }

    }


    private class AnimationTimerTask extends TimerTask {

        public void run() {
            // The timer thread only posts; the frame change runs on the UI thread through handler.
            handler.post(new Runnable() {
                public void run() {

                    if(DEBUG) Log.d(TAG, "ANIMATE, layer: " + currentLayer + ", current duration: " +
                            currentDuration + ", num layers: " + numLayers);

                    // Check for a layer that is out-of-bounds, or if we are in the pause
                    // (i.e. will pause "needsPause" == true) state. Correct the currentLayer
                    // if we are in any of these states...
                    if (!rock) {
                        currentLayer++;
                        if (currentLayer == numLayers) {
                            if (needsPause) {
                                needsPause = false;
                                currentLayer--;
                            } else {
                                needsPause = true;
                                currentLayer = 0;
                            }
                        }
                    } else {
                        // Rock mode, 6 layers: at the top the newest frame is held for two ticks
                        // before the direction turns. Going down, the first arrival at 0 clears
                        // needsPause and steps back to 1; the next shows 0 and turns upward.
                        if (incrementing) {
                            currentLayer++;
                            if (currentLayer == numLayers) {
                                if (needsPause) {
                                    needsPause = false;
                                } else {
                                    needsPause = true;
                                    incrementing = false;
                                }
                                currentLayer--;
                            }
                        } else {
                            currentLayer--;
                            if (currentLayer == 0) {
                                if (needsPause) {
                                    needsPause = false;
                                    currentLayer++;
                                } else {
                                    needsPause = true;
                                    incrementing = true;
                                }
                            }
                        }
                    }

                    // Make all layers transparent don't waste resources
                    // on layer(s) that we won't show...
                    for (int i = 0; i < mTileOverlay.size(); i++) {
                        // Every overlay is hidden first, so exactly one shows after this tick.
                        mTileOverlay.get(i).setVisible(false);
                    }

                    // Make one layer visible, once the map has added them
                    if (mTileOverlay.size() != 0)
                        mTileOverlay.get(currentLayer).setVisible(true);

                    // Update the on-screen timestamp...
                    int idx = Math.abs(currentLayer - (numLayers - 1));
                    mSpinner.setSelection(idx);
                }
            });
        }
    }



    @Override
    public void onDialogInfoSelected(DialogFragment dialog){
    }


    @Override
    public void onDialogAnimSelected(DialogFragment dialog){
        if(Constants.DEBUG) Log.d(TAG, "Callback from speed dialog...");

        AnimationDialog diag = (AnimationDialog) dialog;

        // Only change the animation duration if a change was requested...
        int newSeekVal = diag.getSeekVal();
        if (newSeekVal != currentSeekVal) {
            int changeCheckBase = currentSeekVal / 10;
            int changeCheckNew = newSeekVal / 10;
            if (changeCheckBase != changeCheckNew) {
                // currentSeekVal moves only when the bucket changes, so later checks compare
                // against the last accepted value.
                currentSeekVal = newSeekVal;
                rateChanged = true;
                if(Constants.DEBUG) Log.d(TAG, "Change in animation rate...");
                // Buckets 0 to 10 run from 800 ms down to 75 ms, so a value of 100 gives bucket 10
                // and 75 ms.
                switch (changeCheckNew) {
                    case 0:
                        currentDuration = 800;
                        break;
                    case 1:
                        currentDuration = 700;
                        break;
                    case 2:
                        currentDuration = 600;
                        break;
                    case 3:
                        currentDuration = 500;
                        break;
                    case 4:
                        currentDuration = 400;
                        break;
                    case 5:
                        currentDuration = 300;
                        break;
                    case 6:
                        currentDuration = 250;
                        break;
                    case 7:
                        currentDuration = 200;
                        break;
                    case 8:
                        currentDuration = 150;
                        break;
                    case 9:
                        currentDuration = 100;
                        break;
                    case 10:
                        currentDuration = 75;
                        break;
                    default:
                        currentDuration = INITIAL_DURATION;
                }
            }
        }

        // Save user-selected values to shared preferences...
        if (rateChanged || modeChanged) {
            // The mode and speed are stored together whenever either changed.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ep = prefs.edit();

            ep.putBoolean(Constants.ANIM_LOOP_ROCK_KEY, rock);
            if(Constants.DEBUG) Log.d(TAG, "Storing new shared pref seek val: " + currentSeekVal);
            ep.putInt(Constants.ANIM_DWELL_KEY, currentSeekVal);
            ep.putInt(Constants.ANIM_DURATION_KEY, currentDuration);
            ep.commit();

            // If we are on the fly changing an animation delay, re-start the timer...
            if (playing) {
                // The timer keeps a task's period, so a new task is needed for the new duration;
                // the frame state also goes back to the newest image.
                animationTask.cancel();
                animationTask = null;
                animationTimer.purge();
                currentLayer = numLayers - 1;
                needsPause = true;
                incrementing = true;
                animationTask = new AnimationTimerTask();
                if(DEBUG) Log.d(TAG, "scheduling new TimerTask...");
                animationTimer.schedule(animationTask, 0L, currentDuration);
            }

            rateChanged = false;
            modeChanged = false;
        }
    }

    @Override
    public void onDialogAnimCanceled(AnimationDialog dialog){
        // The radio clicks already flipped rock while the dialog was open, so a cancel with a
        // pending mode change flips it back.
        if (modeChanged) {
            if (rock) {
                rock = false;
            } else {
                rock = true;
            }
            modeChanged = false;
        }
    }


    public void onRadioButtonClicked(View view) {
        // Runs for radio buttons in both the animation and time dialogs, told apart by view ID.
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.anim_loop:
                if (checked) {
                    if (rock) {
                        if(Constants.DEBUG) Log.d(TAG, "Switched to loop...");
                        // A second flip brings back the mode the dialog opened with.
                        rock = false;
                        modeChanged = !modeChanged;
                    } else {
                        // Choosing the mode already in force clears any pending change.
                        modeChanged = false;
                    }
                }
                break;

            case R.id.anim_rock:
                if (checked) {
                    if (!rock) {
                        if(Constants.DEBUG) Log.d(TAG, "Switched to rock...");
                        rock = true;
                        modeChanged = !modeChanged;
                    } else {
                        modeChanged = false;
                    }
                }
                break;

            case R.id.tz_loc:
                if (checked) {
                    if(DEBUG) Log.d(TAG, "Radio button toggled to Local time...");
                    // Only a zone different from the present one arms the switch; tapping the
                    // present zone disarms it.
                    if (!currentTimeZone.equals(Constants.TIME_LOCAL)) {
                        timeZoneSwitch = true;
                    } else {
                        timeZoneSwitch = false;
                    }
                }
                break;

            case R.id.tz_utc:
                if (checked) {
                    if(DEBUG) Log.d(TAG, "Radio button toggled to UTC time...");
                    if (!currentTimeZone.equals(Constants.TIME_UTC)) {
                        timeZoneSwitch = true;
                    } else {
                        timeZoneSwitch = false;
                    }
                }
                break;
        }
    }



    @Override
    public void onDialogTimeSelected(DialogFragment dialog){
        boolean refresh = false;

        // User pressed OK on the time options dialog. Reset the image list
        // as required and redraw all Google maps tiles accordingly...
        listChoice = ((TimeDialog) dialog).getCurrentSelection();
        if(DEBUG) Log.d(TAG, "Callback from time selection dialog, choice index: " + listChoice);
        if(DEBUG) Log.d(TAG, "...and Time Zone of: " + currentTimeZone);

        // Save user-selected image time step interval value to shared preferences...
        if ((listChoice == 0) && (timeInterval != 1)) {
            timeInterval = 1;
            refresh = true;
        }
        if ((listChoice == 1) && (timeInterval != 2)) {
            timeInterval = 2;
            refresh = true;
        }
        if ((listChoice == 2) && (timeInterval != 4)) {
            timeInterval = 4;
            refresh = true;
        }

        // Clearing the caches makes every overlay request tiles again with the new step.
        if (refresh) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ep = prefs.edit();
            ep.putInt(Constants.TIME_INTERVAL_KEY, listChoice);
            ep.commit();
            for (TileOverlay t : mTileOverlay) {
                t.clearTileCache();
            }
        }

        // Check if we need to switch to/from a new Time Zone value...
        if (timeZoneSwitch) {
            // The zone flips to the other value and is stored with the time choice.
            if (!currentTimeZone.equals(Constants.TIME_LOCAL)) {
                currentTimeZone = Constants.TIME_LOCAL;
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ep = prefs.edit();
                ep.putString(Constants.TIME_ZONE_KEY, Constants.TIME_LOCAL);
                ep.putInt(Constants.TIME_INTERVAL_KEY, listChoice);
                ep.commit();
            } else {
                currentTimeZone = Constants.TIME_UTC;
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ep = prefs.edit();
                ep.putString(Constants.TIME_ZONE_KEY, Constants.TIME_UTC);
                ep.putInt(Constants.TIME_INTERVAL_KEY, listChoice);
                ep.commit();
            }
            refresh = true;
            timeZoneSwitch = false;
        }

        if (refresh) {
            // Rebuilds the spinner text for the new step or zone, and the overlays if their count
            // changed.
            updateTimeList();
        } else {
            if(DEBUG) Log.d(TAG, "Nothing to do, same as previous selection...");
        }
    }

    /**
     * Refills the spinner lists in place, since the adapter holds these same list objects.
     * numLayers and the overlays follow the new count of times. onStart must have built
     * selectionTimes, adapter and last24HourTimes first.
     */
    private void updateTimeList() {
        selectionTimes.clear();
        selectionTimesDisplay.clear();
        // Same bound as in onStart: with a step of 2 and 7 times, indices 0, 2, 4 and 6 give four
        // entries.
        for (int i = 0; i<NUM_IMAGES; i++) {
            if ((timeInterval * i) < last24HourTimes.size()) {
                String currentImage = last24HourTimes.get(timeInterval * i);
                selectionTimes.add(currentImage);

                try {
                    // sdfServer's UTC zone was set in onStart.
                    Date imageDatetime = sdfServer.parse(currentImage);
                    String display;
                    if (currentTimeZone.equals(Constants.TIME_UTC)) {
                        display = sdfDisplayUTC.format(imageDatetime);
                    } else {
                        display = sdfDisplayLoc.format(imageDatetime);
                    }
                    if(DEBUG) Log.d(TAG, "time for display: " + display);
                    selectionTimesDisplay.add(display);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // The adapter is told the refilled lists changed so the spinner redraws.
        adapter.notifyDataSetChanged();
        numLayers = selectionTimesDisplay.size();
        currentLayer = numLayers - 1;
        // numLayers and currentLayer must be set first, since updateTileLayers compares the
        // overlay count to numLayers and adds that many overlays.
        updateTileLayers();
    }


    /**
     * Adds the tile overlays anew, one per shown time as onMapReady adds them, when their count no
     * longer matches numLayers. The newest time then shows, so the time list goes back to it.
     */
    private void updateTileLayers() {
        // Returns while the map is not ready, since onMapReady will add the right number, and when
        // the count is unchanged, since cache clears refresh those overlays.
        if (mMap == null || mTileOverlay.size() == numLayers) {
            return;
        }
        for (TileOverlay t : mTileOverlay) {
            // Old overlays are taken off the map before the list is emptied, so none stays drawn.
            t.remove();
        }
        mTileOverlay.clear();
        for (int i = numLayers - 1; i >= 0; i--) {
            addTileLayer(i);
        }
        // The newest overlay sits on top and draws, so the spinner is moved to position 0 to
        // match.
        mSpinner.setSelection(0);
    }


    /**
     * Async Task is finished. Refresh the current product's on-screen
     * spinner list (and possibly any Maps) to show most recent data.
     *
     * @param theList newly retrieved image times, newest first
     */
    public void refreshImageTimes(List<String> theList) {
        if(DEBUG) Log.d(TAG, "Callback from async task to get new image time list...");

        // Nothing to refresh without a new list...
        if (theList == null) {
            return;
        }

        // Only the newest time is compared, so a list whose first entry is unchanged is ignored
        // even if older entries differ.
        String tNew = theList.get(0);
        String tFirst = last24HourTimes.get(0);
        String tLst = last24HourTimes.get(last24HourTimes.size()-1);
        if(DEBUG) Log.d(TAG, "tNew: " + tNew + ", tFirst: " + tFirst + ", tLst: " + tLst);

        // Only refresh the time list if there is actually a new image (i.e.
        // check time(s) during "refresh" before actually doing anything)...
        if (tNew.equals(tFirst)) {
            // Do nothing...
        } else {
            // We have successfully retrieved new image times. Add them to the
            // spinner list and force a redraw. If we had a previous value selected
            // we'll disrupt the user a little bit, but nothing critical. Note that
            // after spinner list repopulation we are not animating. Set currentLayer
            // to show only most recent image and wait for the user to hit Play...
            last24HourTimes = theList;
            selectionTimes.clear();
            selectionTimesDisplay.clear();

            // Refilled into the same list objects the adapter holds, with the same bound as
            // onStart.
            for (int i = 0; i<NUM_IMAGES && (timeInterval * i) + 1 <= last24HourTimes.size(); i++) {
                String currentImage = last24HourTimes.get(timeInterval * i);
                selectionTimes.add(currentImage);

                try {
                    Date imageDatetime = sdfServer.parse(currentImage);
                    String display;
                    if (currentTimeZone.equals(Constants.TIME_UTC)) {
                        display = sdfDisplayUTC.format(imageDatetime);
                    } else {
                        display = sdfDisplayLoc.format(imageDatetime);
                    }

                    if(DEBUG) Log.d(TAG, "time for display: " + display);
                    selectionTimesDisplay.add(display);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            adapter.notifyDataSetChanged();
            // A changed count rebuilds the overlays below, and the frame state goes back to the
            // newest image.
            numLayers = selectionTimesDisplay.size();
            currentLayer = numLayers - 1;
            needsPause = true;
            incrementing = true;
            updateTileLayers();
            // currentTime names the time that the list shows, as a pick compares against it.
            currentTime = "_" + selectionTimes.get(mSpinner.getSelectedItemPosition()).replace('.', '_');

            // Now let's update all the Maps with this new time...
            for (TileOverlay t : mTileOverlay) {
                // Overlays read last24HourTimes when tiles are requested, so clearing every cache
                // shows the new times.
                t.clearTileCache();
            }
        }
    }

    // Show the current coordinates and move the map there...
    @Override
    public boolean onMyLocationButtonClick() {
        // If no current location exists (e.g. no network or
        // some other problem), let user know...
        if (mLocation == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error: Location Services disabled");
            alert.setMessage("Please check your settings and enable location services for this" +
                    " feature. Then restart RealEarth.");
            alert.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.create().show();

            // Returning false lets the map carry out its own handling of the tap.
            return false;
        } else {
            double lat = mLocation.getLatitude();
            double lon = mLocation.getLongitude();

            String latSign = " N";
            String lonSign = " E";
            if (lat < 0)
                latSign = " S";
            // A longitude of exactly 0 is labelled W, and a latitude of 0 is labelled N.
            if (lon <= 0)
                lonSign = " W";

            // The suffix gives the sign, so the converted values are unsigned.
            String displayLat = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS) + latSign;
            String displayLon = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS) + lonSign;

            Toast.makeText(this, "Location: " + displayLat + ", " + displayLon,
                    Toast.LENGTH_LONG).show();

            goToCurrentLocation(mLocation);

            return true;
        }
    }
}
