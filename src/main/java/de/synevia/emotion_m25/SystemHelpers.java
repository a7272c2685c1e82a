/*
 * Static helpers for device state on Android: location mode and providers, GPS satellites, battery
 * level, and the last known location. getGpsSatellitesInFix falls back on getLastKnownLocation,
 * through getLocationAccuracy, when no satellite is in the fix. checkLocationEnabledForBluetooth
 * shows a hint on the main activity's UI thread when Bluetooth search would need location but it
 * is off. A synchronized static timestamp holds when the last location update happened.
 */
package de.synevia.emotion_m25;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.List;

import de.synevia.emotion_m25.helpers.HintDialog;

public class SystemHelpers {
    /**
     * These four values match the Settings.Secure.LOCATION_MODE values, so both branches of
     * getLocationProviderEnabledState return the same scale.
     */
    public static final int LOCATION_MODE_OFF = 0;
    public static final int LOCATION_MODE_SENSORS_ONLY = 1;
    public static final int LOCATION_MODE_BATTERY_SAVING = 2;
    public static final int LOCATION_MODE_HIGH_ACCURACY = 3;
    /**
     * Guarded by the class lock through the two synchronized accessors below.
     */
    private static long timeStampLastLocUpdate;

    public synchronized static long getTimeStampLastLocUpdate() {
        return timeStampLastLocUpdate;
    }

    public synchronized static void setTimeStampLastLocUpdate(long timeStampLastLocUpdate) {
        SystemHelpers.timeStampLastLocUpdate = timeStampLastLocUpdate;
    }

    /**
     * From KitKat on, the method reads the system location mode directly; if that setting is
     * missing, the exception is logged and 0 (off) is returned. On older versions, the mode is
     * derived from the allowed-providers string: "gps" with "network" gives high accuracy, "gps"
     * alone gives sensors only, "network" alone gives battery saving, and neither gives off.
     */
    public static int getLocationProviderEnabledState(Context context){
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders.contains("gps")) {
                if (locationProviders.contains("network")) {
                    locationMode = LOCATION_MODE_HIGH_ACCURACY;
                } else
                    locationMode = LOCATION_MODE_SENSORS_ONLY;
            } else if (locationProviders.contains("network")) {
                locationMode = LOCATION_MODE_BATTERY_SAVING;
            }
        }


        return locationMode;
    }
    
    /**
     * Returns 0 when no last known location exists; callers treat 0 as "no accuracy" and not as
     * perfect accuracy.
     */
    private static float getLocationAccuracy(Context context){
        @SuppressLint("MissingPermission") Location loc = getLastKnownLocation(context);
        if (loc == null) {
            return 0;
        }
        return loc.getAccuracy();
    }

    /**
     * @param context context
     * @return true if gps location provider is listed
     */
    public static boolean hasGpsModule(Context context) {
        // getAllProviders lists providers whether or not they are enabled, so this tells whether
        // the device has GPS, not whether GPS is on.
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final List<String> providers = mLocationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * Workaround: If no satellites are found, check whether the last known location is more accurate than 15 m.
     * In this case return satellites = 4
     * @param context context
     * @return amount of satellites in fix
     */
    public static int getGpsSatellitesInFix(Context context){
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        @SuppressLint("MissingPermission") int timeToFirstFix = mLocationManager.getGpsStatus(null).getTimeToFirstFix();

        int satellites = 0;
        @SuppressLint("MissingPermission") Iterable<GpsSatellite> listGpsSatellites = mLocationManager.getGpsStatus(null).getSatellites();
        // Counts only the satellites marked as used in the current fix.
        for(GpsSatellite sat : listGpsSatellites){
            if(sat.usedInFix()){
                satellites++;
            }
        }

        //workaround
        if(satellites == 0){
            float locAccuracy = getLocationAccuracy(context);
            // For example, an accuracy of 8.5 m gives 4 satellites, while 20 m, or 0 from a
            // missing location, leaves the count at 0.
            if(locAccuracy > 0 && locAccuracy < 15){
                satellites = 4;
            }
        }
        return satellites;
    }

    public static int getPhoneBatterySOC(Context context){
        // Registering with a null receiver just returns the last sticky battery broadcast. The raw
        // EXTRA_LEVEL value is returned, and it is -1 when the extra is absent.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        return level;
    }

    /**
     * From Android 10 on, Bluetooth search needs an enabled location provider; shows a hint if none is enabled
     *
     * @param context context
     * @return true if a location provider is enabled or none is needed, false if not
     */
    public static boolean checkLocationEnabledForBluetooth(Context context) {
        // Below Android 10, no check is made and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gpsEnabled = false;

            try {
                // A provider whose query throws counts as disabled.
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                // just in case our request was denied
            }

            boolean networkEnabled = false;

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                // just in case our request was denied
            }

            // If both network and gps are disabled, tell the user to enable location
            if (!gpsEnabled && !networkEnabled) {
                // The hint is posted to the main activity's UI thread, so this method may be
                // called from a background thread; it needs a main activity to exist, and it
                // returns false without waiting for the dialog.
                M25Application.getApplication().getMainActivity().runOnUiThread(() ->
                        HintDialog.show(context,
                            context.getString(R.string.bluetooth_search_needs_location),
                            (dialog, which) -> {
                            })
                );

                return false;
            }
        }
        return true;
    }


    /**
     * Returns location which has been determined latest from GPS or Network
     *
     * @param context Activity context
     * @return Location object or null if invalid
     */
    public static Location getLastKnownLocation(Context context) {
        Location location = null;
        // Without fine location permission, nothing is queried and null is returned.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if ((gps_loc == null) && (net_loc == null)) {
                    return null;
                }

                if (gps_loc != null && net_loc != null) {
                    // take the newer location
                    if (gps_loc.getTime() > net_loc.getTime()) {
                        location = gps_loc;
                    } else {
                        location = net_loc;
                    }
                } else {
                    if (gps_loc != null) {
                        location = gps_loc;
                    } else if (net_loc != null) {
                        location = net_loc;
                    }
                }

            } catch (Exception e) {
                // Any failure while querying is logged, and null is returned because location is
                // still unset.
                e.printStackTrace();
            }
        }

        return location;
    }
}
