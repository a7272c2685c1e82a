/*
 * Lists the stored tours and opens the tapped one in the detail screen. One shared instance is
 * handed out by getInstance, and its list is rebuilt from the database on resume, when it is shown
 * again, and after the delete or rename notifications. Tours are loaded without locations; only
 * the tapped tour gets its track points loaded before it is passed to the main activity.
 */
package de.synevia.emotion_m25.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.tour.Tour;
import de.synevia.emotion_m25.tour.TourDatabaseHelper;
import de.synevia.emotion_m25.tour.TourHistoryArrayAdapter;
import de.synevia.emotion_m25.tour.TourManager;

import java.util.ArrayList;

public class TourListFragment extends Fragment {

	// Instance

	private static TourListFragment mInstance;

	private ListView mTourListView;
	private ArrayList<Tour> mTours;
	private View mRootView;
	private TourDatabaseHelper mTourDatabaseHelper;

	public TourListFragment() {
		super();
	}
	
	public static TourListFragment getInstance() {
		if (mInstance == null) {
			// we need a real mInstance
			mInstance = new TourListFragment();
		}
		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_tourlist, container,
				false);

		mTourListView = mRootView.findViewById(R.id.tourListView);

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFragment();
	}

	private void updateFragment() {
		
		// Set list of tours
		mTourDatabaseHelper = TourDatabaseHelper.getInstance(getContext());
		// The list is loaded without track points, so each entry carries only its summary values.
		mTours = mTourDatabaseHelper.getAllToursFromDBWithoutLocations();
		
		//remove latest tour
		if(TourManager.getInstance(getContext()).getCurrentTourState() != 0){
			// When the tour manager's state is not 0, the first entry is dropped; this relies on
			// the list being non-empty, since remove(0) on an empty list throws
			// IndexOutOfBoundsException.
			mTours.remove(0);
		}
		
		//Set listItem Adapter
		mTourListView.setAdapter(new TourHistoryArrayAdapter(getContext(),
				mTours));

		// Set tour details click listener
		mTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The track points are attached to the same Tour object the adapter holds, so the
				// detail screen can enable its map and export actions.
				Tour t = (Tour) mTourListView.getAdapter().getItem(position);

				t.setTrackpoints(mTourDatabaseHelper.getTrackLocations(t.getTourId()));

				((M25MainActivity) getActivity()).setTourForDetails(t);
				((M25MainActivity) getActivity()).showFragment(
						M25MainActivity.FragmentIndex.COCKPITTOURDETAILFRAGMENT, false);
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			updateFragment();
	}

	/**
	 * Reloads the list after an external delete so the removed tour disappears.
	 */
	public void didDeleteTrack() {
			updateFragment();
	}

	/**
	 * Reloads the list so the new name is read from the database.
	 */
	public void didRenameTrack() {
		updateFragment();
	}

}
