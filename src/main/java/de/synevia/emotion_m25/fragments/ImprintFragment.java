/*
 * Shows an imprint page. An HTML asset is read, its {{VERSION}} placeholder is replaced with the
 * app's version name, and the result is loaded into a WebView. The page is rebuilt on every resume
 * and each time the fragment is shown again. Dragging inside the WebView is blocked by the touch
 * listener.
 */
package de.synevia.emotion_m25.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;

public class ImprintFragment extends Fragment {

    private static final String PLACEHOLDER_VERSION = "{{VERSION}}";
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_imprint, container, false);
        mWebView = rootView.findViewById(R.id.mywebview);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes ACTION_MOVE, so the WebView cannot be scrolled by
                // dragging. Other events return false and still reach the WebView, so taps keep
                // working.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // AssetHelper reads the file named by a string resource, and replace swaps every
        // occurrence of the placeholder.
        String readFileContent = new AssetHelper(getActivity()).readTextFile(getString(R.string.filename_imprint));
        readFileContent = readFileContent.replace(PLACEHOLDER_VERSION, getVersion());
        byte[] data = readFileContent.getBytes();
        // Base64 encoding, together with the "base64" argument, keeps characters such as '#' or
        // '%' in the HTML from being read as URL syntax by loadData. getBytes uses the platform
        // default charset, which is UTF-8 on Android and matches the declared charset.
        String stringBase64 = Base64.encodeToString(data, Base64.DEFAULT);
        mWebView.loadData(stringBase64, "text/html; charset=UTF-8", "base64");
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        if (!hidden) {
            String readFileContent = new AssetHelper(getActivity()).readTextFile(getString(R.string.filename_imprint));
            readFileContent = readFileContent.replace(PLACEHOLDER_VERSION, getVersion());
            byte[] data = readFileContent.getBytes();
            String stringBase64 = Base64.encodeToString(data, Base64.DEFAULT);
            mWebView.loadData(stringBase64, "text/html; charset=UTF-8", "base64");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reads versionName from the package manager and returns "unknown" when the package cannot be
     * found.
     */
    private String getVersion() {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }
}
