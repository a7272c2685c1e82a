/*
 * Hosts the error-code screens in one content container and switches between a list fragment, a
 * single-code fragment and a description fragment, tracking which one is shown in mMode. Codes are
 * loaded from a JSON asset through AssetHelper. The list fragment reports taps to
 * onErrorCodeSelected, which records the code ID and swaps in the single view. Mode and code ID
 * are saved in the instance state so that a recreated activity can rebuild the single view, whose
 * fragment then calls getLastChosenErrorCode. Back from single or description mode returns to a
 * fresh list, back from list mode finishes, and leaveToShowService finishes with a result code.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;

public class FirstAidActivity extends BaseActivity
implements JSONConsumingActivity<ErrorCodeContainer>, ErrorCodeMultiViewFragment.OnErrorCodeSelectedListener {
	
	/* overall ErrorCodeContainer holding all codes */
	private ErrorCodeContainer mErrorCodes;
	
	/**
	 * Result code passed to setResult by leaveToShowService, so the starting activity can tell
	 * this exit from an ordinary finish.
	 */
	public static final int RES_CODE_SYNEVIA_SERVICE = 100;
	
	/* Fragment of the single or multi-code view */
	private ErrorCodeMultiViewFragment mErrorCodeMultiFragment;
	private ErrorCodeSingleViewFragment mErrorCodeSingleFragment;
	private ErrorCodeDescriptionFragment mErrorCodeDescriptionFragment;

	/* Bundle attributes */
	private static final String KEY_CODEID = "codeID";
	private static final String KEY_MODE = "mode";
	/**
	 * Holds the numeric ID as text. It stays empty until a code is chosen, and
	 * getLastChosenErrorCode parses it as an integer, so that method needs a selection first.
	 */
	private String lastChosenCodeID = "";
	
	public String getLastChosenCodeID() { return lastChosenCodeID; }
	
	/* Modes  */
	private static final int MODE_SINGLE_VIEW = 0;
	private static final int MODE_LIST_VIEW = 1;
	private static final int MODE_DETAIL_DESCR = 2;
	
	/**
	 * Starts in list mode. Single and description mode make onBackPressed return to the list
	 * instead of finishing.
	 */
	private int mMode = MODE_LIST_VIEW;
	/**
	 * Set while the description fragment is shown so that selections reported meanwhile are
	 * ignored; onBackPressed clears it.
	 */
	private boolean blockSingleView = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_activity);	
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		
		//restore saved state
		if(savedInstanceState != null) {
			// The literal key here matches KEY_CODEID, which onSaveInstanceState also writes.
			lastChosenCodeID = savedInstanceState.getString("codeID");
			mMode = savedInstanceState.getInt(KEY_MODE);
			
			// In single mode only the single fragment is rebuilt and the method returns early.
			// Codes are then loaded later on demand through getErrorCodes, and setupActionBar is
			// run before returning.
			if(mMode == MODE_SINGLE_VIEW) {
				if(mErrorCodeSingleFragment == null)
					mErrorCodeSingleFragment = new ErrorCodeSingleViewFragment();
		  	
		  	FragmentManager fragmentManager = getSupportFragmentManager();
		  	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    	fragmentTransaction.replace(R.id.content, mErrorCodeSingleFragment);
	    	fragmentTransaction.commit();
				setupActionBar();
				return;
			}
		} 
			
			//start list view
			mMode = MODE_LIST_VIEW;
	  	// The list path loads all codes up front and hands them to the list fragment.
	  	mErrorCodes = initJSONObject();
	  	mErrorCodeMultiFragment = new ErrorCodeMultiViewFragment();
	  	mErrorCodeMultiFragment.setErrorCodes(mErrorCodes);
	  	
	  	FragmentManager fragmentManager = getSupportFragmentManager();
	  	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	fragmentTransaction.add(R.id.content, mErrorCodeMultiFragment);
    	fragmentTransaction.commit();
    	
      setupActionBar();
	}
		
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
	}
	
	private void setupActionBar() {
    ActionBar bar = getSupportActionBar();
    
    // Tints the toolbar's action bar grey and enables the up arrow, which onOptionsItemSelected
    // routes to onBackPressed.
    bar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_bg_grey)));

    onTitleChanged(getString(R.string.what_if));
    
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setDisplayShowTitleEnabled(true);
  }
	
	public ErrorCodeContainer.ErrorCode getLastChosenErrorCode() {
    ErrorCodeContainer cont = getErrorCodes();
		// The text ID is parsed and narrowed to a byte before lookup, e.g. "12" becomes (byte)12.
		// IDs therefore keep their value only within -128..127.
		return cont.getCodeById((byte)Integer.parseInt(lastChosenCodeID));
	}
	
	public void showErrorCodeDescriptionFragment(View view) {
		// Adds the description fragment over the current content with a fade and blocks
		// single-view selection until back is pressed.
		blockSingleView = true;
		mErrorCodeDescriptionFragment = new ErrorCodeDescriptionFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
  	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
  	
  	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.add(R.id.content, mErrorCodeDescriptionFragment);
  	fragmentTransaction.commit();
		mMode = MODE_DETAIL_DESCR;
		
		this.hideKeyboard();
	}

	/**
	 * Hides the soft keyboard from the focused view's window and then drops focus.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 
			InputMethodManager.RESULT_UNCHANGED_SHOWN);
			this.getCurrentFocus().clearFocus();
		} catch (NullPointerException e) {
			// happens when getCurrentFocus returns null
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("codeID", lastChosenCodeID);
		outState.putInt(KEY_MODE, mMode);
	}
	
	/**
	 * Loads the codes lazily, which covers the restored single-view path where onCreate skipped
	 * loading.
	 */
	protected ErrorCodeContainer getErrorCodes() {
		if(mErrorCodes == null)
			mErrorCodes = initJSONObject();
		
		return mErrorCodes;
	}
	
	@Override
		public ErrorCodeContainer initJSONObject() {
	    AssetHelper<ErrorCodeContainer> jsonHelper = new AssetHelper<ErrorCodeContainer>(this);
	    return jsonHelper.getContent(getString(R.string.errorCodesWhatIfFileName),
	            ErrorCodeContainer.class);
  	}
	
	@Override
	public void onErrorCodeSelected(ErrorCodeContainer.ErrorCode code) {
		if(!blockSingleView) {
			// The new fragment receives the code directly through setCode; the ID is still
			// recorded so that it survives in the saved state.
			mErrorCodeSingleFragment = new ErrorCodeSingleViewFragment();
			lastChosenCodeID = "" + code.getId();
			mMode = MODE_SINGLE_VIEW;
			
			mErrorCodeSingleFragment.setCode(code);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content, mErrorCodeSingleFragment);
			// The transaction goes onto the back stack, but onBackPressed below never calls super,
			// so back returns to the list by adding a new list fragment.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}
	
  @Override
  public void onBackPressed() {
		if(mMode != MODE_SINGLE_VIEW && mMode != MODE_DETAIL_DESCR) {
			finish();
			return;
		}
		
		blockSingleView = false;
		mMode = MODE_LIST_VIEW;
		// A new list fragment is built with the cached codes and added over the existing content,
		// and the title is reset to the list title.
		mErrorCodeMultiFragment = new ErrorCodeMultiViewFragment();
  	mErrorCodeMultiFragment.setErrorCodes(mErrorCodes);
  	
  	FragmentManager fragmentManager = getSupportFragmentManager();
  	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
  	fragmentTransaction.add(R.id.content, mErrorCodeMultiFragment);
  	fragmentTransaction.commit();
  	
  	onTitleChanged(getString(R.string.what_if));
  }

	public void leaveToShowService() {
		// Finishes with the service result code and an empty intent, leaving the next step to
		// whoever started this activity.
		setResult(RES_CODE_SYNEVIA_SERVICE, new Intent());
		finish();
	}
}
