package de.synevia.emotion_m25.service;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import de.synevia.emotion_m25.R;

public class VideoFragment extends BaseFragment {
    VideoView mVideoView;
    String mFileName;
    MediaController mController;
    /**
     * mController is never assigned. mMediaController is created lazily by toggleMediaController
     * and is separate from the controller attached in onCreateView.
     */
    MediaController mMediaController;

    @Override
    public void onStart() {
        super.onStart();
        // Playback restarts from the stored path on every onStart, so returning to the activity
        // starts the video over.
        if (mFileName != null) {
            playFile(mFileName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mVideoView is set in onCreateView, which runs before onPause.
        mVideoView.pause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, viewGroup, false);

        // Initialize the UI controls
        mVideoView = rootView.findViewById(R.id.videoView);

        // Request transparency for the surface
        getActivity().getWindow().setFormat(android.graphics.PixelFormat.TRANSPARENT);

        // Attach a MediaController to the video view
        mVideoView.setMediaController(new MediaController(getActivity()));

        // A missing argument gives null, and Uri.parse then throws, so the activity must always be
        // started with INTENT_KEY_VIDEOFILE.
        mFileName = getArguments().getString(VideoActivity.INTENT_KEY_VIDEOFILE);
        Uri video = Uri.parse(mFileName);
        mVideoView.setVideoURI(video);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer tmpMediaPlayer) {
                // Close the activity when video has finished playing
                getActivity().finish();
            }
        });
        
        return rootView;
    }

    public void toggleMediaController() {
        if (mMediaController == null) {
            mMediaController = new MediaController(getActivity());
            mVideoView.setMediaController(mMediaController);
        }
        // The controller is only shown when isShowing() is false; a showing controller is left as
        // it is, so each touch does not hide it.
        if (!mMediaController.isShowing()) {
            mVideoView.setMediaController(mMediaController);
            mMediaController.show();
        }
    }

    public void playFile(String fileName) {
        mVideoView.setVideoPath(fileName);
        mVideoView.start();
    }

    public interface OnPlayVideoListener {
        public void onPlayVideo(String fileName);
    }
}
