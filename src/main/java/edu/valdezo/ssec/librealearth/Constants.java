/*
 * Holds the app's shared static values: a logging switch, string keys for bundles and saved
 * preferences, and base addresses for image and info requests. The dialogs look up their saved
 * animation and time settings by these key strings, so changing one orphans any value already
 * stored under it.
 */
package edu.valdezo.ssec.librealearth;

public class Constants {

    /**
     * Not final and never assigned here, so it starts false and all debug logging stays off until
     * some code sets it.
     */
    public static boolean DEBUG;
    
    // keys for retrieving bundle data
    public static final String CURRENT_CATEGORY = "CURRENT_CATEGORY";
    public static final String CURRENT_PRODUCT = "CURRENT_PRODUCT";
    
    public static final String TIME_LOCAL = "TIME_LOCAL";
    public static final String TIME_UTC = "TIME_UTC";
    public static final String MAP_KEY = "MAP";
    
    public static final String ZOOM_KEY = "zoom_key";
    public static final String ANIM_LOOP_ROCK_KEY = "anim_mode_key";
    public static final String ANIM_DWELL_KEY = "anim_dwell_key";
    public static final String ANIM_DURATION_KEY = "anim_duration_key";
    public static final String TIME_ZONE_KEY = "time_zone_key";
    public static final String TIME_INTERVAL_KEY = "time_interval_key";

    /**
     * Base URL of the RealEarth API: the system property realearth.server, else the public server.
     */
    public static final String REALEARTH_SERVER = System.getProperty("realearth.server", "https://realearth.ssec.valdezo.edu");

    /**
     * Built once from REALEARTH_SERVER when the class loads, so setting the property afterwards
     * does not change it.
     */
    public static final String REALEARTH_URL_FORMAT_BEG = REALEARTH_SERVER + "/api/image?products=";
    public static final String ISEE_URL_FORMAT_BEG = "https://isee.ssec.valdezo.edu/api/image?products=";
    public static final String GOES_URL_FORMAT_BEG = "https://goes.ssec.valdezo.edu/api/image?products=";
}
