/*
 * Shows the details of one error code. onCreateView binds the views, and both onViewCreated and
 * onResume call updateUI. updateUI fills in the name, the HTML description and solution, the
 * link-button visibility and an image loaded with Picasso. The code shown is either handed in
 * through setCode before the view exists or, while still null, taken from the hosting
 * FirstAidActivity's last chosen code, so the host must be a FirstAidActivity. The service button
 * hands control back to that activity, which finishes with a result.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;

import de.synevia.emotion_m25.R;

public class ErrorCodeSingleViewFragment extends BaseFragment {
	private TextView mDescriptionView;
	private TextView mSolutionView;
	private TextView mErrorCodeView;
	
	// Morse code
	private ViewSwitcher mViewSwitcher;
	private TextView tvHeadingSound;
	private TextView tvRepetitions;
	private LinearLayout mMorseCodeContainer;
	private ImageView ivPlayButton;
	
  /**
   * Code shown by this fragment. It is set by setCode before display or looked up lazily in
   * updateUI, and it is cleared in onDestroyView so that a recreated view asks the activity again.
   */
  private ErrorCodeContainer.ErrorCode mErrorCode;
  private boolean mPlayingSound = false;
  /**
   * Captured on attach and used as the Picasso context when the image is loaded.
   */
  private Context mContext;
  
  private ImageView mErrorDisplayImageView;
  private TextView mAddress;
  private Button mCallButton;
  private Button mWebSiteButton;
  private Button mLinkButton;
  private Button mServiceButton;
  private Button mCallSyneviaButton;
  private Button mEmailSyneviaButton;
  private Button mWebSiteSyneviaButton;
  private Button mSetVendorButton;
  
  private Vendor mVendor;
  
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.error_code_detail_page, container, false);
		
		mMorseCodeContainer = view.findViewById(R.id.morseContainer);
		tvHeadingSound = view.findViewById(R.id.headingSound);
  	tvRepetitions = view.findViewById(R.id.tvRepetitions);
  	
  	mDescriptionView = view.findViewById(R.id.singleDescriptionValue);
  	mSolutionView = view.findViewById(R.id.singleSolutionValue);
  	mErrorCodeView = view.findViewById(R.id.singleErrorCodeValue);
		mErrorDisplayImageView = view.findViewById(R.id.errorCodeImageView);

		mAddress = view.findViewById(R.id.address);
		mCallButton = view.findViewById(R.id.callButton);
		mWebSiteButton = view.findViewById(R.id.websiteButton);
		mLinkButton = view.findViewById(R.id.linkButton);
		//allow link-button clicking
		mLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mServiceButton = view.findViewById(R.id.serviceButton);
		// This button leaves the whole first-aid screen through the activity rather than switching
		// fragments here.
		mServiceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showService();
      }
    });

		ivPlayButton  = view.findViewById(R.id.ivPlayButton);
		
  	return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mErrorDisplayImageView = null;
		mErrorCode = null;
	}
	
	@Override
  public void onResume() {
    super.onResume();
    
    updateUI();
  }
	
	@Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    mContext = activity;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
  	super.onViewCreated(view, savedInstanceState);
  	
  	updateUI();
  }
  
  /**
   * Runs twice on first display, from onViewCreated and again from onResume. Repeating is harmless
   * because every step only overwrites view state. Resolving a null code goes through the
   * activity's lookup, which parses the stored code ID, so an ID must already have been recorded
   * there.
   */
  public void updateUI() {
  	if(mErrorCode == null)
  		mErrorCode = ((FirstAidActivity)getActivity()).getLastChosenErrorCode();
  	
  	// Concatenating with the empty literal turns a null name into the text "null" instead of
  	// passing null to the title.
  	this.setActionBarTitle("" + mErrorCode.getName());
  	
  	mErrorCodeView.setText(mErrorCode.getName());
  	// Description and solution are rendered as HTML, so markup in them shows as formatting rather
  	// than as raw tags.
  	mDescriptionView.setText(Html.fromHtml(mErrorCode.getDescription()));
  	mSolutionView.setText(Html.fromHtml(mErrorCode.getSolution()));
  	
  	// The link button is only visible for codes that report a link.
  	if(mErrorCode.hasLink()) {
  		mLinkButton.setVisibility(View.VISIBLE);
  	} else {
  		mLinkButton.setVisibility(View.GONE);
  	}
  	
  	// Image failures are only logged, so the text details still appear when loading throws.
  	try {
  		Picasso.with(mContext)
  			.load(mErrorCode.getFullPath())
  			.fit()
  			.into(mErrorDisplayImageView);
  	} catch (Exception e) {
			e.printStackTrace();
		}

  	  	
  	// The whole sound section is hidden unconditionally, for every code.
  	tvHeadingSound.setVisibility(View.GONE);
  	tvRepetitions.setVisibility(View.GONE);
  	mMorseCodeContainer.setVisibility(View.GONE);
  	ivPlayButton.setVisibility(View.GONE);
  }
	
  public ErrorCodeContainer.ErrorCode getCode() { return mErrorCode; }
  /**
   * Calling setCode before the view is created overrides the activity's last chosen code for this
   * fragment.
   */
  public void setCode(ErrorCodeContainer.ErrorCode c) { mErrorCode = c; }

  private void showService() {
    ((FirstAidActivity)getActivity()).leaveToShowService();
  }

  @SuppressWarnings("unused")
  private void SetPlayingSoundFinished() {
  	mPlayingSound = false;
  }
  
  private String formatVendorAddress() {
  	return "<b>" + mVendor.getCompanyName() + "</b><br />"
  			+ mVendor.getAddress();
  }
}
