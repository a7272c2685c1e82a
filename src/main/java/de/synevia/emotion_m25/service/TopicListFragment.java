/*
 * Lists the topics of a ContentBean given through setContent and hands a tapped topic and its
 * position to the host activity, which must implement OnTopicSelectedListener and
 * OnPlayVideoListener. The list is rebuilt from the content in every onStart, and a tap on the
 * header plays the content's video when it has one. If the content is missing, the exception
 * handlers fall back to ManualActivity.showTopics or finish the activity.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.service.ContentBean.Topic;
import de.synevia.emotion_m25.service.VideoFragment.OnPlayVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows and handles each list item of the topic list
 * 
 */
public class TopicListFragment extends BaseFragment {

	private ContentBean mContent;
	private ListAdapter mAdapter;
	private ListView mList;
	private ImageView mHeader;
	private LayoutInflater mInflater;
	private OnTopicSelectedListener mCallback;
	private List<Topic> mTopicArrayList;
	private OnPlayVideoListener mVideoListener;

	// Container Activity must implement this interface
	public interface OnTopicSelectedListener {
		public void onTopicSelected(Topic topic, int index);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on each start so the list reflects whatever content was set last.
		refreshDataset();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try{
			((ManualActivity)getActivity()).showDefaultNavigation();
			// A missing content makes getTitle throw; the activity is then asked to show its topic
			// list.
			setActionBarTitle(mContent.getTitle());
		} catch (Exception e) {
			((ManualActivity)getActivity()).showTopics();
		}
	}

	private void refreshDataset() {
		try {
			if (mTopicArrayList == null) {
				mTopicArrayList = new ArrayList<Topic>();
			}
			// The same list instance is reused and refilled, then wrapped in a new adapter.
			mTopicArrayList.clear();
			mTopicArrayList.addAll(Arrays.asList(mContent.getManual()));
			mAdapter = new ArrayAdapter<Topic>(getActivity(),
					R.layout.topic_list_item, mTopicArrayList) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					TextView v = (TextView)super.getView(position,
							convertView, parent);
					Topic topic = getItem(position);
					v.setText(topic.getTitle());
					// The Topic is stored as the row's tag so the item click listener can read it
					// back from the view.
					v.setTag(topic);
					return v;
				}
			};
			mList.setAdapter(mAdapter);
		} catch (Exception e) {
			((ManualActivity)getActivity()).showTopics();
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnTopicSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTopicSelectedListener");
		}
		try {
			mVideoListener = (OnPlayVideoListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VideoFragment.OnPlayVideoListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View v = mInflater.inflate(R.layout.fragment_manual_topic_list,
				container, false);
		mList = v.findViewById(R.id.topicListView);
		mList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Topic topic = (Topic)view.getTag();
				mCallback.onTopicSelected(topic, position);
			}
		});
		try {
			mHeader = v.findViewById(R.id.header);
			// The click handler is attached only when the content has a video; a failure here,
			// such as no content yet, finishes the activity.
			if (mContent.hasVideo()) {
				mHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mVideoListener.onPlayVideo(mContent.getVideoPath());
					}
				});
			}
		} catch (Exception e) {
			((ManualActivity)getActivity()).finish();
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Must be called before onCreateView and onStart, which both read mContent.
	 */
	public void setContent(ContentBean content) {
		this.mContent = content;
	}
}
