/*
 * Checks a rain forecast KML feed on an hourly alarm and posts notifications for forecast rows
 * whose chance of rain reaches the user's threshold. scheduleUpdates arms an AlarmManager alarm
 * that starts this IntentService with the rain task; onHandleIntent reloads settings into the
 * static preference fields, then refreshRainProbability picks a placemark by name or by distance
 * and hands it to processRainProbabilityNotification, which parses the placemark's HTML
 * description with regular expressions. The static fields are shared by the static scheduling
 * methods and the instance work, so initPreferences has to run before they are read.
 */
package ph.gov.ralsalor.noah.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.gov.ralsalor.noah.android.ActivityKmlPlacemarkDetails;
import ph.gov.ralsalor.noah.android.Constants;
import ph.gov.ralsalor.noah.android.R;
import ph.gov.ralsalor.noah.android.models.RainProbability;
import ph.gov.ralsalor.noah.android.models.kml.Document;
import ph.gov.ralsalor.noah.android.models.kml.Placemark;
import ph.gov.ralsalor.noah.android.utils.KmlHelper;
import ph.gov.ralsalor.noah.android.utils.LocationHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class NOAHService extends IntentService {
    private static final boolean DEBUG = false;

    /**
     * Lets a bound client reach this service instance directly.
     */
    public class NOAHBinder extends Binder {
        public NOAHService getService() {
            return NOAHService.this;
        }
    }

    private final NOAHBinder binder = new NOAHBinder();

    public NOAHService(String name) {
        super(name);
    }


    public NOAHService() {
        this("NOAH Service");
    }

    private Context context;

    /**
     * Preference values live in static fields and keep the defaults below until refreshReferences
     * reads the settings file.
     */
    private static SharedPreferences preferences;
	private static boolean preferenceNotificationEnabled = true;
	/**
	 * Hours of the day allowed to notify, as two-digit strings; the check only looks for the
	 * current hour as a substring.
	 */
	private static String preferenceNotificationRefreshSchedule = "00xxx03xxx06xxx09xxx12xxx15xxx18xxx21";
	private static String preferenceNotificationRingtone = Constants.SETTINGS_DEFAULT_RINGTONE;
	private static boolean preferenceNotificationVibrateEnabled = true;
	private static boolean preferenceNotificationFlashLedEnabled = true;
	
	private static String preferenceRainLocation = "current_or_nearest_location";
	private static String preferenceRainPercentageChance = "50";

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        initPreferences();

        // Intents without the extra get -1 and fall through to the default branch, doing nothing.
        int operation = intent.getIntExtra("service_task", -1);
        LogHelper.d("operation: " + operation);

        switch (operation) {
            case Constants.SERVICE_TASK_RAIN_PROBABILITY:
                refreshRainProbability();
                break;
            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void initPreferences() {
        context = getApplicationContext();
        initPreferences(context);
    }

    @SuppressWarnings("deprecation")
	private static void initPreferences(Context _context) {
        LogHelper.d("initPreferences");
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process may have
        // written it, so settings changed elsewhere are seen here.
        preferences = _context.getSharedPreferences("NOAHSettings", Context.MODE_MULTI_PROCESS);
        refreshReferences(_context);
    }
    
    private void refreshReferences() {
        context = getApplicationContext();
        refreshReferences(context);
    }

    private static void refreshReferences(Context _context) {
		preferenceNotificationEnabled=preferences.getBoolean(_context.getString(R.string.preferences_key_notification), true);
		preferenceNotificationRefreshSchedule=preferences.getString(_context.getString(R.string.preferences_key_notification_schedule), "00xxx03xxx06xxx09xxx12xxx15xxx18xxx21");
		preferenceNotificationRingtone=preferences.getString(_context.getString(R.string.preferences_key_ringtone), Constants.SETTINGS_DEFAULT_RINGTONE);
		preferenceNotificationVibrateEnabled=preferences.getBoolean(_context.getString(R.string.preferences_key_vibrate), true);
		preferenceNotificationFlashLedEnabled=preferences.getBoolean(_context.getString(R.string.preferences_key_flash_led), true);
		preferenceRainLocation=preferences.getString(_context.getString(R.string.preferences_key_rain_probability_location), "current_or_nearest_location");
		preferenceRainPercentageChance=preferences.getString(_context.getString(R.string.preferences_key_rain_probability_chance), "50");
        LogHelper.d("refreshReferences -> preferenceRainPercentageChance: " + preferenceRainPercentageChance);
    }

    public void initCache() {
        // initialize http response cache
        WebHelper.initializeHttpResponseCache(getApplicationContext());
    }

    /**
     * Schedule updates by calling scheduleUpdates(Context context, boolean start) with start equal to current start/stop preference
     * @param _context
     */
    public static void scheduleUpdates(Context _context) {
        // initialize preferences
        initPreferences(_context);

        // start refresh schedule if enabled
        scheduleUpdates(_context, preferenceNotificationEnabled);
    }

    /**
     * Cancel the hourly rain probability refresh and restart it if start is true
     */
    public static void scheduleUpdates(Context _context, boolean start) {
        // Any failure while building or arming the alarm is logged and swallowed, so callers never
        // see an exception.
        try {
            LogHelper.d("NOAHService.scheduleUpdates");

            // prepare service intent
            Intent intent = new Intent(_context, NOAHService.class);
            intent.putExtra("service_task", Constants.SERVICE_TASK_RAIN_PROBABILITY);

            // Request code 0 and flags 0 give an equal PendingIntent on every call, which is what
            // lets cancel below remove an alarm set by an earlier call.
            PendingIntent pending = PendingIntent.getService(_context, 0, intent, 0);

            AlarmManager alarm = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);

            // always cancel first
            alarm.cancel(pending);

            // First trigger is the next full hour: at 14:37 the calendar moves to 15:37, then
            // minutes, seconds and milliseconds are zeroed to 15:00:00.000, and the alarm repeats
            // hourly from there, waking the device.
            if (start) {
                // set notification to refresh every 1 hour
                Calendar c = new GregorianCalendar();
                c.add(Calendar.HOUR_OF_DAY, 1);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pending);
            }
        } catch (Exception e) {
            LogHelper.e("Error in scheduleUpdates", e);
        }
    }

    private void refreshRainProbability() {
    	refreshReferences();
    	// A blank or missing location setting skips the whole refresh.
    	if (preferenceRainLocation!=null && preferenceRainLocation.trim().length()>0) {
    		refreshRainProbability(preferenceRainLocation);
    	}
    }
    
    private void refreshRainProbability(final String location) {
    	refreshReferences();
    	
    	LogHelper.d("NOAHService.refreshRainProbability: " + location);

        // notify refresh for weather only on issuance hour
        Calendar c = new GregorianCalendar();
        DecimalFormat decimalFormatRound = new DecimalFormat("00");
        // Hour 3 becomes "03", which the default schedule contains, while hour 4 becomes "04",
        // which it does not, so with the defaults only every third hour notifies even though the
        // alarm fires hourly.
        String formattedHour = decimalFormatRound.format(c.get(Calendar.HOUR_OF_DAY));
		LogHelper.d("settings schedule: " + preferenceNotificationRefreshSchedule + ", current hour: " + formattedHour);

        // if notifications are enabled
        if (location!=null && preferenceNotificationEnabled && (preferenceNotificationRefreshSchedule.indexOf(formattedHour)!=-1) && WebHelper.isOnline(getApplicationContext())) {
            initCache();

            // run() is called directly rather than start(), so the download and notifications
            // execute synchronously on the IntentService worker thread before onHandleIntent
            // returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Document kmlDocument = KmlHelper.getDocument("http://forecast.example/static/kmz/rain-forecast.KML", 0, false);
                    if (kmlDocument!=null) {
                    	LogHelper.d("downloaded kml document: http://forecast.example/static/kmz/rain-forecast.KML");
                    	int totalPlacemark=kmlDocument.getPlacemarks().size();
                    	LogHelper.d("totalPlacemark: " + totalPlacemark);

                    	// Any setting other than the current-or-nearest marker is treated as a
                    	// placemark name, compared case-insensitively after trimming, and only the
                    	// first matching placemark notifies.
                    	if (!preferenceRainLocation.equals("current_or_nearest_location")) {
                    		//normal location
                    		for (int i=0;i<totalPlacemark;i++) {
                    			LogHelper.d(kmlDocument.getPlacemarks().get(i).getName().toLowerCase().trim() + "=" + location.toLowerCase().trim());
                    			if (kmlDocument.getPlacemarks().get(i).getName().toLowerCase().trim().equals(location.toLowerCase().trim())) {
                                	processRainProbabilityNotification(kmlDocument.getPlacemarks().get(i));
                                	break;
                    			}
                    		}
                    	}
                    	else {
                    		//current_or_nearest_location
                    		Address currentLocation = LocationHelper.autoDetectLocation(context);
                    		// If no location can be detected, nothing is posted.
                    		if (currentLocation!=null) {
                    			//compute for nearest
                    			Placemark nearestPlacemark = null;
                    			// Starting at the largest float means the first placemark with a
                    			// point always becomes the nearest; placemarks without a point are
                    			// skipped, and if none has one the null result makes
                    			// processRainProbabilityNotification do nothing.
                    			float nearestDistance = Float.MAX_VALUE;
                    			float[] results;
                    			for (int i=0;i<totalPlacemark;i++) {
                    				if (kmlDocument.getPlacemarks().get(i).getGeoPoint()!=null) {
                    					results= new float[1];
                    		    		// GeoPoint stores micro-degrees, so dividing by 1E6 gives
                    		    		// degrees, e.g. 14599512 becomes 14.599512;
                    		    		// distanceBetween writes the distance in metres into
                    		    		// results[0].
                    		    		Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), kmlDocument.getPlacemarks().get(i).getGeoPoint().getLatitudeE6()/1E6, kmlDocument.getPlacemarks().get(i).getGeoPoint().getLongitudeE6()/1E6, results);
                    					if (results!=null && results.length>0) {
                    						// Strict less-than keeps the earlier placemark when
                    						// two are equally near.
                    						if (results[0]<nearestDistance) {
                    							nearestDistance=results[0];
                    							nearestPlacemark=kmlDocument.getPlacemarks().get(i);
                                            	LogHelper.d("nearestDistance: " + nearestDistance);
                                            	LogHelper.d("nearestPlacemark name: " + nearestPlacemark.getName());
                    						}
                    					}
                    				}
                    			}
                    			processRainProbabilityNotification(nearestPlacemark);
                    		}
                    	}
                    }
                }
            }).run();
        }
    }

    private void processRainProbabilityNotification(Placemark placemarkLocation) {
    	if (placemarkLocation!=null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    		// Each table row yields three groups: the src of an image in the first cell, the
    		// second cell's content as the time, and the third cell's content as the percent text.
    		// Without DOTALL, a row split across lines does not match.
    		Pattern patternRainForecast = Pattern.compile("<tr[^>]*>.*?<td[^>]*>.*?src\\s*=\\s*['\"]([^'\"<]*?)['\"].*?</td>.*?<td[^>]*>(.*?)</td>.*?<td[^>]*>(.*?)</td>.*?</tr>", Pattern.CASE_INSENSITIVE);
    		Pattern patternLastChecked = Pattern.compile("<p>Last checked:([^>]*?)</p>", Pattern.CASE_INSENSITIVE);
    		// Takes the first run of digits after an opening parenthesis, e.g. "Moderate (60%)"
    		// gives 60.
    		Pattern patternRainProbablity = Pattern.compile("\\((\\d+).*\\)", Pattern.CASE_INSENSITIVE);
    		
    		Matcher matcherRainForecast = patternRainForecast.matcher(placemarkLocation.getDescription());
    		ArrayList<RainProbability> rainForecasts = new ArrayList<RainProbability>();
    		RainProbability rainProb;
    		String lastChecked="";
    		LogHelper.d("description: " + placemarkLocation.getDescription());
        	while (matcherRainForecast.find()) {
        		LogHelper.d("icon: " + matcherRainForecast.group(1) + ", time: " + matcherRainForecast.group(2) + ", percent: " + matcherRainForecast.group(3));
        		rainProb = new RainProbability();
        		rainProb.setIconUrl(matcherRainForecast.group(1));
        		rainProb.setTime(matcherRainForecast.group(2));
        		rainProb.setPercent(matcherRainForecast.group(3));
        		rainForecasts.add(rainProb);
        	}
        	
        	//find last checked
        	Matcher matcherLastChecked = patternLastChecked.matcher(placemarkLocation.getDescription());
        	if (matcherLastChecked.find()) {
        		LogHelper.d("last checked: " + matcherLastChecked.group(1));
        		lastChecked="Last checked:" + matcherLastChecked.group(1);
        	}
        	
        	int icon = R.drawable.ic_launcher;
            RemoteViews contentView;
        	// With the default "50", rows at 50 or above qualify; the setting text is parsed as a
        	// double.
        	double percentChancePreference = Double.valueOf(preferenceRainPercentageChance);
        	double percentChance = 0.0;
            ArrayList<Double> percentChances = new ArrayList<Double>();
            int totalRainForecast = rainForecasts.size();
            LogHelper.d("preferenceRainPercentageChance: " + preferenceRainPercentageChance);
        	for (int i=0;i<totalRainForecast;i++){
        		// Rows without a parenthesised number count as 0, so they only notify when the
        		// threshold is 0 or below.
        		percentChance = 0.0;
        		Matcher matcherRainProbability = patternRainProbablity.matcher(rainForecasts.get(i).getPercent());
        		if (matcherRainProbability.find()) {
        			try {
        				percentChance = Double.parseDouble(matcherRainProbability.group(1));
        			} catch (Exception e) {
            			LogHelper.e("Error in finding/parsing percent: " + rainForecasts.get(i).getPercent());        				
        			}
        		}
        		LogHelper.d("percentChance: " + percentChance);
        		// A percentage already notified in this run is skipped, so two rows both at 60
        		// produce one notification, from the earlier row.
        		if (percentChance>=percentChancePreference && percentChances.indexOf(percentChance)==-1) {
                	LogHelper.d("trigger notification: " + rainForecasts.get(i).getPercent());
        			percentChances.add(percentChance);
                    contentView = new RemoteViews(getPackageName(), R.layout.notification_rain_probability);
                    icon = 0;
                    try {
                        String iconUrl = rainForecasts.get(i).getIconUrl();
                        // An icon URL ending in /rain.png yields weather_rain, looked up as a
                        // drawable; a URL without .png throws here, and that or a missing drawable
                        // leaves 0, which falls back to the launcher icon.
                        iconUrl = iconUrl.substring(iconUrl.lastIndexOf("/")+1, iconUrl.indexOf(".png"));
                        icon = this.getResources().getIdentifier("weather_" + iconUrl, "drawable", Constants.PACKAGE_NAME);
                    }catch (Exception e){
                        LogHelper.e("Error in getting icon", e);
                    }
                    if (icon==0){
                        icon = R.drawable.ic_launcher;
                    }
                    
                    contentView.setImageViewResource(R.id.ivNotificationRainProbabilityIcon, icon);
                    contentView.setTextViewText(R.id.tvNotificationRainProbabilityLocation, placemarkLocation.getName());
                    contentView.setTextViewText(R.id.tvNotificationRainProbabilityTime, rainForecasts.get(i).getTime());
                    contentView.setTextViewText(R.id.tvNotificationRainProbabilityChance, rainForecasts.get(i).getPercent());
                    contentView.setTextViewText(R.id.tvNotificationRainProbabilityLastChecked, lastChecked);
                    
                    Intent startActivityIntent = new Intent(this, ActivityKmlPlacemarkDetails.class);
                    String placemarkId;
                    if (placemarkLocation.getId()!=null){
                        placemarkId = placemarkLocation.getId();
                    }
                    else {
                        // Without an id, name "Upper Town" at row 2 gives upper_town_2; in both
                        // cases the prefix below is added.
                        placemarkId = placemarkLocation.getName().trim().toLowerCase().replace(" ", "_") + "_" + i;
                    }
                    placemarkId="weather_outlook_probability_of_rain_"+placemarkId;
                    startActivityIntent.putExtra("intent_kml_placemark_id", placemarkId);
                    startActivityIntent.putExtra("intent_kml_placemark_name", placemarkLocation.getName());
                    startActivityIntent.putExtra("intent_kml_placemark_description", placemarkLocation.getDescription());
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // Using the row index as request code keeps each row's PendingIntent distinct,
                    // and FLAG_UPDATE_CURRENT replaces the extras of one left from an earlier run
                    // at the same index.
                    PendingIntent launchIntent = PendingIntent.getActivity(context, i, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                	LogHelper.d("description: " + placemarkLocation.getDescription());
                    // The timestamp drops 100 ms per row, e.g. row 0 gets now+1000 and row 3
                    // now+700, so earlier rows carry the later time.
                    Notification rainProbabilityNotification = new Notification(R.drawable.ic_launcher, rainForecasts.get(i).getPercent() + " " + rainForecasts.get(i).getTime(), System.currentTimeMillis() + 1000 - (i*100));
                    rainProbabilityNotification.contentIntent=launchIntent;
                    rainProbabilityNotification.contentView = contentView;
                    rainProbabilityNotification.flags=Notification.FLAG_AUTO_CANCEL;
                    
                    // set sound
                    try {
                        // The stored ringtone string is used as the sound URI as is.
                        Uri ringURI = Uri.parse(preferenceNotificationRingtone);
                        rainProbabilityNotification.sound = ringURI;
                    } catch (Exception e) {
                        LogHelper.e("Error in setting notifcation ringtone: " + preferenceNotificationRingtone, e);
                    }

                    if (preferenceNotificationVibrateEnabled) {
                        try {
                        	
                        	// vibration pattern whose last segment grows with the percentage
                            double vibrateLength = 100 * Math.exp(0.53 * percentChance / 100);
                            long[] vibrate = new long[] {100,100,(long)vibrateLength};
                            rainProbabilityNotification.vibrate = vibrate;
                        } catch (Exception e) {
                            LogHelper.e("Error in setting notifcation vibrate", e);
                        }
                    }
                    
	                if (preferenceNotificationFlashLedEnabled){
	                    try {
	                    	
	                    	// Opaque green light, on 300 ms and off 1000 ms; FLAG_SHOW_LIGHTS is
	                    	// OR-ed in so FLAG_AUTO_CANCEL set above stays.
	                    	rainProbabilityNotification.ledARGB = 0xff00ff00;
	                    	rainProbabilityNotification.ledOnMS = 300;
	                    	rainProbabilityNotification.ledOffMS = 1000;
	                    	rainProbabilityNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
	                    } catch (Exception e) {
	                    	LogHelper.e("Error in setting notifcation flash LED", e);
	                    }
	                }
                    
                    // The notification id is the row index, so a later run replaces the
                    // notification at the same row position rather than adding another.
                    notificationManager.notify(i, rainProbabilityNotification);
                }
            }
        }
    }
}
