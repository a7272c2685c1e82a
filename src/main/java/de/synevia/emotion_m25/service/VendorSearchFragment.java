/*
 * Shows a map of vendors in the visible area and lets the user pick one as their favorite. Once
 * the map is ready, setupMap wires the fragment in as the map's listener. Each camera move
 * schedules a delayed reload of markers for the new visible bounds. Tapping a marker finds its
 * Vendor through mVendorsOnMap, which is keyed by marker id, slides up an info layer with call,
 * website and favorite buttons, and grows the map's bottom padding to match. Typed searches are
 * geocoded in the background and the map zooms only to German results. Location fixes are
 * reverse-geocoded, and a non-German country switches the activity to the foreign vendor list.
 */
package de.synevia.emotion_m25.service;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import de.synevia.emotion_m25.DefaultActivity;
import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.SystemHelpers;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fragment itself is the listener for map events, location updates and the info layer's button
 * clicks, so all of these share the fields below.
 */
public class VendorSearchFragment extends Fragment implements GoogleMap.OnMyLocationButtonClickListener, LocationListener,
	   									GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
	   									View.OnClickListener {

	private M25MainActivity mActivity;
	private LocationManager mLocationManager;
	private GoogleMap mMap;
	private MapView mMapView;
	/**
	 * Rebuilt together with mMap.clear() on every loadMarkers, so only ids of markers currently on
	 * the map resolve to a vendor.
	 */
	private HashMap<String, Vendor> mVendorsOnMap = new HashMap<String, Vendor>();
	/**
	 * Non-null while a marker's info window is open; onCameraChange uses it to decide whether to
	 * skip a reload.
	 */
	private Marker mCurrentlySelectedMarker;
	/**
	 * Re-read from ServiceFeatures on resume, when unhidden and after a new favorite is stored.
	 */
	private Vendor mFavoriteVendor;
	private RelativeLayout mInfoLayer;
	/**
	 * mInfoLayerVisible makes hideInfoLayer animate only when the layer is up; mAutoShowInfoLayer
	 * is a one-shot flag that makes the next loadMarkers select the favorite's marker, and
	 * loadMarkers clears it once it does.
	 */
	private boolean mInfoLayerVisible, mAutoShowInfoLayer;
	private TextView mVendorAddress, mVendorDistance;
	private Button mWebsiteButton, mCallButton, mSetFavoriteButton;
	private Vendor mCurrentlySelectedVendor;
	private ImageButton mMyLocationButton, mClearFieldButton;
	private EditText mSearchField;
	private boolean mFingerOnMap = false;
	/**
	 * Used only to debounce mLoadVendorsRunnable from camera changes.
	 */
	private Handler mLoadHandler = new Handler();
	private long mLastClickTime = 0L;
	/**
	 * Every zoomToLocation uses zoom level 12; reloads run 400 ms after the last camera change.
	 */
	private static final int MY_LOCATION_ZOOM = 12, LOAD_DELAY_MSEC = 400;
	View mRootview;

	/**
	 * Minimum time between network provider updates, 300000 ms = 5 minutes.
	 */
	private static final long LOCATION_INTERVAL = 300000;
	private static final long LOCATION_FAST_INTERVAL = 60000;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be M25MainActivity.
		mActivity = (M25MainActivity) getActivity();
		mRootview = inflater.inflate(R.layout.fragment_vendor_search, container, false);

        // Obtain MapModelView and sign up for notification
        mMapView = mRootview.findViewById(R.id.mapView);
        // MapView needs the lifecycle calls forwarded to it; resuming right away makes the map
        // render at once.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        // Moving camera requires GoogleMaps to be initialize first
        try {
            // Any initialization failure is only printed, and the fragment goes on without it.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

			// Need to access mapView asynchronously:
        mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					// Passing true may prompt for permission; if it isn't granted yet, the
					// permission callback or a later resume calls setupMap instead.
					if (checkLocationPermission(true))
						setupMap();
				}
			});

        // add events for info layer:
        mInfoLayer = mRootview.findViewById(R.id.infoLayer);
        mVendorAddress = mRootview.findViewById(R.id.address);
        mVendorDistance = mRootview.findViewById(R.id.distance);
        mCallButton = mRootview.findViewById(R.id.callButton);
        mCallButton.setOnClickListener(this);
        mWebsiteButton = mRootview.findViewById(R.id.websiteButton);
        mWebsiteButton.setOnClickListener(this);
        mSetFavoriteButton = mRootview.findViewById(R.id.favButton);
        mSetFavoriteButton.setOnClickListener(this);
		mMyLocationButton = mRootview.findViewById(R.id.locateMeButton);
		mMyLocationButton.setOnClickListener(this);

		mSearchField = mRootview.findViewById(R.id.searchField);
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Purely numeric input gets a "de " prefix before geocoding, e.g. "80331" becomes
	            // "de 80331". Returning false keeps the default editor handling.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH){
	            	if (isNumeric(v.getText().toString()))
	            		zoomToAddress("de " + v.getText().toString());
	            	else
	            		zoomToAddress(v.getText().toString());
	            	hideKeyboard();
	            }
	            return false;
	        }
	    });
		// Tapping or focusing the search field closes the info layer so it doesn't stay over the
		// map while typing.
		mSearchField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInfoLayer();
			}
		});
		mSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					hideInfoLayer();
			}
		});

		mClearFieldButton = mRootview.findViewById(R.id.clearButton);
		mClearFieldButton.setOnClickListener(this);

		// Makes the first marker load after creation select the favorite vendor's marker.
		mAutoShowInfoLayer = true;

		return mRootview;
	}

	/**
	 * With isOnResume false this only tells whether the permission is granted, without asking.
	 * Only a true call triggers the request and returns the granted state.
	 */
	private boolean checkLocationPermission(boolean isOnResume)
	{
		// This branch never prompts; onResume and setupMap use it for a silent check.
		if (!isOnResume) return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// Delegates to the main activity with an explanation text. If the permission is granted
		// later, the location manager is started; if it is denied, a hint is shown and setupMap
		// runs anyway, where its own check leaves the my-location layer off.
		boolean grantedFineLocation = M25Application.getApplication().getMainActivity().checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.expl_location_perm_bluetooth),
				new DefaultActivity.RequestPermissionCallback() {
					@Override
					public void onRequestPermissionFinished(String permission, boolean granted) {
						if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							if (!granted)
								HintDialog.show(getContext(), getString(R.string.bluetooth_search_needs_location), (dialog, which) -> setupMap());
							else
								setupLocationManager();
						}
					}
				});

		return grantedFineLocation;
	}

	/**
	 * Uses Double.parseDouble, so inputs like "1.5", "-3" or "1e3" also count as numeric; the
	 * input must not be null.
	 */
	public static boolean isNumeric(String str)
	{
		try
		{
			Double.parseDouble(str);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so isMyVendor and the favorite selection use the stored value.
		mFavoriteVendor = ServiceFeatures.getFavoriteVendor(getActivity());

		// A silent check: onResume only starts updates when the permission already exists.
		if (checkLocationPermission(false))
			setupLocationManager();
		
		// Gets the manager even without permission so onPause and onHiddenChanged find it
		// non-null.
		if (mLocationManager == null)
			mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		
		// The warning view is shown when there is no network or the location provider state is 0.
		if (mRootview != null)
			if (!ServiceFeatures.isNetworkAvailable(getActivity())
					|| (SystemHelpers.getLocationProviderEnabledState(getContext()) == 0))
				mRootview.findViewById(R.id.noConnAvail).setVisibility(View.VISIBLE);
		
		// Only warns with a toast; the map still loads.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(getActivity(), R.string.put_sd_in, Toast.LENGTH_LONG).show();
		}	
		// Resumed again after the permission work above so the map shows without delay.
		mMapView.onResume(); // needed to get the map to display immediately
		if (checkLocationPermission(false))
			setupMap();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        mMapView.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops updates from both providers for this listener; the map view is paused only when a
		// manager exists.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mMapView.onPause();
		}
		
		hideKeyboard();
		hideInfoLayer();
	}

	@Override
	public void onHiddenChanged(boolean hide) {
		super.onHiddenChanged(hide);
		
		// When the fragment is hidden or shown with hide/show, onPause and onResume are not
		// called, so this branch repeats their work.
		if (hide) {
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
				mMapView.onPause();
			}
			
			hideKeyboard();
			hideInfoLayer();
		}
		else {
			mFavoriteVendor = ServiceFeatures.getFavoriteVendor(getActivity());
			
			// setupLocationManager checks the permission itself, so this call starts nothing
			// without it.
			setupLocationManager();

			if (mLocationManager == null)
				mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			
			if (mRootview != null)
				if (!ServiceFeatures.isNetworkAvailable(getActivity())
						|| SystemHelpers.getLocationProviderEnabledState(getContext()) == 0)
					mRootview.findViewById(R.id.noConnAvail).setVisibility(View.VISIBLE);
			
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				Toast.makeText(getActivity(), R.string.put_sd_in, Toast.LENGTH_LONG).show();
			}	
			mMapView.onResume(); // needed to get the map to display immediately
			// Unlike onResume, passes true, so showing the fragment may prompt for the permission.
			if (checkLocationPermission(true))
				setupMap();
		}
	}
	
	/**
	 * Requests GPS fixes at 10 s / 20 m and network fixes at 5 min / 20 m. It then
	 * reverse-geocodes the last known location at once; with no last known location, the
	 * NullPointerException skips that step. Last, it starts the timer that zooms to the favorite
	 * or to the user.
	 */
	private void setupLocationManager() {
		if (mLocationManager == null)
			mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

		if (checkLocationPermission(false)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 20, this);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, 20, this);
			try {
				new GeocoderAddrFromLocTask(mActivity.getApplicationContext()).execute(new LatLng[]{new LatLng(SystemHelpers.getLastKnownLocation(mActivity).getLatitude(), SystemHelpers.getLastKnownLocation(mActivity).getLongitude())});
			} catch (NullPointerException e) {
			}
			// zooom to my vendor after some timer ticks:
			MyTimer timer = new MyTimer(100, false, new MyTimer.MyTimerListener() {
				@Override
				public void timerExceeded() {
					if (mFavoriteVendor != null) {
						mAutoShowInfoLayer = true;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									zoomToLocation(mFavoriteVendor.getLocation());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					else	// otherwise, just zoom to my location:
						zoomToMyLocation();
				}
			}
			);
			timer.start();
		}
	}
	
	/**
	 * If the map isn't ready, the search view is hidden and the map is requested again; the
	 * callback then recurses into the configuring branch. The map's own my-location button is off
	 * because locateMeButton takes its place. The top padding is 6% of screen height on large
	 * screens and 8% elsewhere, e.g. 160 px for a 2000 px high screen.
	 */
	private void setupMap()	// configures the map and its listeners
	{
		if (mMap != null) {
			mRootview.findViewById(R.id.searchView).setVisibility(View.VISIBLE);
			if (checkLocationPermission(false))
				mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.setOnMyLocationButtonClickListener(this);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.setOnMarkerClickListener(this);
			mMap.setOnCameraChangeListener(this);
			mMap.setOnMapClickListener(this);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				mMap.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.06), 0, 0);
			else
				mMap.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.08), 0, 0);
		}
		else	// if not loaded this works:
		{
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					setupMap();
				}
			});
			try {
				mRootview.findViewById(R.id.searchView).setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
        mMapView.onLowMemory();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the map makes mLoadVendorsRunnable, loadMarkers and the hide animation skip map
		// work after the view is gone.
		mMap = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix is reverse-geocoded; a non-German result switches to the foreign vendor list in
		// onPostExecute.
		new GeocoderAddrFromLocTask(mActivity.getApplicationContext()).execute(new LatLng[]{new LatLng(location.getLatitude(), location.getLongitude())});
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * The info layer is hidden first because clearing the map removes the selected marker. Vendors
	 * inside the bounds get markers with hue 192.9, and the marker whose vendor id matches the
	 * favorite is remembered.
	 */
	private void loadMarkers(LatLngBounds latLngBounds) {	// adds all markers to map
		if (mMap == null)
			return;
		
		hideInfoLayer();

		mMap.clear();
		mVendorsOnMap.clear();
		Marker marker = null;
		// get vendors where I live:
		ArrayList<Vendor> closeByVendors = Vendor.loadGermanVendorsInArea(latLngBounds, mActivity);
		for (Vendor vendor : closeByVendors) {
			MarkerOptions options = new MarkerOptions().position(vendor.getLocation()).title(vendor.getName()).icon(BitmapDescriptorFactory.defaultMarker(192.9F));
			Marker markerOnMap = mMap.addMarker(options);
			mVendorsOnMap.put(markerOnMap.getId(), vendor);	// adds to map so info can be get by id
			if (mFavoriteVendor != null && vendor.getId() == mFavoriteVendor.getId())	// if favorite, mark it:
				marker = markerOnMap;
		}
		closeByVendors.clear();

		if (mAutoShowInfoLayer && marker != null)	// if a favorite vendor was during loading found, show its info:
		{
			mAutoShowInfoLayer = false;
			// Clearing the flag first makes the automatic selection happen only once per arming.
			selectMarker(marker);
		}
	}
	
	/**
	 * Returns null when no markers are indexed or the marker isn't from the latest load.
	 */
	private Vendor findVendorFromMarker(Marker marker) {
		if (mVendorsOnMap != null && mVendorsOnMap.size() > 0)
			return mVendorsOnMap.get(marker.getId());
		else
			return null;
	}

	private void clearSearchField() {
		mSearchField.setText("");
	}
	
	/**
	 * zoomToLocation(Location) ignores a null last known location, so with no fix this only closes
	 * the info layer.
	 */
	private void zoomToMyLocation() {
		hideInfoLayer();
    	mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	zoomToLocation(SystemHelpers.getLastKnownLocation(mActivity));
            }
    	});
	}

	/**
	 * Zoom to given location.
	 * @param location
	 */
	private void zoomToLocation(Location location)
	{
		if (location == null)
			return;

		zoomToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	/**
	 * Zoom to given location.
	 * @param latLng
	 */
	private void zoomToLocation(LatLng latLng)
	{
		if (latLng == null)
			return;

		// Exceptions such as a null mMap after onDestroyView are caught and printed. The zoom is
		// always MY_LOCATION_ZOOM, whatever the current zoom.
		try {
			CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(MY_LOCATION_ZOOM).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zoom to given address
	 * @param addr
	 */
	private void zoomToAddress(String addr) {
		// Geocoding runs off the UI thread; onPostExecute zooms only if a German address was
		// found.
		new GeocoderLocFromAddrTask(mActivity.getApplicationContext()).execute(new String[]{addr});
	}
	
	/**
	 * Selecting the current marker again works as a toggle and closes the layer. A marker with no
	 * indexed vendor shows its info window but no info layer.
	 */
	private void selectMarker(Marker marker) {	// select a marker, is sign that user selected a vendor
		hideKeyboard();
		if (mCurrentlySelectedMarker != null && mCurrentlySelectedMarker.equals(marker))	// if selected again, hide info:
		{
			hideInfoLayer();
			return;
		}
		mCurrentlySelectedMarker = marker;	// set field
		if (!marker.isInfoWindowShown())
			marker.showInfoWindow();	// show info

		Vendor vendor = findVendorFromMarker(marker);
		if (vendor != null) {
			mCurrentlySelectedVendor = vendor;
			showInfoLayer(vendor);
		}
	}

	/**
	 * Renders the bold company name and the address as HTML. Distance is
	 * Location.distanceBetween's metres divided by 1000 and truncated, e.g. 12740 m shows "12 km"
	 * and 900 m shows "0 km". Without a last known location the NullPointerException hides the
	 * distance. The website and call buttons hide when their value is null or empty, and the
	 * favorite button hides for the current favorite.
	 */
	private void showInfoLayer(Vendor vendor) {
		String name = "<b>" + vendor.getCompanyName() + "</b><br />" + vendor.getAddress();
		mVendorAddress.setText(Html.fromHtml(name));
		try {
			LatLng position = mCurrentlySelectedMarker.getPosition();

			Location myLoc = SystemHelpers.getLastKnownLocation(mActivity);

			float[] distance = new float[3];
			Location.distanceBetween(myLoc.getLatitude(), myLoc.getLongitude(), position.latitude, position.longitude, distance);
			mVendorDistance.setText(String.valueOf((int)(distance[0]/1000.0f))+" km");
			mVendorDistance.setVisibility(View.VISIBLE);
		}
		catch(NullPointerException e)
		{
			mVendorDistance.setVisibility(View.INVISIBLE);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		mWebsiteButton.setVisibility(vendor.getUrl() == null || vendor.getUrl().equals("") ? View.INVISIBLE : View.VISIBLE);
		mCallButton.setVisibility(vendor.getPhone() == null || vendor.getPhone().equals("") ? View.INVISIBLE : View.VISIBLE);
		mSetFavoriteButton.setVisibility(!isMyVendor(vendor) ? View.VISIBLE : View.INVISIBLE);
		// Older APIs just reset the bottom margin. Otherwise the layer moves up by its own height,
		// and the map's bottom padding is animated from 0 to that height, keeping the top padding
		// from setupMap.
		if(Build.VERSION.SDK_INT < 11) {	// api level 11 ~ v3.0
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mInfoLayer.getLayoutParams();
			layoutParams.bottomMargin = 0;	
			mInfoLayer.setLayoutParams(layoutParams);
		} else {
			float bottomTo = mInfoLayer.getHeight();
			float oldTranslationY = bottomTo;
			ObjectAnimator animator = ObjectAnimator.ofFloat(mInfoLayer, "translationY", -oldTranslationY);
			animator.start();
			ValueAnimator va = ValueAnimator.ofInt(0, (int) bottomTo);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    @Override
			    public void onAnimationUpdate(ValueAnimator animation) {
			        Integer value = (Integer) animation.getAnimatedValue();
			        // Skips padding updates once the fragment is detached; IllegalStateException,
			        // e.g. from getResources without a context, is printed.
			        if (!isDetached())
				        try {
							if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
								mMap.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.06), 0, value);
							else
								mMap.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.08), 0, value);
				        } catch (IllegalStateException e) {
					        e.printStackTrace();
				        }
			    }
			});
			va.start();
			
		}
		mInfoLayerVisible = true;
	}	

	/**
	 * Always clears the selection. The slide-down only runs if the layer is up: it moves back to
	 * translation 0 and the bottom padding shrinks from the layer height to 0. Any exception is
	 * swallowed.
	 */
	public void hideInfoLayer() {
		try {
			mCurrentlySelectedVendor = null;
			if (mCurrentlySelectedMarker != null) {
				mCurrentlySelectedMarker.hideInfoWindow();
				mCurrentlySelectedMarker = null;
			}

			if (mInfoLayerVisible) {
				if (Build.VERSION.SDK_INT < 11) {	// api level 11 ~ v3.0
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mInfoLayer.getLayoutParams();
					layoutParams.bottomMargin = -mInfoLayer.getHeight();
					mInfoLayer.setLayoutParams(layoutParams);
				} else {
					float bottomTo = 0;
					float oldTranslationY = bottomTo;
					ObjectAnimator animator = ObjectAnimator.ofFloat(mInfoLayer, "translationY", oldTranslationY);
					animator.start();
					ValueAnimator va = ValueAnimator.ofInt(mInfoLayer.getHeight(), (int) bottomTo);
					va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Integer value = (Integer) animation.getAnimatedValue();
							// Also checks mMap because the animation can outlast onDestroyView.
							if (!isDetached() && mMap != null)
								try {
									if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
										mMap.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.06), 0, value);
									else
										mMap.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.08), 0, value);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
						}
					});
					va.start();

				}
			}
			mInfoLayerVisible = false;
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Matches the favorite by vendor id, so a favorite loaded from storage still matches a freshly
	 * loaded vendor.
	 */
	private boolean isMyVendor(Vendor vendor) {
		return mFavoriteVendor != null && vendor.getId() == mFavoriteVendor.getId();
	}
	
	private void callVendor(Vendor vendor) {
		if (vendor != null)
			ServiceFeatures.dialNumber(getActivity(), vendor.getPhone());
	}

	private void visitWebsite(Vendor vendor) {
		if (vendor != null)
			ServiceFeatures.openUrl(getActivity(), vendor.getUrl());
	}

	/**
	 * Stores the vendor, reads the favorite back, shows a snackbar and redraws the info layer,
	 * which now hides the favorite button. A NullPointerException, e.g. with no activity, is
	 * ignored.
	 */
	private void setAsFavoriteVendor(Vendor vendor) {
		if (vendor != null)
			try {
				ServiceFeatures.setFavoriteVendor(getActivity(), vendor);
				mFavoriteVendor = ServiceFeatures.getFavoriteVendor(getActivity());
				
				Snackbar.make(getActivity().findViewById(R.id.content), R.string.vendor_has_been_set, Snackbar.LENGTH_LONG).show();
								
				showInfoLayer(vendor);	// renew info layer, unset "set as vendor"-button:
			}
			catch(NullPointerException e){}
	}
	
	/**
	 * A confirmation is asked only when it would replace an existing favorite; the first favorite
	 * is set at once.
	 */
	private void confirmNewVendor(final Vendor newVendor) {	// once users define personal vendor, wants validation:
		if (mFavoriteVendor != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.title_confirm_new_vendor)	
			.setMessage(R.string.descr_confirm_new_vendor)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setAsFavoriteVendor(newVendor);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} else
			setAsFavoriteVendor(newVendor);
	}

	/**
	 * If the selected marker is still visible, no reload happens, because loadMarkers clears the
	 * map and would drop the selection. Otherwise the pending load is cancelled and posted again,
	 * so a drag firing many events gives one load 400 ms after the last.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		boolean reloadVendors = true;
		if (mCurrentlySelectedMarker != null) {
			if (mMap.getProjection().getVisibleRegion().latLngBounds.contains(mCurrentlySelectedMarker.getPosition()) == false) {
				hideInfoLayer();
			} else {
				reloadVendors = false;
			}
		}

		if (reloadVendors) {
			// reload vendors of the new visible region after a short delay:
			mLoadHandler.removeCallbacks(mLoadVendorsRunnable);
			mLoadHandler.postDelayed(mLoadVendorsRunnable, LOAD_DELAY_MSEC);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.callButton:
			callVendor(mCurrentlySelectedVendor);
			break;
		case R.id.websiteButton:
			visitWebsite(mCurrentlySelectedVendor);
			break;
		case R.id.favButton:
			confirmNewVendor(mCurrentlySelectedVendor);
			break;
		case R.id.locateMeButton:
			zoomToMyLocation();
			break;
		case R.id.clearButton:
			clearSearchField();
			break;
		}
	}
	
	/**
	 * Any non-null country code other than DE, compared case-insensitively, switches to the
	 * foreign vendor list; a null country code changes nothing.
	 */
	private void setForeignMapReplacer(Address addr) {
		if (addr.getCountryCode() != null && !addr.getCountryCode().toUpperCase().equals("DE"))
			mActivity.showFragment(M25MainActivity.FragmentIndex.FOREIGNVENDORLISTFRAGMENT, false);
	}
	
	public boolean isInfoLayerVisible() {
		return mInfoLayerVisible;
	}	

	/**
	 * Reads the visible bounds when it runs, not when it is posted, so it loads the region where
	 * the camera settled.
	 */
	private Runnable mLoadVendorsRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (mMap != null)
				loadMarkers(mMap.getProjection().getVisibleRegion().latLngBounds);
		}
	};

	/**
	 * Reverse-geocodes one coordinate to at most one Address. An IOException or an empty result
	 * gives null, and onPostExecute then does nothing.
	 */
	private class GeocoderAddrFromLocTask extends AsyncTask<LatLng, Void, Address> {
		private Context mContext;
		public GeocoderAddrFromLocTask(Context context)
		{
			mContext = context;
		}
		
		@Override
		protected Address doInBackground(LatLng... params) {
			List<Address> listLocAddresses = null;
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			try {
				listLocAddresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (null!=listLocAddresses && listLocAddresses.size() > 0){
			    return listLocAddresses.get(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address address) {
			if (address != null) {
				setForeignMapReplacer(address);
			}
		}
	}

	/**
	 * Forward-geocodes the search text and returns the first German match, or null; onPostExecute
	 * hands null to zoomToLocation, which then does nothing.
	 */
	private class GeocoderLocFromAddrTask extends AsyncTask<String, Void, LatLng> {
		private Context mContext;
		public GeocoderLocFromAddrTask(Context context)
		{
			mContext = context;
		}
		
		@Override
		protected LatLng doInBackground(String... params) {
			List<Address> listLocAddresses = null;
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			try {
				// Makes up to 10 attempts until a non-empty result; an IOException leaves the
				// whole loop at once.
				for (int retries = 0; retries < 10; retries++)
				{
					listLocAddresses = geocoder.getFromLocationName(params[0], 1);
					// Setting retries to 10 ends the loop after a successful lookup.
					if (listLocAddresses != null && listLocAddresses.size() > 0)
						retries = 10;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// only return german locations:
			if (null!=listLocAddresses && listLocAddresses.size() > 0){
				for(Address addr : listLocAddresses)
				{
					// Because at most one result is requested, only that one address is checked; a
					// non-German hit returns null.
					if (addr.getCountryCode() != null && addr.getCountryCode().equals("DE"))
						return new LatLng(addr.getLatitude(), addr.getLongitude());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(LatLng point) {
			zoomToLocation(point);
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false keeps the map's default behaviour for this button.
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		selectMarker(marker);
		hideKeyboard();
		// With false, the map also moves the camera to the marker; onCameraChange then finds the
		// selected marker visible and skips the reload.
		return false;	// false to inform Android, that event handling will continue
	}

	/**
	 * load vendors when user clicks at map outside of a marker.
	 */
	@Override
	public void onMapClick(LatLng position) {
		// reload vendors of the visible region:
		try
		{
			// A map tap reloads right away, without the debounce. With a null map, the
			// NullPointerException is ignored.
			loadMarkers(mMap.getProjection().getVisibleRegion().latLngBounds);
			hideInfoLayer();
			hideKeyboard();
		}
		catch(NullPointerException e)
		{

		}
	}
	
	/**
	 * A NullPointerException with no activity or no focused view is ignored, so this is safe to
	 * call at any time.
	 */
	private void hideKeyboard() {
	     try {
	    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	    } catch(NullPointerException e) {}
	}
}
