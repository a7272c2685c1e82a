/*
 * Shows a full-screen VideoFragment for the file named in the starting intent and routes screen
 * touches to its media controller.
 */
package de.synevia.emotion_m25.service;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class VideoActivity extends FragmentActivity {
    public static final String INTENT_KEY_VIDEOFILE = "file";
    private VideoFragment mVideoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVideoFragment = new VideoFragment();
        // The fragment reads the video path from these extras under INTENT_KEY_VIDEOFILE, so the
        // intent must carry it.
        mVideoFragment.setArguments(getIntent().getExtras());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, mVideoFragment);
        transaction.commit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches no view consumed arrive here; each press shows the controller and is
        // consumed, other actions are left to the system.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mVideoFragment.toggleMediaController();
            return true;
        }
        return false;
    }
}
