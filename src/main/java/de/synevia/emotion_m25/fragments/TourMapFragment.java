/*
 * Shows a recorded tour on a Google map hosted in a MapView. When the map arrives asynchronously,
 * it registers listeners and, if no tour was set, turns on the my-location layer and zooms to the
 * last known position. showTour loads the tour's locations from TourDatabaseHelper by tour id,
 * drops two early points from longer tracks, draws one polyline, fits the camera and places start
 * and end markers. It runs from the map-ready callback, from onViewCreated and when the fragment
 * is unhidden, and does nothing until both a map and a tour exist. A single static instance is
 * shared through getInstance, and lifecycle calls are forwarded to the MapView.
 */
package de.synevia.emotion_m25.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.SystemHelpers;
import de.synevia.emotion_m25.tour.Tour;
import de.synevia.emotion_m25.tour.TourDatabaseHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class TourMapFragment extends Fragment
        implements GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    /**
     * Null until the map-ready callback runs; setupMap and showTour check it before touching the
     * map.
     */
    private GoogleMap mMap;
    /**
     * The one shared fragment handed out by getInstance, kept across calls.
     */
    private static TourMapFragment mInstance;
    private MapView mMapView;
    private View mRootview;
    private Tour mTour;


    /**
     * Set by setTour and read only by setupMap: when true, the my-location layer and the zoom to
     * the current position are skipped. Nothing shown resets it to false.
     */
    private boolean shownFromHistory = false;

    int i;
    /**
     * Replaced by each showTour call with the tour's locations from the database, then trimmed;
     * the marker logic reads this trimmed list.
     */
    private ArrayList<Location> listOfTrackPoints = new ArrayList<>();
    private ArrayList<Location> colouredSegment = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        mRootview = layoutInflater.inflate(R.layout.fragment_tourmap, viewGroup, false);
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        mMapView = mRootview.findViewById(R.id.mapView);
        // MapView needs its own lifecycle calls, starting here and continued in onResume, onPause
        // and onDestroy.
        mMapView.onCreate(bundle);


        try {
            // An initialisation failure is only logged, and the map is still requested afterwards.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup and drawing happen in this callback because earlier showTour calls return without
        // drawing while mMap is null.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                setupMap();
                if (listOfTrackPoints != null)
                    showTour();
            }
        });


        return this.mRootview;
    }

    /**
     * Each call overwrites the tour on the same fragment and, through setTour, marks it as shown
     * from history.
     */
    public static TourMapFragment getInstance(Tour tour) {
        if (mInstance == null) {
            mInstance = new TourMapFragment();
            mInstance.setTour(tour);
        } else {
            mInstance.setTour(tour);
        }
        return mInstance;

    }

    @Override
    public void onHiddenChanged(boolean z) {
        super.onHiddenChanged(z);
        // z is true when the fragment becomes hidden, so the track is reloaded and redrawn only
        // when it becomes visible again.
        if (!z) {
          showTour();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears old drawings even when no tour is set, in which case showTour returns without
        // clearing.
        if (mMap != null)
            mMap.clear();
        showTour();
    }

    private void zoomWithBounds(ArrayList<Location> arrayList) {
        // Needs at least three points; with two or fewer the camera does not move.
        if (arrayList.size() > 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Iterator<Location> it = arrayList.iterator();
            while (it.hasNext()) {
                Location location = it.next();
                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            final LatLngBounds bounds = builder.build();
            try {
                // newLatLngBounds with padding throws IllegalStateException while the map view has
                // not been laid out, and the catch below retries after layout.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } catch (IllegalStateException e) {
                // Bounds needs view initialization
                if (mMapView.getViewTreeObserver().isAlive()) {
                    // The listener removes itself on its first callback so the retry runs once,
                    // then animates with 100 pixels of padding instead of 50.
                    mMapView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {

                                        @Override
                                        @SuppressWarnings("deprecation")
                                        public void onGlobalLayout() {
                                            // Remove listener to prevent multiple calls to this code
                                            if (Build.VERSION.SDK_INT < 16) {
                                                mMapView.getViewTreeObserver()
                                                        .removeGlobalOnLayoutListener(this);
                                            } else {
                                                mMapView.getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);
                                            }
                                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                        }
                                    });
                }
            }
        }
    }

    private void setupMap() {
        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMyLocationButtonClickListener(this);
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMapClickListener(this);
            // Only when no tour has been set through setTour: shows the location dot and centres
            // at zoom 14 on the last known position.
            if (!shownFromHistory) {
                mMap.setMyLocationEnabled(true);
                zoomToMyLocation();
            }
        }

    }

    /**
     * Joins the points in list order into one polyline 10 pixels wide in colour i; nothing is
     * drawn while the map is not ready.
     */
    private void drawTrack(ArrayList<Location> arrayList, int i) {
        PolylineOptions polylineOptions = new PolylineOptions();
        Iterator<Location> it = arrayList.iterator();
        while (it.hasNext()) {
            Location location = it.next();
            polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        polylineOptions.width(10.0f);
        polylineOptions.color(i);
        if (mMap != null) {
            mMap.addPolyline(polylineOptions);
        }

    }

    /**
     * Set Markers on the beginning and end of the tour.
     */
    public void setStartEndMarkers() {
        // Requires more than four points. Each index from 0 to size-2 whose point equals the first
        // gets a Start marker; otherwise, if the next point equals the last, that next point gets
        // an Ende marker. With five distinct points, i=0 gives Start and i=3 marks index 4 as
        // Ende; points that also equal the first or last add extra markers.
        if (listOfTrackPoints.size() > 4) {
            for (int i = 0; i <= listOfTrackPoints.size() - 2; i++) {
                if (listOfTrackPoints.get(i).equals(listOfTrackPoints.get(0))) {
                    setMarker(listOfTrackPoints.get(i), " Start", BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else {
                    if (listOfTrackPoints.get(i + 1).equals(listOfTrackPoints.get(listOfTrackPoints.size() - 1))) {
                        setMarker(listOfTrackPoints.get(i + 1), " Ende", BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    }
                }
            }

        }
    }

    private void setMarker(Location location, String description, BitmapDescriptor markerIcon) {
        if (mMap != null) {
            //Not-near-0,0 check: Because locations can have value 0,0 and this location is wrong data
            //(in Africa, near Benin)
            if (Math.abs(location.getLatitude()) >= 0.1 || Math.abs(location.getLongitude()) >= 0.1) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(description)
                        .icon(markerIcon));
            }
        }
    }

    private void zoomToMyLocation() {
        try {
            // A null last known location makes the next line throw, and the catch only logs it,
            // leaving the camera where it is.
            Location lastKnownLocation = SystemHelpers.getLastKnownLocation(getActivity());
            LatLng latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            zoomToLocation(latLng, 14);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void zoomToLocation(LatLng latLng, int zoomlevel) {
        if (latLng != null) {
            CameraPosition build = new CameraPosition.Builder().target(latLng).zoom(zoomlevel).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(build));
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    /**
     * Registered in setupMap; camera moves trigger no action.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Registered in setupMap; taps on the map trigger no action.
     */
    @Override
    public void onMapClick(LatLng latLng) {
    }

    public void setTour(Tour tour) {
        // Affects setupMap only if called before the map-ready callback runs.
        shownFromHistory = true;
        mTour = tour;
    }

    private void showTour() {
        if (mMap != null && mTour != null) {
            mMap.clear();
            listOfTrackPoints = TourDatabaseHelper.getInstance(getContext()).getLocations(mTour.getTourId());

            // remove(0) shifts the list before remove(1), so the original first and third points
            // go: [A,B,C,D,E,F] becomes [B,D,E,F]. Markers then need more than six stored points;
            // five stored points leave three, enough only for the bounds zoom.
            if (listOfTrackPoints.size() > 4) {
                listOfTrackPoints.remove(0);
                listOfTrackPoints.remove(1);
            }

            // The colour comes from the navi_blue resource, so the whole track is drawn in one
            // colour.
            drawTrack(listOfTrackPoints, ContextCompat.getColor(getActivity(), R.color.navi_blue));
            zoomWithBounds(listOfTrackPoints);
            setStartEndMarkers();
        }
    }

    /**
     * Hue falls linearly from 240 at speed 0 to 0 at maxSpeed: speed 30 with maxSpeed 60 gives
     * 120. Speeds above maxSpeed give a negative hue, and a maxSpeed of 0 makes speedRelation
     * infinite or NaN.
     */
    public int calcColor(float speed, float maxSpeed) {
        float[] hsv;
        hsv = new float[3];

        // getting the speed in relation (percent) to the new max speed
        float speedRelation = speed * 240 / maxSpeed;
        // getting the color starting with red (hue=0) to blue (hue=240) according
        // to speed value
        hsv[0] = 240 - speedRelation;
        // Full color so 100% color saturation
        hsv[1] = 1;
        // use full color value
        hsv[2] = (float) 2;
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onDestroy() {
        // The MapView is released before the fragment itself is destroyed.
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();
    }
}
