/*
 * Shows one checklist that is loaded from a JSON asset through AssetHelper, drawing a title row
 * for each section followed by checkbox rows. Each time the view is created, or the fragment
 * becomes visible again, the JSON is reloaded, the first list is selected and all rows are
 * rebuilt. Check states are stored by ServiceFeatures as one flat boolean array covering every
 * section in display order, and mAllCheckBoxes keeps that same order so the indices match. The
 * reset button is routed to this fragment's onClick.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing a single checklist.
 *
 */
public class SingleCheckListFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Set in onAttach and cleared in onDetach. initJSONObject passes it to AssetHelper, so loading
	 * depends on the fragment being attached.
	 */
	private Activity mContext;
	private TextView mCheckListTitle;
	private TextView mCheckListDescription;
	private LinearLayout mCheckListItemContainer;
	private CheckListBeanContainer mItems;
	private CheckListBeanContainer.ListBean mCheckList;
	/**
	 * Holds every checkbox in display order across all sections. Position i corresponds to index i
	 * of the saved boolean array.
	 */
	private List<CheckBox> mAllCheckBoxes;
	/**
	 * Stays null until onCreateView runs, so onHiddenChanged does not rebuild rows before any view
	 * exists.
	 */
	private LayoutInflater mInflater;

	@Override
	public void onAttach(Activity context)
	{
		super.onAttach(context);
		this.mContext = context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mContext = null;
	}

	public void setItems(CheckListBeanContainer items)
	{
		mItems = items;
		// Only the first list in the container is shown. An empty lists array would throw here.
		mCheckList = items.getLists()[0];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View result = inflater.inflate(R.layout.fragment_single_checklist, container, false);

		mCheckListTitle = result.findViewById(R.id.checkListTitle);
		mCheckListDescription = result.findViewById(R.id.checkListDescription);
		mCheckListItemContainer = result.findViewById(R.id.checkListItemContainer);

		Button resetButton = result.findViewById(R.id.checkListButtonReset);
		resetButton.setOnClickListener(this);

		mItems = initJSONObject();
		setItems(mItems);
		mInflater = inflater;
		

		if(mInflater != null)
			updateUI();

		return result;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Becoming visible again reloads the data and rebuilds the rows, so they reflect the
		// currently saved states.
		if(!hidden)
		{
			mItems = initJSONObject();
			setItems(mItems);

			if(mInflater != null)
				updateUI();
		}
	}

	public CheckListBeanContainer initJSONObject()
	{
		// Load json data
		AssetHelper jsonHelper = new AssetHelper(mContext);
		CheckListBeanContainer container = (CheckListBeanContainer) jsonHelper.getContent(getString(R.string.checkListsFileName), CheckListBeanContainer.class);
		return container;
	}

	private void updateUI()
	{
		// Delete views
		mCheckListItemContainer.removeAllViews();

		mCheckListTitle.setText(mCheckList.getTitle().toUpperCase());
		mCheckListDescription.setText(Html.fromHtml(mCheckList.getDescription()));
		// Tapping the description opens the service website through ServiceFeatures.openUrl.
		mCheckListDescription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ServiceFeatures.openUrl(getActivity(), getString(R.string.syneviaServiceWebsite));
			}
		});

		mAllCheckBoxes = new ArrayList<CheckBox>();
		// This is null if the list id has never been saved.
		boolean[] checkedValues = ServiceFeatures.readCheckList(this.getActivity(), mCheckList.getId());

		/*
		 * Inflater for section (title views)
		 */
		int valueIndex = 0;

		// valueIndex keeps counting across sections. For example, with sections of 3 and 2 items,
		// the second section's items read saved indices 3 and 4.
		for(CheckListBeanContainer.SectionBean section : mCheckList.getSections())
		{
			LinearLayout sectionLL = (LinearLayout) mInflater.inflate(R.layout.check_list_title, null);
			TextView tvTitle = sectionLL.findViewById(R.id.checkListTitleText);
			tvTitle.setText(section.getSectionTitle().toUpperCase());
			mCheckListItemContainer.addView(sectionLL);

			/*
			 * Inflater for the list items (check boxes)
			 */

			for(int i = 0; i < section.getSectionValues().length; i++)
			{
				CheckListBeanContainer.ValueBean value = section.getSectionValues()[i];

				View view = mInflater.inflate(R.layout.check_list_item, null);
				CheckBox checkView = view.findViewById(R.id.checkBox);
				checkView.setText(value.getValue());
				// Each tap saves the state of the whole list, not only this box.
				checkView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						saveCheckListState();
					}
				});

				// Set check state
				try
				{
					// A null array throws NullPointerException, and the box stays unchecked. A
					// saved array shorter than the current list, for example after items are added
					// to the JSON, throws ArrayIndexOutOfBoundsException for the extra rows, which
					// also stay unchecked.
					checkView.setChecked(checkedValues[valueIndex]);
				}
				catch (NullPointerException e)
				{
					// No saved state for this list yet
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}

				// The value is final so the listener can capture it. It is used as the asset
				// filename of a PDF.
				final String infoIntent = value.getInfoIntent();
				ImageButton infoButton = view.findViewById(R.id.infoButton);

				if(!TextUtils.isEmpty(infoIntent))
				{
					infoButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							ServiceFeatures.openPdfFromAssets(SingleCheckListFragment.this.getActivity(), infoIntent);
						}
					});
					infoButton.setVisibility(View.VISIBLE);
				}
				else
				{
					// A hidden info button gets no listener.
					infoButton.setVisibility(View.GONE);
				}

				mAllCheckBoxes.add(checkView);
				mCheckListItemContainer.addView(view);
				valueIndex++;
			}
		}
	}

	/**
	 * Saves the items of this list to a {@link android.content.SharedPreferences} file
	 */
	private void saveCheckListState()
	{
		// Save state
		boolean[] checkedValues = new boolean[mAllCheckBoxes.size()];

		// The loop follows the order in which updateUI added the boxes, so the written array lines
		// up with valueIndex on the next read.
		int index = 0;
		for(CheckBox checkbox : mAllCheckBoxes)
			checkedValues[index++] = checkbox.isChecked();

		ServiceFeatures.writeCheckList(this.getActivity(), mCheckList.getId(), checkedValues);
	}

	/**
	 * Method to reset the checklist
	 * @param view
	 */
	@Override
	public void onClick(View view)
	{
		// This is the reset handler. setChecked does not fire the per-box click listeners, so one
		// explicit save follows.
		for(CheckBox checkBox : mAllCheckBoxes)
			checkBox.setChecked(false);

		saveCheckListState();
	}
}
