/*
 * Shows a manual loaded from a content asset at three levels: a topic list, a multi-page view of
 * one topic, and a single page. linkTopicId and linkPage track what is on screen and survive
 * recreation, while mMode records the level so back and up navigation know where to step. A
 * "topic:page" link from restored state or the intent opens straight into a topic or page.
 * Cross-page jumps push a return link onto mHistory, which back consumes before the fragment back
 * stack. The action bar switches between a plain title on the topic list and a topic dropdown
 * elsewhere.
 */
package de.synevia.emotion_m25.service;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;

import java.util.ArrayList;

public class ManualActivity extends BaseActivity implements TopicListFragment.OnTopicSelectedListener, MultiViewFragment.OnPageSelectedListener, VideoFragment.OnPlayVideoListener, ActionBar.OnNavigationListener, FragmentManager.OnBackStackChangedListener {

	/**
	 * The extra holds "topicId:page"; a link "abc:3" opens page 3 of topic "abc", while "abc"
	 * alone or an unparsable page falls back to the topic view.
	 */
	public final static String INTENT_EXTRA_LINK = "link";
	private static final String KEY_TOPIC = "topic";
	private static final String KEY_PAGE = "page";
	public static final int MANUAL_IMAGE_WIDTH = 1080;
	public static final int MANUAL_IMAGE_HEIGHT = 1920;
	/**
	 * Equals MANUAL_IMAGE_WIDTH / MANUAL_IMAGE_HEIGHT: 1080 / 1920 = 0.5625.
	 */
	public static final double MANUAL_IMAGE_ASPECT = 9.0 / 16.0;
	private ContentBean mContent;
	/**
	 * Return links pushed by jumpToPage and popped last-in-first-out by onBackPressed.
	 */
	private ArrayList<Link> mHistory = new ArrayList<Link>();
	private MultiViewFragment mMultiViewFragment;
	private SingleViewFragment mSingleViewFragment;
	private TopicListFragment mTopicListFragment;
	/**
	 * Page to open next; set before showPage or a jump, and reset to -1 when the dropdown picks a
	 * different topic in page mode.
	 */
	private int mNextPage = 0;

	private static final int MODE_ALL_TOPICS = 0, MODE_TOPIC = 1, MODE_PAGE = 2;
	private int mMode = MODE_ALL_TOPICS;

	/**
	 * The shown topic and page; -1 means no page is open. These two values are what
	 * onSaveInstanceState stores.
	 */
	private String linkTopicId = "";
	private int linkPage = -1;


	public static class Link {

		public String topicId;
		public int page;

		public Link(String topicid, int page) {
			this.topicId = topicid;
			this.page = page;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no saved state both stay unset, so the intent link or the topic list decides what
		// to show.
		linkTopicId = null;
		linkPage = -1;
		if (savedInstanceState != null) {
			linkTopicId = savedInstanceState.getString(KEY_TOPIC);
			linkPage = savedInstanceState.getInt(KEY_PAGE);
		}

		setContentView(R.layout.service_activity);

		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		// Content is loaded before the restore block so a restored topic list can be handed it.
		mContent = (ContentBean) new AssetHelper<>(this).getContent(getString(R.string.quickmanualFileName), ContentBean.class);

		if (savedInstanceState != null) {
			// The saved topic/page is shown again below, so the restored stack is dropped first.
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// After the pop the container holds the base fragment; if it is the topic list it gets
			// the new content and is kept, which onBackStackChanged relies on.
			if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof TopicListFragment) {
				mTopicListFragment = (TopicListFragment) getSupportFragmentManager().findFragmentById(R.id.content);
				mTopicListFragment.setContent(mContent);
			}
		}

		// Registered after the restore pop, so that pop cannot reach onBackStackChanged while
		// mTopicListFragment may still be null and finish the activity.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		setupActionBar();

		// Restored state wins over the intent: topic and page open the page, a topic alone opens
		// the topic.
		if (linkTopicId != null && linkPage != -1) {
			mNextPage = linkPage;
			showPage(mContent.findTopicById(linkTopicId), mNextPage);
		} else if (linkTopicId != null) {
			showTopic(mContent.findTopicById(linkTopicId));
		} else {

			Intent intent = getIntent();
			if (intent.hasExtra(INTENT_EXTRA_LINK)) {
				String link = intent.getStringExtra(INTENT_EXTRA_LINK);
				String[] topicPage = link.split(":");
				ContentBean.Topic topic = mContent.findTopicById(topicPage[0]);

				try {
					int page = Integer.valueOf(topicPage[1]);
					mNextPage = page;
					showPage(topic, page);
				} catch (Exception e) {
					showTopic(topic);
				}
			} else {
				showTopics();
			}
		}
	}

	private void unbindDrawables(View parent) {
		try {
			if (parent.getBackground() != null) {
				parent.getBackground().setCallback(null);
			}
			if (parent instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) parent).getChildAt(i));
				}
				((ViewGroup) parent).removeAllViews();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// A null topic saved here makes the next onCreate fall through to the intent or the topic
		// list.
		outState.putString(KEY_TOPIC, linkTopicId);
		outState.putInt(KEY_PAGE, linkPage);
		super.onSaveInstanceState(outState);
	}

	private void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_bg_grey)));
		// Positions in this adapter are the itemPosition values onNavigationItemSelected indexes
		// into getActionBarItems with.
		ContentBean.Topic[] listItems = mContent.getActionBarItems();
		ArrayAdapter<ContentBean.Topic> listItems_Adapter = new ArrayAdapter<ContentBean.Topic>(this, R.layout.manual_activity_spinner_item, android.R.id.text1, listItems);
		listItems_Adapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);

		actionBar.setListNavigationCallbacks(listItems_Adapter, this);
	}

	public void showDefaultNavigation() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		onTitleChanged(mContent.getTitle().toUpperCase());
	}

	private void showListNavigation() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Requires linkTopicId to be set first, as showTopic and showPage do; the dropdown entry
		// is then found by the topic's title.
		ContentBean.Topic topic = mContent.findTopicById(linkTopicId);
		onListNavigationItemChanged(topic.getTitle());
	}

	/**
	 * No back stack entry is added, so the list is the base that topic and page transactions pop
	 * back to.
	 */
	public void showTopics() {
		FragmentManager manager = getSupportFragmentManager();
		mTopicListFragment = new TopicListFragment();
		if (mContent == null) {
			mContent = (ContentBean) new AssetHelper<>(this).getContent(getString(R.string.quickmanualFileName), ContentBean.class);
		}
		mTopicListFragment.setContent(mContent);
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.content, mTopicListFragment);
		transaction.commit();
		mMode = MODE_ALL_TOPICS;
		showDefaultNavigation();
	}

	private void showTopic(ContentBean.Topic topic) {

		// The topic with id "safetyInfo" gets its own fragment and leaves mode, link fields and
		// action bar unchanged.
		if (topic.getId().equals("safetyInfo")) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			SafetyInfoFragment fragment = new SafetyInfoFragment();
			transaction.replace(R.id.content, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			linkTopicId = topic.getId();
			linkPage = -1;
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// Both view fragments are created once and reused, so a later dropdown change can
			// retarget them with setTopic.
			if (mMultiViewFragment == null) {
				mMultiViewFragment = new MultiViewFragment();
			}
			mMultiViewFragment.setTopic(topic);
			transaction.replace(R.id.content, mMultiViewFragment);
			transaction.addToBackStack(null);
			transaction.commit();
			mMode = MODE_TOPIC;
			showListNavigation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.content));
		System.gc();
	}

	private void showPage(ContentBean.Topic topic, int page) {

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Link fields are set before the fragment swap and the dropdown update, which reads
		// linkTopicId.
		linkTopicId = topic.getId();
		linkPage = page;
		if (mSingleViewFragment == null) {
			mSingleViewFragment = new SingleViewFragment();
		}
		mSingleViewFragment.setTopic(topic, page);
		transaction.replace(R.id.content, mSingleViewFragment);
		transaction.addToBackStack(null);
		transaction.commit();
		mMode = MODE_PAGE;
		showListNavigation();
	}

	@Override
	public void onTopicSelected(ContentBean.Topic topic, int page) {
		// The page argument is ignored here; selection always opens the topic view.
		showTopic(topic);
	}

	@Override
	public void onPageSelected(ContentBean.Topic topic, int page) {
		mNextPage = page;
		showPage(topic, page);

	}

	/**
	 * Only linkPage changes, so a later save restores this page.
	 */
	protected void setCurrentPage(int page) {
		this.linkPage = page;
	}

	@Override
	public void jumpToPage(String topicId, int page, String lastPageLabel, int lastPage) {
		ContentBean.Topic topic = mContent.findTopicById(topicId);
		if (topic != null) {
			mNextPage = page;
			if (lastPageLabel != null) {
				Link link = new Link(lastPageLabel, lastPage);
				mHistory.add(link);
			}
			onListNavigationItemChanged(topic.getTitle());
		}
	}

	@Override
	public void onPlayVideo(String file) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("file", file);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				// Up behaves like back while fragments are stacked; with an empty stack it closes
				// the activity only on the topic list.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					onBackPressed();
					return true;
				} else if (mMode == MODE_ALL_TOPICS) {
					finish();
					return true;
				} else {
					return super.onOptionsItemSelected(item);
				}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The dropdown is hidden on the topic list, so selections there are ignored.
		if (mMode == MODE_ALL_TOPICS) {
			return false;
		}
		if (mMultiViewFragment != null) {
			mMultiViewFragment.setTopic(mContent.getActionBarItems()[itemPosition]);
		}
		if (mSingleViewFragment != null && mMode == MODE_PAGE) {
			// Staying on the same topic keeps mNextPage; another topic gets -1, and linkPage
			// follows.
			if (!mContent.getActionBarItems()[itemPosition].getId().equals(linkTopicId)) {
				mNextPage = -1;
			}
			mSingleViewFragment.setTopic(mContent.getActionBarItems()[itemPosition], mNextPage);
			linkPage = mNextPage;
		}

		// Updated last so the comparison above still sees the previous topic.
		linkTopicId = mContent.getActionBarItems()[itemPosition].getId();

		return true;
	}

	@Override
	public void onBackStackChanged() {
		// An empty stack means the base fragment is showing; without a topic list underneath
		// (started from a link), nothing is left and the activity finishes.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (mTopicListFragment != null) {
				showDefaultNavigation();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onListNavigationItemChanged(String title) {
		ContentBean.Topic[] items = mContent.getActionBarItems();
		for (int i = 0; i < items.length; i++) {
			ContentBean.Topic topic = items[i];
			if (topic.getTitle().equals(title)) {
				linkTopicId = topic.getId();
				onListNavigationItemChanged(i);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Return links from jumps are undone before any fragment is popped.
		int size = mHistory.size();
		if (size > 0) {
			Link link = mHistory.remove(size - 1);
			jumpToPage(link.topicId, link.page, null, 0);
			return;
		}
		try {

			// The mode steps down before super pops, so page becomes topic and clears linkPage,
			// and topic becomes list and clears linkTopicId.
			if (mMode == MODE_PAGE) {
				mMode = MODE_TOPIC;
				linkPage = -1;
			} else if (mMode == MODE_TOPIC) {
				mMode = MODE_ALL_TOPICS;
				linkTopicId = null;
			}
			super.onBackPressed();

		} catch (Exception e) {

			// The mode was already stepped down, so a failure while leaving a page shows the topic
			// list, and one while leaving a topic or the list finishes.
			if (mMode == MODE_PAGE) {
				showTopic(mContent.findTopicById(linkTopicId));
			} else if (mMode == MODE_TOPIC) {
				showTopics();
			} else {
				finish();
			}
		}
	}
}
