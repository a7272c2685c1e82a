/*
 * Fragment that only inflates a fixed description layout; through BaseFragment it can still report
 * action bar titles to its activity.
 */
package de.synevia.emotion_m25.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.synevia.emotion_m25.R;

public class ErrorCodeDescriptionFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_error_code_description, container, false);
    }

}
