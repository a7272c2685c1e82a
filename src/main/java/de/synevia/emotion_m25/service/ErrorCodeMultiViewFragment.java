/*
 * Fragment that shows the error codes of an error code container in a list and offers buttons to
 * call, mail or open a website. The container comes from setErrorCodes or, failing that, from the
 * hosting FirstAidActivity. onCreateView copies the codes into a full list and a filtered list,
 * and the adapter and the item click handler both read the filtered list, so positions match. Taps
 * are forwarded to the host's OnErrorCodeSelectedListener. onResume binds the adapter and restores
 * the scroll position that onPause saved.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment zeigt die Liste der Fehlercodes und die Kontaktmoeglichkeiten.
 */
public class ErrorCodeMultiViewFragment extends BaseFragment {

    private List<ErrorCodeContainer.ErrorCode> mErrorCodeArrayFullList;
    /**
     * Backing list of the adapter; it currently holds the same codes as the full list, in the same
     * order.
     */
    private List<ErrorCodeContainer.ErrorCode> mErrorCodeArrayFilteredList;
    private ListView mErrorCodeLayout;
    private Context mContext;
    private ErrorCodeContainer mErrorCodes;
    private ErrorCodeArrayAdapter mAdapter;
    private View mContactLayout;
    private Button mCallButton, mMailButton, mSiteButton;
    private TextView searchText, FirstAidDescription, mNoSearchResult;
    private ImageView mImageView;
    /**
     * Static, so the scroll position survives across fragment instances and a new instance
     * restores the last one's position.
     */
    private static Parcelable scrollState;

    /**
    * Setter Methode der Fehlercodestruktur.
    *
    * @param errorCodeContainer ErrorCode Objekt.
    */
    public void setErrorCodes(ErrorCodeContainer errorCodeContainer) {
        // Replaces both lists with new empty ones, so it must run before the adapter is first
        // built; the adapter keeps the list object it was created with.
        mErrorCodes = errorCodeContainer;
        mErrorCodeArrayFullList = new ArrayList<>();
        mErrorCodeArrayFilteredList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing no title makes the activity fall back to the title it was started with.
        setDefaultActionBarTitle();
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Saved while the list view still exists; onDestroyView clears the reference afterwards.
        scrollState = mErrorCodeLayout.onSaveInstanceState();
    }

    private void refreshList() {
        // Created once per fragment instance, but set again on each resume because a recreated
        // view brings a new ListView.
        if(mAdapter == null){
        mAdapter = new ErrorCodeArrayAdapter(mContext, R.layout.error_code_item, mErrorCodeArrayFilteredList); }
        mErrorCodeLayout.setAdapter(mAdapter);
        if (scrollState != null) {
            // Restored after setAdapter, since the list view needs its adapter to apply the saved
            // position.
            mErrorCodeLayout.onRestoreInstanceState(scrollState);
        }
        mAdapter.notifyDataSetChanged();;
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Throws when no view has focus; that case is caught below.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // no focused view, nothing to hide
        }
    }

    /**
    * Interface-Methode um auf die Auswahl eines Fehlercodes zu reagieren.
    *
    * @param errorCode Fehlercode, der ausgewaehlt wurde.
    */
    public interface OnErrorCodeSelectedListener {
        void onErrorCodeSelected(ErrorCodeContainer.ErrorCode errorCode);
    }

    private OnErrorCodeSelectedListener mCallback;


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Kept for the adapter, which needs a context before the view exists.
        mContext = activity;
        try {
            // The host activity must implement the selection listener; otherwise attaching fails
            // with a ClassCastException.
            mCallback = (OnErrorCodeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPageSelectedListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clean memory leak
        mErrorCodeLayout = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_error_code_multi, container, false);
        mNoSearchResult = view.findViewById(R.id.noSearchResult);

        mContactLayout = view.findViewById(R.id.syneviaContactRoot);
        mCallButton = mContactLayout.findViewById(R.id.callSyneviaButton);
        mCallButton.setOnClickListener(new PhoneCallListener());
        mSiteButton = mContactLayout.findViewById(R.id.websiteSyneviaButton);
        mSiteButton.setOnClickListener(new OpenWebsiteListener());
        mMailButton = mContactLayout.findViewById(R.id.emailSyneviaButton);
        mMailButton.setOnClickListener(new OpenMailClientListener());

        FirstAidDescription = view.findViewById(R.id.first_aid_Description);
        // Number of whole lines that fit into the maximum height, by integer division, e.g. 300 px
        // / 48 px = 6 lines.
        int lines = FirstAidDescription.getMaxHeight() / FirstAidDescription.getLineHeight();
        FirstAidDescription.setMaxLines(lines);


        mErrorCodeLayout = view.findViewById(R.id.errorCodeListView);
        mErrorCodeLayout.setTextFilterEnabled(true);
        mErrorCodeLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                                    @Override
                                                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                                        // Indexes the filtered list, the same list the
                                                        // adapter displays.
                                                        ErrorCodeContainer.ErrorCode selectedErrorCode = mErrorCodeArrayFilteredList.get(position);

                                                        mCallback.onErrorCodeSelected(selectedErrorCode);
                                                    }

                                                }
        );

        // if no error codes were given, take them from the activity
        if (mErrorCodes == null) {
            // Requires the host to be a FirstAidActivity whenever no container was set beforehand.
            mErrorCodes = ((FirstAidActivity) getActivity()).getErrorCodes();
            // Creates the two lists, which are otherwise null when setErrorCodes was never called.
            setErrorCodes(mErrorCodes);
        }

        // fill the list
        fillErrorCodeList(mErrorCodes);

        return view;
    }

    /**
    * Fuellt die Fehlercodelisten aus der Fehlercodestruktur.
    */
    private void fillErrorCodeList(ErrorCodeContainer errorCodeContainer) {
        // Cleared first because the view, and with it this fill, is rebuilt each time the fragment
        // returns from the back stack.
        mErrorCodeArrayFullList.clear();
        List<ErrorCodeContainer.ErrorCode> errorCodes = errorCodeContainer.getCodes();
        for (ErrorCodeContainer.ErrorCode errorCode : errorCodes) {
            mErrorCodeArrayFullList.add(errorCode);
        }
        mErrorCodeArrayFilteredList.clear();
        // Copies references, so both lists share the same error code objects.
        mErrorCodeArrayFilteredList.addAll(mErrorCodeArrayFullList);
    }

    /**
     * Listener zum aufrufen eines vorinstalierten Mailclients.
     */
    public class OpenMailClientListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Address, subject and body all come from string resources.
            String mailTo = getString(R.string.syneviaMail) + "";
            String subject = getString(R.string.mailSubject) + "";
            String content = getString(R.string.mailContent) + "";
            ServiceFeatures.openMailClient(getActivity(), mailTo, subject, content);
        }
    }

    /**
     * Listener zum aufrufen eines vorinstalierten WebBrowsers.
     */
    public class OpenWebsiteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Inner listeners use getActivity at click time, so they work only while the fragment
            // is attached.
            ServiceFeatures.openUrl(getActivity(), getString(R.string.syneviaWebsite));
        }
    }

    /**
     * Listener zum aufrufen der vorinstalierten Telefon App.
     */
    public class PhoneCallListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ServiceFeatures.dialNumber(getActivity(), getString(R.string.syneviaPhoneNumber));
        }
    }
}
