/*
 * Service menu whose entries are loaded from a JSON asset and whose selections lead to the manual,
 * the first-aid screen or other service fragments. onAttach stores the hosting main activity,
 * which is needed both to read the asset and to navigate. onCreateView loads the buttons and binds
 * them to the list, reusing an existing adapter when the view is created again. onItemSelected
 * maps a position to an action through the index constants; other positions do nothing.
 */
package de.synevia.emotion_m25.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;
import de.synevia.emotion_m25.service.ButtonBeanContainer;
import de.synevia.emotion_m25.service.InfoItemsArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Service menu. The user navigates to other screens via its list of buttons
 */
public final class ServiceMainFragment extends Fragment {

    private static ServiceMainFragment mInstance;
    private View mRootview;
    private ListView mListView;

    private ButtonBeanContainer mJSONButtons;
    InfoItemsArrayAdapter arrayAdapter;

    public static final int KM = 0;
    public static final int MI = 1;

    private M25MainActivity mActivity;

    /**
     * Positions of the buttons in the list. The mapping only matches if the JSON asset lists the
     * buttons in this order.
     */
    private final static int MANUAL = 0;
    private final static int WHATIF = 1;
    private final static int ALBERSERVICE = 2;
    private final static int FACHHAENDLER = 3;
    private final static int PRHELFER = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootview = inflater.inflate(R.layout.fragment_service_main, container, false);

        super.onCreate(savedInstanceState);

        mListView = mRootview.findViewById(R.id.listInfoItems);
        mJSONButtons = initJSONObject();
        initAppButtons(mJSONButtons);

        return mRootview;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws a ClassCastException unless the host activity is an M25MainActivity.
        mActivity = (M25MainActivity) activity;
    }

    /**
     * Init the list of buttons. Their order is the one of the JSON configuration
     */
    private void initAppButtons(ButtonBeanContainer jsonButtons) {
        //Arrays.asList() is fixed-size, so the items are copied into a new ArrayList
        if (arrayAdapter == null) {
            ArrayList alInfoItemsTmp = new ArrayList<>(Arrays.asList(jsonButtons.getButtons()));
            arrayAdapter = new InfoItemsArrayAdapter(this, alInfoItemsTmp);
        }
        mListView.setAdapter(arrayAdapter);
    }

    public void onItemSelected(int index) {
        // Example: index 3 opens the vendor search fragment and index 4 the helper fragment; any
        // index above 4 falls to the default and does nothing.
        switch (index) {
            case MANUAL:
                mActivity.startManualActivity();
                break;
            case WHATIF:
                mActivity.startFirstAidActivity();
                break;
            case ALBERSERVICE:
                mActivity.showFragment(M25MainActivity.FragmentIndex.GENERALCONTACTFRAGMENT, false);
                break;
            case PRHELFER:
                mActivity.showFragment(M25MainActivity.FragmentIndex.PRHELPERSFRAGMENT, false);
                break;
            case FACHHAENDLER:
                mActivity.showFragment(M25MainActivity.FragmentIndex.VENDORSEARCHFRAGMENT, false);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the definitions of the app buttons from the JSON asset file
     */
    public ButtonBeanContainer initJSONObject() {
        // The asset file name comes from a string resource and is parsed into a
        // ButtonBeanContainer. Since mActivity is passed in, onAttach must have run before this
        // call.
        ButtonBeanContainer buttonBeanContainer = (new AssetHelper<ButtonBeanContainer>(mActivity)).getContent(getString(R.string.appButtonsFileName), ButtonBeanContainer.class);

        return buttonBeanContainer;
    }
}
