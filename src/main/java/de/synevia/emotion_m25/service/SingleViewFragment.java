/*
 * Shows the pages of one manual topic in a swipeable pager with a title indicator. Each page view
 * is built from the topic's Page data, and its image is loaded from app assets on a background
 * task, scaled to the view's size. The host activity must implement the video and page-selection
 * listener interfaces, and page changes are reported back to it as a ManualActivity. setTopic and
 * setCurrentPage may be called before or after the view exists: the wanted page index is kept in
 * mSkipToPageIndex and applied in onResume.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.viewpagerindicator.TitlePageIndicator;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.service.ContentBean.Page;
import de.synevia.emotion_m25.service.ContentBean.Topic;
import de.synevia.emotion_m25.service.MultiViewFragment.OnPageSelectedListener;
import de.synevia.emotion_m25.service.VideoFragment.OnPlayVideoListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class SingleViewFragment extends BaseFragment implements OnClickListener {

	private ViewPager mPager;
	private LayoutInflater mLayoutInflater;
	private ManualPagerAdapter mPagerAdapter;
	private TitlePageIndicator mIndicator;
	private Topic mTopic;
	private OnPlayVideoListener mVideoListener;
	private Context mContext;
	private OnPageSelectedListener mPageSelectedListener;
	/**
	 * Page to show when the fragment resumes; set by setCurrentPage and, one message after each
	 * selection, copied from mCurrentItemIndex.
	 */
	private int mSkipToPageIndex;
	/**
	 * Index of the page last selected in the pager, sent with link jumps as the page the jump
	 * started from.
	 */
	private int mCurrentItemIndex;

	/**
	 * Builds one page view per Page of mTopic and reads the topic on every call, so after mTopic
	 * changes the pager must be told through notifyDataSetChanged.
	 */
	class ManualPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			int count;
			try {
				// A null topic, or any exception while reading its pages, yields zero pages
				// instead of a crash.
				count = mTopic != null ? mTopic.getPages().length : 0;
			} catch (Exception e) {
				count = 0;
			}
			return count;
		}

		private Page getManualPage(int position) {
			return mTopic.getPages()[position];
		}

		private void loadImage(final String fileName, final ImageView imageView) {
			new ImageLoaderTask(imageView).execute(fileName);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getManualPage(position).getTitle();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			final Page manualPage = getManualPage(position);
			ViewGroup manualPageLayout = (ViewGroup)mLayoutInflater.inflate(R.layout.manual_page, container, false);
			
			// Setting tag for this page with the corresponding position
			manualPageLayout.setTag(position);

			container.addView(manualPageLayout, 0);

			final DetailImageView imageView = manualPageLayout.findViewById(R.id.image);

			// Show the page number of the displayed page
			String pageNum = manualPage.getPageNum();
			TextView pageNumTextView = (TextView)manualPageLayout
					.findViewById(R.id.num);
			if (pageNum != null) {
				pageNumTextView.setText(pageNum);
				pageNumTextView.setVisibility(View.VISIBLE);
			} else {
				pageNumTextView.setVisibility(View.GONE);
			}

			// Show the jump-to-manual-page button, if the page has a link to
			// another manual section or page
			if (manualPage.hasLink()) {
				ImageButton linkButton = (ImageButton)manualPageLayout
						.findViewById(R.id.linkButton);
				linkButton.setVisibility(View.VISIBLE);
				linkButton.setTag(manualPage);
				linkButton.setOnClickListener(SingleViewFragment.this);
			}

			// Setting the coordinates for the zoom areas in the displayed
			// image
			try {
				// A NullPointerException here is only logged, and building the page continues with
				// the image and buttons.
				imageView.setZoomableAreas(manualPage.getZooms());
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
			
			// Posting defers creating the loader, which reads the view's width and height, until
			// the message queue runs it after the page has been added to the container.
			imageView.post(new Runnable() {
				public void run() {
					// load bitmap image from local assets
					loadImage(manualPage.getFile(), imageView);
					
				}
			});
			

			// Assign an video to an image
			if (manualPage.hasVideo()) {
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// start the video activity with corresponding video
						mVideoListener.onPlayVideo(manualPage.getVideoPath());
					}
				});
			}

			return manualPageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page layout returned by instantiateItem, which isViewFromObject
			// matches by identity.
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// force to regenerate the pager items after changing dataset
			return PagerAdapter.POSITION_NONE;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_manual_singleview, container, false);
		mPager = v.findViewById(R.id.pager);
		mPagerAdapter = new ManualPagerAdapter();
		mPager.setAdapter(mPagerAdapter);
		mIndicator = v.findViewById(R.id.indicator);
		mIndicator.setSelectedColor(ContextCompat.getColor(getActivity(),
				R.color.dark_text_grey));
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				
				// Update the precise position if a page is selected. Every time if the
				// indicator changes its current page
				mCurrentItemIndex = position;
				
				// Neighbours are found by the Integer tag set in instantiateItem; for position 0
				// the previous index is -1 and no view matches.
				int previousIndex = mCurrentItemIndex - 1;
				int nextIndex = mCurrentItemIndex + 1;

				// Set the selected page position in the ManualActivity
				((ManualActivity)getActivity()).setCurrentPage(position);
				
				// Reset the zoom by swiping to another page
				try {
					// findViewWithTag returns null when the neighbour page is not currently built,
					// so the resulting NullPointerException is ignored.
					DetailImageView previousImage = mPager.findViewWithTag(previousIndex).findViewById(R.id.image);
					previousImage.zoomOut();
				} catch (NullPointerException npe) {
				}
				
				try {
					DetailImageView nextImage = mPager.findViewWithTag(nextIndex).findViewById(R.id.image);
					nextImage.zoomOut();
				} catch (NullPointerException npe) {
				}
				
				// Posted so that mSkipToPageIndex follows the selection one message later;
				// onResume then restores this page.
				mIndicator.post(new Runnable() {
					
					@Override
					public void run() {
						mSkipToPageIndex = mCurrentItemIndex;
						
					}
				});
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mIndicator.setViewPager(mPager);
		
		return v;
		
	}
	
	/**
	 * AsyncTask for loading images
	 */
	class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

		private int[] mSize;
		/**
		 * Held weakly so that a pending load does not keep a destroyed page's view alive.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		private String mFileName;

		public ImageLoaderTask(ImageView imageView) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			// The size is read here on the UI thread, because doInBackground runs off it; these
			// values become the requested width and height for sampling.
			mSize = new int[] {imageView.getWidth(), imageView.getHeight()};
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			mFileName = params[0];
			Bitmap bitmap = decodeSampledBitmap(mFileName, mSize[0],
					mSize[1]);
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap means decoding failed, and a cleared reference means the view was
			// collected; in both cases nothing is shown.
			if (mImageViewReference != null && bitmap != null) {
				final ImageView imageView = mImageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that setTopic and setCurrentPage only store the topic and index while no view
		// exists.
		mPager = null;
		mIndicator = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the pending page; a null topic makes getTitle throw, which sends the user back.
		mIndicator.setCurrentItem(mSkipToPageIndex);
		try{
			setActionBarListNavigationItem(mTopic.getTitle());
		} catch (Exception e) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
		try {
			// Both casts must succeed; otherwise attaching fails with a message naming the missing
			// interface.
			mVideoListener = (OnPlayVideoListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VideoFragment.OnPlayVideoListener");
		}
		// Setting the OnPageSelectedListener. Need to determine, if a
		// related page was selected
		try {
			mPageSelectedListener = (OnPageSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MultiViewFragment.OnPageSelectedListener");
		}
	}
	
	/**
	 * If the view exists, notifyDataSetChanged together with POSITION_NONE makes the pager rebuild
	 * every page before the requested page is selected.
	 */
	public void setTopic(Topic topic, int selectedPageIndex) {
		this.mTopic = topic;
		if (mIndicator != null) {
			mPagerAdapter.notifyDataSetChanged();

			mPager.invalidate();
			mIndicator.invalidate();
		}
		setCurrentPage(selectedPageIndex);
	}
	
	public void setCurrentPage(int selectedPageIndex) {
		this.mSkipToPageIndex = selectedPageIndex;
		if (mIndicator != null) {
			mIndicator.setCurrentItem(selectedPageIndex);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.linkButton:
				// The link button's tag is its Page, set in instantiateItem; the current topic id
				// and page index are passed along as the origin of the jump.
				Page page = (Page)v.getTag();
				mPageSelectedListener.jumpToPage(page.getLinkTopic(),
						page.getLinkPage(), mTopic.getId(), mCurrentItemIndex);
				break;
		}
	}

	protected Bitmap decodeSampledBitmap(String fileName, int reqWidth,
			int reqHeight) {
		Bitmap bitmap = null;
		AssetManager am = mContext.getAssets();
		InputStream is = null;
		try {
			is = am.open("quickman_img/" + fileName);
			Options options = new Options();
			// The first pass only reads the image dimensions into options, without allocating
			// pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);

			int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// One less than the computed factor is used, so the bitmap is decoded larger than the
			// view; for example, a factor of 2 becomes 1 (full resolution) and 3 becomes 2.
			if (sampleSize > 1)
				sampleSize -= 1;

			options.inPurgeable = true;
			options.inInputShareable = true;
			// Disables density scaling so that the sample size alone sets the decoded size.
			options.inScaled = false;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			
			// Rewinds the asset stream so the second, full decode reads from the start rather than
			// from where the bounds pass stopped.
			is.reset();
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}
	
	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 if the image fits in both
	 * dimensions. For example, a 2000x1000 image for a 500x500 view gives widthRatio round(4.0)=4
	 * and heightRatio round(2.0)=2, so the result is 2.
	 */
	public static int calculateInSampleSize(Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float)height
					/ (float)reqHeight);
			final int widthRatio = Math.round((float)width / (float)reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
}
