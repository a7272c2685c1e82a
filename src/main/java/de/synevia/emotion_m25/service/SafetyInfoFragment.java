/*
 * Shows a safety information HTML asset in a WebView with long-click text selection blocked, and
 * reloads the page whenever the fragment resumes or becomes visible again.
 */
package de.synevia.emotion_m25.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;

public class SafetyInfoFragment extends Fragment {
	

	private WebView mWebView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the imprint layout, which must contain a WebView with the id mywebview.
		View rootView = inflater.inflate(R.layout.fragment_imprint, container, false);
		mWebView = rootView.findViewById(R.id.mywebview);
		
		//disable text selection
		// Touch events pass through so the page can scroll; selection is blocked by consuming
		// long clicks.
		mWebView.setLongClickable(false);
		mWebView.setOnLongClickListener(new View.OnLongClickListener()
	    {
	        @Override
	        public boolean onLongClick(View v)
	        {
	                return true;
	        }
	    });
		
		return rootView;
	}
	
	@Override
    public void onResume() {
        super.onResume(); 
    	AssetHelper ah = new AssetHelper<String>(getActivity());
        // The file name comes from a string resource, so the asset that is read can differ per
        // locale.
        String data = ah.readTextFile(getResources().getString(R.string.filename_safetyInfo));

        // Base64 encoding lets loadData take the raw HTML without characters such as # or % being
        // read as URL syntax; getBytes uses the platform charset, which on Android is UTF-8 and
        // matches the declared type.
        data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        mWebView.loadData(data, "text/html; charset=UTF-8", "base64");
    }
  	 
	 @Override
	 public void onHiddenChanged (boolean hidden) {
		 super.onHiddenChanged(hidden);
		 if(!hidden) {
		    // Repeats the onResume load, because a fragment that is hidden and then shown does not
		    // pass through onResume again.
		    AssetHelper ah = new AssetHelper<String>(getActivity());
	        String data = ah.readTextFile(getResources().getString(R.string.filename_safetyInfo));
	        data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
	        mWebView.loadData(data, "text/html; charset=UTF-8", "base64");
		 }
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
	
	private String getVersion() {
	    String version = "unknown";
	    try {
	        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	        version = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return version;
	}
}
