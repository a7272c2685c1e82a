/*
 * Builds a contact screen with four buttons: one composes a callback-request email, one dials a
 * phone number from string resources, one switches the main activity to the foreign-vendor list,
 * and one opens a website. The email path reads the user's stored personal, device and vendor data
 * from a private SharedPreferences file. It swaps each empty value for a localized placeholder,
 * fills a body template and hands the result to the mail client helper. Every handler uses
 * getActivity(), so the fragment must be attached when a button is pressed.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;

public class GeneralContactFragment extends Fragment {

	private Button mCallBackButton;
	private EditText mPhoneNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_general_contact, container, false);


		// The button with id emailSyneviaButton opens the callback-request mail, while the one with
		// id callBackButton below opens the website.
		mCallBackButton = view.findViewById(R.id.emailSyneviaButton);
		// DemandRecallListener is an inner, non-static class, so it can call getString and
		// getActivity on this fragment.
		mCallBackButton.setOnClickListener(new DemandRecallListener());

		view.findViewById(R.id.callSyneviaButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ServiceFeatures.dialNumber(getActivity(), getActivity().getString(R.string.syneviaPhoneNumber));
			}
		});

		// The cast requires the host to be the main activity; any other host throws
		// ClassCastException on click.
		view.findViewById(R.id.btnForeignVendors).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.FOREIGNVENDORLISTFRAGMENT, false);

			}
		});

		// callback button
		view.findViewById(R.id.callBackButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ServiceFeatures.openUrl(getActivity(), getString(R.string.syneviaWebsite));
			}
		});

		return view;
	}

	/**
	 * Builds the callback mail text. The phone number prefers the mobile entry and falls back to
	 * the landline entry, so mobile "" and phone "12345" gives "12345".
	 */
	public class DemandRecallListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			// Every read below uses this one file, and missing keys default to "", which is what
			// the emptiness checks test for.
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Activity.MODE_PRIVATE);
			String number = sharedPreferences.getString(getString(R.string.pref_key_personal_data_mobile), "");
			if (TextUtils.isEmpty(number)) {
				number = sharedPreferences.getString(getString(R.string.pref_key_personal_data_phone), "");
			}

			// the content
			String email = getString(R.string.syneviaMail);
			String subject = getString(R.string.mailCallBackSubject);
			String content = getString(R.string.mailCallBackContent);


			String serialNrLW = sharedPreferences.getString(getString(R.string.pref_key_serial_lw), "");
			String serialNrRW = sharedPreferences.getString(getString(R.string.pref_key_serial_rw), "");
			String firstname = sharedPreferences.getString(getString(R.string.pref_key_personal_data_firstname), "");
			String lastname = sharedPreferences.getString(getString(R.string.pref_key_personal_data_name), "");
			String errorNr = sharedPreferences.getString(getString(R.string.pref_key_lastActiveError), "");
			String swVersionLW = sharedPreferences.getString(getString(R.string.pref_key_swVersion_lw), "");
			String swVersionRW = sharedPreferences.getString(getString(R.string.pref_key_swVersion_rw), "");


			String city = sharedPreferences.getString(getString(R.string.pref_key_personal_data_city), "");
			// Postal code, city and country are joined with single spaces without emptiness
			// checks, so with nothing stored the address is just two spaces.
			String address = sharedPreferences.getString(getString(R.string.pref_key_personal_data_plz), "") + " " + city + " " + sharedPreferences.getString(getString(R.string.pref_key_personal_data_country), "");
			String demoGiven;
			// The demo flag reflects whether the main activity reports a purchased package,
			// rendered as the localized yes or no.
			if (((M25MainActivity) getActivity()).isPackagePurchased()) {
				demoGiven = getString(R.string.yes);
			} else {
				demoGiven = getString(R.string.no);
			}

			if (TextUtils.isEmpty(number)) {
				number = "(" + getString(R.string.unknown) + ")";
			}

			// the error number is not part of this mail
			if (errorNr.isEmpty()) {
				errorNr = getString(R.string.unknown);
			}

			if (swVersionLW.isEmpty()) {
				swVersionLW = getString(R.string.unknown);
			}

			if (swVersionRW.isEmpty()) {
				swVersionRW = getString(R.string.unknown);
			}

			if (serialNrLW.isEmpty()) {
				serialNrLW = getString(R.string.unknown);
			}

			if (serialNrRW.isEmpty()) {
				serialNrRW = getString(R.string.unknown);
			}
			// A missing name becomes its bracketed field label, so the recipient sees which part
			// was blank.
			if (firstname.isEmpty()) {
				firstname = "[" + getString(R.string.first_name) + "]";
			}
			if (lastname.isEmpty()) {
				lastname = "[" + getString(R.string.last_name) + "]";
			}

			// With no favorite vendor this is null, and the vendor slot gets the unknown text
			// instead of "company, address".
			Vendor favVendor = ServiceFeatures.getFavoriteVendor(getActivity());

			// The template's arguments come in this order: left and right serial, left and right
			// software version, demo flag, address, phone, vendor, full name; a template using
			// more than nine throws MissingFormatArgumentException.
			content = String.format(content, serialNrLW, serialNrRW, swVersionLW, swVersionRW, demoGiven, address, number, (favVendor == null) ? getString(R.string.unknown) : (favVendor.getCompanyName() + ", " + favVendor.getAddress()), firstname + " " + lastname);

			ServiceFeatures.openMailClient(getActivity(), email, subject, content);
		}
	}
}
