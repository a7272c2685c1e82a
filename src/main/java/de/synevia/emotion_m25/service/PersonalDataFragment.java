/*
 * Builds an editable personal data form from a JSON asset and keeps its values in a private
 * SharedPreferences file. loadFormFields parses the asset into FormField objects, populateForm
 * inflates one FormItemLayout per field and tags it with the field id, and restoreForm then finds
 * each view by that tag to fill in the stored value. Values are written back when the fragment
 * pauses or is hidden, and reloaded when it is shown again. Each preference key is a fixed prefix
 * followed by the field id. Focus changes are tracked so that focus and the keyboard can be
 * dropped when editing ends.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.AssetHelper;
import de.synevia.emotion_m25.helpers.FormItemLayout;

import java.util.Collection;

public class PersonalDataFragment extends Fragment implements View.OnFocusChangeListener {

	private ViewGroup mLayout;
	private LayoutInflater mInflater; 
	private Collection<FormField> mFields;
	/**
	 * Fields whose id contains phone or mobile accept only chunks made of digits, plus signs and
	 * slashes; fields whose id contains plz accept only digits.
	 */
	private static final String allowedChars ="[0-9+/]+";
	private static final String allowedChars2 ="[0-9]+";
    /**
     * The form item that currently holds focus, or null; onFocusChange sets it and leaveEditMode
     * clears its focus.
     */
    private View mCurrentlyFocusedView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mInflater = inflater;
		mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_personal_data, container, false);
		// Lets the root layout itself be focused ahead of its fields.
		mLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
	    mLayout.setFocusableInTouchMode(true);
	    // Order matters: the fields must be parsed and inflated before restoreForm can look up
	    // views by their id tag.
	    mFields = loadFormFields();
	    populateForm(mFields);
		restoreForm();
		return mLayout;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}

    @Override
    public void onDetach() {
        super.onDetach();
        leaveEditMode();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        leaveEditMode();
    }

    /**
     * Rebuilds the options menu, hides the keyboard and drops focus from the tracked form item;
     * hideKeyboard runs before clearFocus because it needs the currently focused view to get a
     * window token.
     */
    private void leaveEditMode() {
        getActivity().supportInvalidateOptionsMenu();
        hideKeyboard();

        if(mCurrentlyFocusedView != null) {
            mCurrentlyFocusedView.clearFocus();
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) { }
    }

	private void clearData() {
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
		
		for(FormField field : mFields) {
	    	try {
	    		final String id = field.getId();
	    		prefs.edit().putString(getPrefKey(id), null).commit();
	    	} catch(NullPointerException e) {
	    		e.printStackTrace();
	    		continue;
	    	}
	    }	
	}
	private void saveForm() {
       leaveEditMode();

		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
		
		// Each field is saved with its own synchronous commit; a NullPointerException, for example
		// when no view carries the id tag, skips only that field.
		for(FormField field : mFields) {
	    	try {
	    		final String id = field.getId();
	    	   	final FormItemLayout formField = (FormItemLayout) mLayout.findViewWithTag(id);
	    	    final String val = formField.getFieldValue();
	    	    
	    	    prefs.edit().putString(getPrefKey(id), val).commit();
	    	} catch(NullPointerException e) {
	    		e.printStackTrace();
	    		continue;
	    	}
	    }
	}
	private void restoreForm() {
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
		
		for(FormField field : mFields) {
	    	try {
	    		final String id = field.getId();
	    	   	// A missing key comes back as an empty string, so a field that was never saved is
	    	   	// shown empty rather than with null.
	    	   	final String val = prefs.getString(getPrefKey(id), "");
	    	   	final FormItemLayout formField = ((FormItemLayout) mLayout.findViewWithTag(id));
				formField.setFieldValue(val);
	    	} catch(NullPointerException e) {
	    		e.printStackTrace();
	    		continue;
	    	}
	    }
	}
	@Override
    public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden);
		
	    // Showing the fragment reloads the stored values and hiding it saves the current input, so
	    // edits survive the fragment being hidden and shown again.
	    if(!hidden) {
	    	restoreForm();
	    }
	    else {
	    	saveForm();
	    }
	}
	 @Override
	    public void onPause() {
		 saveForm();
		 super.onPause();
	 }
	private String getPrefKey(String id) {
		// With the id email, for example, the key is the prefix string followed by email.
		return getString(R.string.pref_key_personal_data_prefix)+id;
	}

	private void resetForm() {
        leaveEditMode();
		restoreForm();
	}
	
	private Collection<FormField> loadFormFields() {
		AssetHelper<Void> assetHelper = new AssetHelper<Void>(getActivity());
		String json = assetHelper.readTextFile(getString(R.string.personalDataFileName));
		Gson gson = new Gson();
		// Gson needs the TypeToken to learn the element type at runtime; an empty JSON string
		// yields null, which populateForm ignores.
		Collection<FormField> fields = gson.fromJson(json, new TypeToken<Collection<FormField>>(){}.getType());
		
		return fields;
	}

	private void populateForm(Collection<FormField> fields) {
		if(null == fields) return;
		
		final LinearLayout formWrapper = mLayout.findViewById(R.id.formWrapper);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		for(FormField field : fields) {
			// Inflated against mLayout with attachToRoot false only to get layout params; the view
			// is added to formWrapper further down, after any separator.
			final FormItemLayout formField = (FormItemLayout) mInflater.inflate(R.layout.partial_form_field, mLayout, false);
			formField.setLayoutParams(params);
            formField.setOnFocusChangeListener(this);
			
			formField.setTitle(field.getTitle());
			formField.setHint(field.getHint());
			
			final String id = field.getId();
			formField.setTag(id);
	

			
			int type;
			// The branches are checked in order, so an id containing firstname gets plain text
			// input and has a separator view inserted before its own field.
			if(id.contains("firstname")) {
				final TextView separator = (TextView) mInflater.inflate(R.layout.personaldata_separator, mLayout, false).findViewById(R.id.tvSeparator);
				formWrapper.addView(separator);
				type = InputType.TYPE_CLASS_TEXT;
			}
			else if(id.contains("plz")||id.contains("phone")||id.contains("mobile")) {
 				type = InputType.TYPE_CLASS_PHONE;
			}
			else if(id.contains("email")) {
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			}
			else {
				type = InputType.TYPE_CLASS_TEXT;
			}
				
			formField.setInputType(type);
			
			// Typing 7 or + passes. A pasted chunk such as "0171 abc" fails the pattern as a whole
			// and is dropped entirely, because the filter then returns an empty string.
			if(id.contains("phone")||id.contains("mobile")) {
				formField.setTextFilter(new InputFilter() {
				    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				        if(source.equals("")){ // for backspace
				            return source;
				        }
				        if(source.toString().matches(allowedChars)){
				            return source;
				        }
				        return "";
				    }
				});
	        	
			}
			else if(id.contains("plz")){
				formField.setTextFilter(new InputFilter() {
				    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				        if(source.equals("")){ // for backspace
				            return source;
				        }
				        if(source.toString().matches(allowedChars2)){
				            return source;
				        }
				        return "";
				    }
				});
	        	
			}
			
			formWrapper.addView(formField);
		}
	}

    @Override
    public void onFocusChange(View view, boolean b) {
        // Gaining focus records the form item; losing focus resets the tracker to null.
        if(b) {
            mCurrentlyFocusedView = view;
        } else {
            mCurrentlyFocusedView = null;
        }
    }
}
