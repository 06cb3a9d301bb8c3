/*
 * Collects the app's shared fixed values: intent extra keys, feed and service addresses, map layer
 * and list identifiers with their numeric codes, service task codes, cache lifetimes, dialog, menu
 * and tab codes, and default settings values. Most fields are compile-time constants, which the
 * compiler copies into the code that uses them. A few are computed when the class initializes:
 * PACKAGE_NAME, the substituted news feed address, the millisecond cache values and the default
 * ringtone. Defaults that hold several values are single strings joined with LIST_MULTI_SEPARATOR.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.provider.Settings;

/**
 * Declared abstract so it can't be instantiated; it has only static members, so callers read
 * values as Constants.NAME.
 */
public abstract class Constants {

  /** Custom Constants **/
  public final static boolean DEBUG = true;
  public final static String TAG = "NOAH";
  /**
   * Read by reflection when the class initializes, so it follows the package declared at the top
   * instead of a copied string; unlike the literals, it isn't a compile-time constant.
   */
  public final static String PACKAGE_NAME = Constants.class.getPackage().getName();

  /** Intent Extra - Service Data **/
  public final static String EXTRA_SERVICE_TASK = "service_task";

  /** Intent Extra Map Layer Details **/
  public final static String EXTRA_HTML_CONTENT = "intent_html";
  /**
   * An extra must be read back under the same key string it was put under; a mismatched key makes
   * Intent's getters return null or the given default.
   */
  public final static String EXTRA_HTML_CONTENT_URL = "intent_html_url";
  public final static String EXTRA_HTML_CONTENT_TITLE = "intent_html_title";
  public final static String EXTRA_HTML_CONTENT_SUBTITLE = "intent_html_subtitle";
  public final static String EXTRA_KML_PLACEMARK = "intent_kml_placemark";
  public final static String EXTRA_KML_PLACEMARK_ID = "intent_kml_placemark_id";
  public final static String EXTRA_KML_PLACEMARK_NAME = "intent_kml_placemark_name";
  public final static String EXTRA_KML_PLACEMARK_DESCRIPTION = "intent_kml_placemark_description";
  public final static String EXTRA_NOAH_IMAGE = "intent_noah_image";
  public final static String EXTRA_NOAH_IMAGE_ID = "intent_noah_image_id";
  public final static String EXTRA_NOAH_IMAGE_NAME = "intent_noah_image_name";
  public final static String EXTRA_NOAH_IMAGE_SUBTITLE = "intent_noah_image_subtitle";
  public final static String EXTRA_NOAH_IMAGE_URL = "intent_noah_image_url";

  /** Intent Extra Station Item **/
  public final static String EXTRA_STATION_ITEM = "intent_sensor_item";
  /**
   * These key strings say "sensor" although the constant names say STATION; only the string
   * travels inside the intent.
   */
  public final static String EXTRA_STATION_ITEM_ID = "intent_sensor_item_id";
  public final static String EXTRA_STATION_ITEM_STATIONID = "intent_sensor_item_stationid";
  public final static String EXTRA_STATION_ITEM_NAME = "intent_sensor_item_name";
  public final static String EXTRA_STATION_ITEM_SNIPPET = "intent_sensor_item_snippet";
  public final static String EXTRA_STATION_ITEM_URL = "intent_sensor_item_url";
  
  /** Twitter Search Usernames**/
  public final static String TWITTER_DOSTPAGASA_USERNAME = "dost_pagasa";
  /**
   * Each username is meant to fill the {USERNAME} placeholder of a feed template; only the
   * dost_pagasa one is substituted in this class, by String.replace during class initialization.
   */
  public final static String TWITTER_CLIMATEX_USERNAME = "PHClimateX";
  public final static String TWITTER_PAGASAFFWS_USERNAME = "PAGASAFFWS";  
  
  /** Twitter Search API URL**/
  public final static String TWITTER_FEED_URL_API = "https://api.twitter.com/1/statuses/user_timeline.rss?screen_name={USERNAME}&count=50";  
  
  /** Twitter Search URL**/
  public final static String TWITTER_FEED_URL_SEARCH = "http://www.twitter-rss.com/user_timeline.php?screen_name={USERNAME}";  
  
  /** News **/
  public final static String TWITTER_DOSTPAGASA_URL = Constants.TWITTER_FEED_URL_SEARCH.replace("{USERNAME}", Constants.TWITTER_DOSTPAGASA_USERNAME);
  /**
   * NOAH_ROOT_URL is declared further down, but it is a final String literal, so this
   * concatenation is folded at compile time and needs no initialization order. If the root ever
   * stopped being a compile-time constant, these fields would be built while it is still null and
   * would start with "null".
   */
  public final static String NEWS_TWITTER_URL = Constants.NOAH_ROOT_URL + "/twitter/";
  public final static String NEWS_TICKER_URL = Constants.NOAH_ROOT_URL + "/ticker_news/";
  /**
   * Despite the TWITTER prefix, this holds a page RSS feed on facebook.com, in the same format as
   * the next line.
   */
  public final static String TWITTER_CLIMATEX_URL = "https://www.facebook.com/feeds/page.php?format=rss20&id=227648547357307";
  public final static String FACEBOOK_DOSTPAGASA_URL = "https://www.facebook.com/feeds/page.php?format=rss20&id=302746419835274";
  public final static String TWITTER_PAGASAFFWS_URL = "https://wtf.roflcopter.fr/twitter-rss/user/pagasaffws.xml";
  public final static String NOAH_FLOOD_URL = Constants.NOAH_ROOT_URL + "/flood/";
  public final static String NOAH_RAIN_URL = Constants.NOAH_ROOT_URL + "/rain/";
  public final static String NOAH_DOPPLER_URL = Constants.NOAH_ROOT_URL + "/doppler/";
  public final static String NOAH_MSAT_URL = Constants.NOAH_ROOT_URL + "/mtsat/";  

  /** Map Layers **/
  public final static long[][] PAR_MAP_COORDINATES = {{25, 120}, {25, 135}, {5, 135}, {5, 115}, {15, 115}, {21, 120}};
  /**
   * Both coordinate tables use long, so they hold whole numbers only. final fixes only the array
   * references; their elements can still be overwritten.
   */
  public final static long[][] DEFAULT_MAP_BOUNDS = {{19, 116}, {5, 127}};
  public final static String LAYER_ID_SENSOR = "sensor";
  public final static String LAYER_ID_DOPPLER = "doppler";
  public final static String LAYER_ID_WEATHER_OUTLOOK = "weather_outlook";
  public final static String LAYER_ID_WEATHER_OUTLOOK_RAIN = "weather_outlook_probability_of_rain";
  public static final String LAYER_ID_OVERVIEW = "overview";
  public static final String LAYER_ID_PAR = "par";
  public static final String LAYER_ID_CURRENT_LOCATION = "my_current_location";
  /**
   * Layer modes and layer indexes match for overview, doppler, sensor and weather outlook (1 to
   * 4). They differ only at 0, where the mode is MAIN and the index is PAR.
   */
  public static final int LAYER_MODE_MAIN = 0;
  public static final int LAYER_MODE_OVERVIEW = 1;
  public static final int LAYER_MODE_DOPPLER = 2;
  public static final int LAYER_MODE_SENSOR = 3;
  public static final int LAYER_MODE_WEATHER_OUTLOOK = 4;
  public static final int LAYER_INDEX_PAR = 0;
  public static final int LAYER_INDEX_OVERVIEW = 1;
  public static final int LAYER_INDEX_DOPPLER = 2;
  public static final int LAYER_INDEX_SENSOR = 3;
  public static final int LAYER_INDEX_WEATHER_OUTLOOK = 4;  

  /** List Mode **/
  public static final int LIST_MODE_MAIN = 0;
  /**
   * Each list mode is one more than its list index: overview is mode 1 and index 0, and so on up
   * to rain probability at mode 7 and index 6. MAIN, at mode 0, has no index.
   */
  public static final int LIST_MODE_OVERVIEW = 1;
  public static final int LIST_MODE_DOPPLER = 2;
  public static final int LIST_MODE_WEATHER_STATION = 3;
  public static final int LIST_MODE_STREAM_GAUGE = 4;
  public static final int LIST_MODE_RAIN_GAUGE = 5;
  public static final int LIST_MODE_TIDE_LEVEL = 6;
  public static final int LIST_MODE_RAIN_PROBABILITY = 7;

  /** List Index **/
  public final static int LIST_INDEX_OVERVIEW = 0;
  public final static int LIST_INDEX_DOPPLER = 1;
  public final static int LIST_INDEX_WEATHER_STATION = 2;
  public final static int LIST_INDEX_STREAM_GAUGE = 3;
  public final static int LIST_INDEX_RAIN_GAUGE = 4;
  public static final int LIST_INDEX_TIDE_LEVEL = 5;
  public static final int LIST_INDEX_RAIN_PROBABILITY = 6;

  /** List ID **/
  public final static String LIST_ID_SENSOR = "sensor";
  public final static String LIST_ID_DOPPLER = "doppler";
  public final static String LIST_ID_OVERVIEW = "overview";
  /**
   * The sensor list ids are "sensor_" followed by the sensor codes below, for example "sensor_aws"
   * for "aws". LIST_ID_SENSOR and LIST_ID_RAIN_PROBABILITY repeat LAYER_ID_SENSOR and
   * LAYER_ID_WEATHER_OUTLOOK_RAIN. All are separate literals, so editing one leaves its twin
   * unchanged.
   */
  public final static String LIST_ID_WEATHER_STATION = "sensor_aws";
  public final static String LIST_ID_STREAM_GAUGE = "sensor_asg";
  public final static String LIST_ID_RAIN_GAUGE = "sensor_arg";
  public final static String LIST_ID_TIDE_LEVEL = "sensor_td";
  public final static String LIST_ID_RAIN_PROBABILITY = "weather_outlook_probability_of_rain";

  /** List Multi Separator **/
  public final static String LIST_MULTI_SEPARATOR = "xxx";

  /** Sensor Information **/
  public final static String NOAH_ROOT_SENSOR_URL = "http://sensors.example";
  /**
   * Folded at compile time into the sensor root followed by "/sensors/", ending in a slash.
   */
  public final static String NOAH_SENSOR_URL = Constants.NOAH_ROOT_SENSOR_URL + "/sensors/";
  
  /** Sensors **/
  public final static String SENSOR_WEATHER_STATION = "aws";
  public final static String SENSOR_STREAM_GAUGE = "asg";
  public final static String SENSOR_RAIN_GAUGE = "arg";
  public final static String SENSOR_TIDE_LEVEL = "td";
  
  /** Rain PRobability**/
  public final static String NOAH_RAIN_PROBABILITY_URL = "http://forecast.example/static/kmz/rain-forecast.KML";

  /** Service Task **/
  public final static int TASK_LAYERS = 0;
  /**
   * Task codes 0 to 6 are consecutive and distinct. The specific rain-probability task code reuses
   * 1, so it has the same value as TASK_OVERVIEW_IMG.
   */
  public final static int TASK_OVERVIEW_IMG = 1;
  public final static int TASK_DOPPLER_IMG = 2;
  public final static int TASK_SENSOR = 3;
  public final static int TASK_KML = 4;  
  public final static int TASK_SEARCH_LOCATION = 5;
  public final static int TASK_CURRENT_LOCATION= 6;

  /** Service Task - Specific**/
  public final static int SERVICE_TASK_RAIN_PROBABILITY = 1;
  
  /** Doppler **/
  public final static String NOAH_ROOT_URL = "http://portal.example";
  /**
   * {CODE} is a placeholder; nothing in this class replaces it.
   */
  public final static String NOAH_DOPPLER_IMG_URL = "http://radar.example/radar/latest_{CODE}_overlay.png";

  /** Caching **/
  public static long CACHE_IMAGE_MINUTES = 2880; // Two (2) days
  public static long CACHE_PAGE_MINUTES =  2880; // Two (2) days
  /**
   * 2880 × 60 × 1000 = 172,800,000 ms, which is two days; the product is computed in long because
   * the minutes field is long. These fields aren't final and are computed once at class
   * initialization, so assigning new minutes later leaves the millisecond values unchanged.
   */
  public static long CACHE_IMAGE_MS = Constants.CACHE_IMAGE_MINUTES * 60 * 1000;
  public static long CACHE_PAGE_MS = Constants.CACHE_PAGE_MINUTES * 60 * 1000;
  /**
   * These products are computed in int before widening to long. 3,600,000 fits easily, but any
   * period over about 24.8 days would overflow int first.
   */
  public static long CACHE_MAP_LAYERS = 1000 * 60 * 60; // 60 minutes
  public static long CACHE_LIST_LAYERS = 1000 * 60 * 60; // 60 minutes
  public static long CACHE_IMG_LAYERS = 1000 * 60 * 30; // 30 minutes
  public static long CACHE_STATION_DETAILS = 1000 * 60 * 30; // 30 minutes
  public static long CACHE_KML_LAYERS = 1000 * 60 * 30; // 30 minutes
  public static long CACHE_TWITTER_FEED_MAX_MS = 1000 * 60 * 30; // 30 minutes

  /** Notifications **/
  public final static String NOAH_INFO_EMAIL = "info@portal.example";

  /** Dialogs **/
  public static final int PROGRESS_DIALOG = 1;
  public static final int SUCCESS_DIALOG = 2;
  public static final int FAILURE_DIALOG = 3;

  /** Maps **/
  public static final int UI_MAP_MODE = 0;
  public static final int UI_SATELLITE_MODE = 1;

  /** Tabs **/
  public final static String TAB_MAP_TAG = "map";
  public final static String TAB_NEWS_TAG = "news";
  public final static String TAB_HELP_TAG = "help";
  public final static String TAB_INFO_TAG = "info";
  /**
   * Tab numbers 0 to 3 follow the same order as the tab tags above.
   */
  public final static int TAB_MAP = 0;
  public final static int TAB_NEWS = 1;
  public final static int TAB_HELP = 2;
  public final static int TAB_INFO = 3;

  /** Menu **/
  public final static int MENU_SEARCH = 0;
  /**
   * Menu values overlap: MENU_LAYERS and MENU_NEWS are both 2, MENU_LIST and MENU_MY_LOCATION are
   * both 1, and MENU_SETTINGS and MENU_LEGEND are both 5. A value alone therefore doesn't tell
   * which item it names.
   */
  public final static int MENU_MY_LOCATION = 1;
  public final static int MENU_LAYERS = 2;
  public final static int MENU_HELP = 3;
  public final static int MENU_INFO = 4;
  public final static int MENU_NEWS = 2;
  public final static int MENU_LIST = 1;
  public final static int MENU_MAP = 0;
  public final static int MENU_REFRESH = 3;
  public final static int MENU_SETTINGS = 5;
  public final static int MENU_LEGEND = 5;
  public final static int MENU_SHARE = 4;
  public final static int MENU_MAP_CLEAR = 6;

  /** Themes **/
  public final static String UI_THEME_LIGHT = "light";
  public final static String UI_THEME_DARK = "dark";  

  /** Others **/
  public final static int MAP_BALLON_CONTENT_MAX_CHAR_LIMIT = 140;

  /** Settings **/
  public final static String SETTINGS_NAME = "NOAHSettings";
  /**
   * With Context.MODE_MULTI_PROCESS, SharedPreferences opened under this name are rechecked for
   * changes written by other processes of the app.
   */
  public final static int SETTINGS_MODE = Context.MODE_MULTI_PROCESS;  
  public final static boolean SETTINGS_DEFAULT_MENU_DISPLAY_TEXT = true;
  public final static String SETTINGS_DEFAULT_UI_THEME = UI_THEME_LIGHT; // "dark" or "light"
  public final static String SETTINGS_DEFAULT_NEWS_TAB = "dost_pagasa";
  public final static String SETTINGS_DEFAULT_STATION_ITEM_TAB = "latest";

  /** Settings - Map **/
  public final static int SETTINGS_DEFAULT_MAP_MODE = Constants.UI_MAP_MODE;  
  public final static int SETTINGS_DEFAULT_MAP_TRANSPARENCY = 55; // percentage
  public final static boolean SETTINGS_DEFAULT_MAP_OVERLAY_ANIMATE = true;
  public final static boolean SETTINGS_DEFAULT_MAP_LOAD_DEFAULT_LOCATION = false;
  public final static boolean SETTINGS_DEFAULT_MAP_LOAD_DEFAULT_OVERLAY = false;
  public final static boolean SETTINGS_DEFAULT_MAP_OVERLAY_SINGLE_OVERVIEW = true;
  public final static int SETTINGS_DEFAULT_MAP_OVERLAY_REFRESH_INTERVAL = 15; // Minutes
  public final static boolean SETTINGS_DEFAULT_MAP_LAYER_MENU_AUTO_HIDE = false;
  public static final String SETTINGS_DEFAULT_MAP_LEGEND_POSITION = "left";
  
  /** Settings - Rain Probablity**/
  public final static String SETTINGS_DEFAULT_RAIN_PROBABILITY_HOUR = "1" + Constants.LIST_MULTI_SEPARATOR + "2" + Constants.LIST_MULTI_SEPARATOR + "3" +  Constants.LIST_MULTI_SEPARATOR + "4"; // "1234"
  /**
   * Kept as a string, like the hour default above, which comes out as "1xxx2xxx3xxx4" because the
   * separator is "xxx".
   */
  public final static String SETTINGS_DEFAULT_RAIN_PROBABILITY_CHANCE = "50"; // percentage
  public final static String SETTINGS_DEFAULT_RAIN_PROBABILITY_LOCATION = "current_or_nearest_location";
  public static final boolean SETTINGS_DEFAULT_NOTIFICATION_ENABLED = true;
  /**
   * Eight two-digit hours joined by the separator, giving "00xxx03xxx06xxx09xxx12xxx15xxx18xxx21".
   * Reading them back means splitting on "xxx", not on spaces.
   */
  public static final String SETTINGS_DEFAULT_NOTIFICATION_REFRESH_SCHEDULE = "00" + Constants.LIST_MULTI_SEPARATOR + "03" + Constants.LIST_MULTI_SEPARATOR +
      "06" + Constants.LIST_MULTI_SEPARATOR + "09" + Constants.LIST_MULTI_SEPARATOR + 
      "12" + Constants.LIST_MULTI_SEPARATOR + "15" + Constants.LIST_MULTI_SEPARATOR +
      "18" + Constants.LIST_MULTI_SEPARATOR +  "21"; // "00 03 06 09 12 15 18 21" - hours of the day in 24-hour format
  public static final boolean SETTINGS_DEFAULT_FLASH_LED_ENABLED = true;
  public static final boolean SETTINGS_DEFAULT_VIBRATE_ENABLED = true;
  /**
   * The string form of the system default notification sound URI, taken once when the class
   * initializes.
   */
  public static final String SETTINGS_DEFAULT_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();  

}
