/*
 * Lists foreign vendors and highlights the one nearest to the device. onStart loads the vendors
 * into a static list, sorts them and binds them through ForeignVendorsArrayAdapter. onResume and
 * onHiddenChanged register this fragment for GPS and network updates and recompute the nearest
 * vendor, and so does every location update. Without permission, an enabled provider or a last
 * known location, the nearest slot shows a placeholder vendor. Tapping a row or the nearest item
 * asks M25MainActivity to open that vendor's contact fragment, and updates are removed on pause or
 * when the fragment is hidden.
 */
package de.synevia.emotion_m25.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.DefaultActivity;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.SystemHelpers;

import java.util.Collections;
import java.util.List;

public class ForeignVendorListFragment extends Fragment implements LocationListener {
	/* list view of vendors */
  private static List<Vendor> mVendorList;
  private ListView mForeignVendorLayout;
  
  /* current activity */
  private M25MainActivity mActivity;
  
  /* list adapter for vendor list */
  private ForeignVendorsArrayAdapter mAdapter;
  
  /* next vendor view */
  private SingleForeignVendorItem  mNextVendor;
  /** Opens the tapped nearest vendor's contact page. */
  private final OnForeignVendorSelectedListener mShowContactListener = new OnForeignVendorSelectedListener() {
    @Override
    public void onVendorSelected(Vendor pVendor) {
      mActivity.showForeignContactFragment(pVendor);
    }
  };
	private ProgressBar mProgressBar;
	private View mRootview;  
	
	private Context mContext;
	
	private LocationManager mLocationManager;
	  
  @Override
  public void onStart() {
    super.onStart();
    
    mVendorList = Vendor.loadForeignVendorsInArea(null, mActivity);
		// Vendor must be Comparable. This sorted order is the order the click handler relies on
		// when it maps positions to vendors.
		Collections.sort(mVendorList);
		refreshList();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootview = inflater.inflate(R.layout.fragment_foreign_vendor_list, container, false);
    
    mActivity = (M25MainActivity) getActivity();

  	mForeignVendorLayout = mRootview.findViewById(R.id.lvForeignVendors);
  	mForeignVendorLayout.setOnItemClickListener(new ListView.OnItemClickListener() {
    	
		@Override
		public void onItemClick(AdapterView<?> a, View ll, int position, long id) {
			Vendor vendor = mVendorList.get(position);
			mActivity.showForeignContactFragment(vendor);
		}
	});
  	
  	mProgressBar = mRootview.findViewById(R.id.progressBar);
  	
  	mNextVendor = mRootview.findViewById(R.id.nextVendor);
		mNextVendor.setListener(mShowContactListener);
		
		return mRootview;
  }  
  
  private void setNextForeignVendor() {
  	// With an empty list nothing changes here, so the progress bar stays visible.
  	if(mVendorList.size() > 0) {
  		// Any exception during the scan, such as a vendor without a location, leaves the slot and
  		// the progress bar unchanged.
  		try {
	  		Vendor vendor = mVendorList.get(0);
	  		Location myLocation = SystemHelpers.getLastKnownLocation(mActivity);
	  		
	  		if(myLocation == null) {
	  			setNextVendorUnavailable();
	  			return;
	  		}
	  		
	  		Location vendorLocation = new Location("vendor");
	  		vendorLocation.setLatitude(mVendorList.get(0).getLocation().latitude);
	  		vendorLocation.setLongitude(mVendorList.get(0).getLocation().longitude);
	  		// The scan starts from the first vendor's distance and switches only to a strictly
	  		// closer vendor, so ties keep the earlier one. For example, distances of 500, 300 and
	  		// 300 m pick the second vendor.
	  		float distance = vendorLocation.distanceTo(myLocation);
	  		
	  		for(Vendor v : mVendorList) {
	  			Location temp = new Location("vendor");
	  			temp.setLatitude(v.getLocation().latitude);
	  			temp.setLongitude(v.getLocation().longitude);
	  			float tempDistance = temp.distanceTo(myLocation);
	  			
	  			if(distance > tempDistance) {
	  				vendor = v;
	  				distance = tempDistance;
					}
				}
	  		mNextVendor.setVendor(vendor);
	  		mNextVendor.setListener(mShowContactListener);
	  		mProgressBar.setVisibility(View.GONE);
  		} catch (Exception e) {
  			
  		}
  	}
  }
  
  private void setNextVendorUnavailable() {
  	// Builds a placeholder vendor whose name and state carry the "not available" and "turn on
  	// location" strings. Its listener is removed, so the slot stays inert until a real nearest
  	// vendor is set again.
  	Vendor temp = new Vendor();
		temp.setName(getString(R.string.not_available));
		temp.setState(getString(R.string.turn_on_location));
		mNextVendor.setVendor(temp);
		mProgressBar.setVisibility(View.GONE);
		mNextVendor.setListener(null);
  }
  
  @Override
  public void onDestroy() {
  	super.onDestroy();
  }
  
  @Override
  public void onPause() {
  	super.onPause();
  	if (mLocationManager != null) { mLocationManager.removeUpdates(this); }
  }
  
  @Override
  public void onHiddenChanged(boolean pHidden) {
  	super.onHiddenChanged(pHidden);
  	// Hiding stops updates. Showing again re-reads the activity and refreshes only when
  	// checkLocationPermission returns true; otherwise its callback handles the outcome.
  	if (pHidden) {
  		if (mLocationManager != null) { mLocationManager.removeUpdates(this); }	
  	} else {
  		mActivity = (M25MainActivity) getActivity();
  		if (checkLocationPermission()) {
				setupLocationManager();
				refreshList();
				setNextForeignVendor();
			}
  	}
  }
  
  @Override
  public void onResume() {
  	super.onResume();
  	mActivity = (M25MainActivity) getActivity();
  	// No separate permission check is made here, because setupLocationManager checks the
  	// fine-location grant itself before requesting updates.
  	setupLocationManager();
  	refreshList();
  	setNextForeignVendor();
  }  
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    
    mForeignVendorLayout = null;
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  
    mContext = activity;
  }
  
  private void refreshList() {
  	// The adapter is created once, bound to whatever list mVendorList held on the first call. A
  	// null list view after onDestroyView makes setAdapter throw, and that throw is swallowed.
  	if(mAdapter == null)
  		mAdapter = new ForeignVendorsArrayAdapter(mContext, R.layout.single_foreign_vendor_item, mVendorList);
  	
  	try {
  		mForeignVendorLayout.setAdapter(mAdapter);
  	} catch (NullPointerException e) { }
  	
  	mAdapter.notifyDataSetChanged();
  }
  
  private void setupLocationManager() {
  	if(mLocationManager == null) 
			mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE); 
  	
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {	
			// When neither GPS nor network is enabled, the placeholder is shown instead of waiting
			// for updates.
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
				!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				setNextVendorUnavailable();
				
			} else {
				try {
					// Each provider is asked for updates at least 100000 ms apart and after at
					// least 200 m of movement. The SecurityException catch covers the grant
					// changing between the check and the request.
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100000, 200, this);
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100000, 200, this);
				} catch (SecurityException e) { e.printStackTrace(); }
			}
		}
  }

	private boolean checkLocationPermission() {
		// Delegates to DefaultActivity.checkPermission with an explanation string. The callback
		// sets up location when the permission is granted and otherwise shows the placeholder.
		return ((DefaultActivity) this.getActivity()).checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION,
				getString(R.string.expl_location_perm_dealer),
				new DefaultActivity.RequestPermissionCallback() {

					@Override
					public void onRequestPermissionFinished(String pPermission, boolean pGranted) {
						if (pPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && pGranted) {
							setupLocationManager();
						} else {
							setNextVendorUnavailable();
						}
					}
		});
	}

	@Override
	public void onLocationChanged(Location pLocation) {
		// The new fix is not used directly; setNextForeignVendor reads the last known location
		// again.
		setNextForeignVendor();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
