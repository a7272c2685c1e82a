/*
 * Stand-in for the geocoding service behind android.location.Geocoder, which cannot be had here:
 * Robolectric's own ShadowGeocoder keeps its answers per Geocoder instance (the app makes a new one
 * for each search) and has no synchronous search by name. This shadow answers from a list of places
 * that a test sets: a search by name returns the places whose locality or post code occurs in the
 * query; a search by location returns the place nearest to it. Used with
 * @Config(shadows = GeocoderStandIn.class).
 */
package de.synevia.emotion_m25.service;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    private static List<Address> sPlaces = new ArrayList<>();

    /** The places the service knows from now on. */
    public static void setPlaces(Address... places) {
        sPlaces = new ArrayList<>(Arrays.asList(places));
    }

    public static Address place(String locality, String postCode, String countryCode, double lat, double lon) {
        Address a = new Address(Locale.ROOT);
        a.setLocality(locality);
        a.setPostalCode(postCode);
        a.setCountryCode(countryCode);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<>();
        String query = locationName.toLowerCase(Locale.ROOT);
        for (Address a : sPlaces) {
            if (result.size() < maxResults && (query.contains(a.getLocality().toLowerCase(Locale.ROOT))
                    || query.contains(a.getPostalCode())))
                result.add(a);
        }
        return result;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<>();
        Address nearest = null;
        float best = Float.MAX_VALUE;
        float[] d = new float[1];
        for (Address a : sPlaces) {
            Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), d);
            if (d[0] < best) {
                best = d[0];
                nearest = a;
            }
        }
        if (nearest != null && maxResults > 0)
            result.add(nearest);
        return result;
    }
}
