/*
 * Builds the settings screen: it inflates the layout, wires each row's label and arrow icon to the
 * same action, and refreshes labels and conditional rows every time the screen becomes visible.
 * Preferences come from one private SharedPreferences file and are written with commit(). The unit
 * spinner and the auto-pause switch read and write application state directly. The swap-wheels,
 * replace-ECS and replace-CU rows are shown or hidden from the wheelchair's connection state. The
 * setters run only after onCreateView has stored the views, which onResume and onHiddenChanged
 * guarantee.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.ZXingQRCodeActivity;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.TwoButtonDialog;
import de.synevia.emotion_m25.helpers.WeightInputDialog;
import de.synevia.emotion_m25.service.ServiceFeatures;
import de.synevia.emotion_m25.tour.TourManager;

/**
 * Settings fragment kept as one shared instance; its view fields are only valid between
 * onCreateView and the view's destruction.
 */
public class CommonSettingsFragment extends Fragment
{

   private View                       mRootView;
   /**
    * Shared instance handed out by getInstance; it stays alive for the process once created.
    */
   private static CommonSettingsFragment mInstance;

   private TextView                   tvUnits,
                                      tvImprint,
                                      tvMyData,
                                      tvMyWeight,
                                      tvMyEfix,
                                      tvTechnicalData,
                                      tvSMSCallLabel,
                                      tvAutoPauseLabel,
                                      tvResetPIN,
                                      tvMyDealer,
                                      tvReplaceECS,
                                      tvReplaceCU,
                                      tvSwapWheels,
                                      tvPrivacyPolicy;
   private SwitchCompat               swAutoPause;
   /**
    * Arrow icons, one per row, numbered in the order their click actions are wired below; each
    * does exactly what its row's label does.
    */
   private ImageView                  ivArrow1,ivArrow2,ivArrow3,ivArrow4,ivArrow5,ivArrow6,ivArrow7,ivArrow8,ivArrow9,ivArrow10,ivArrow11;
   private LinearLayout               seperatorLine, layoutReplaceECS, seperatorLineCU, layoutReplaceCU, seperatorLineSwapWheels, layoutSwapWheels;

   /**
    * Opened in onCreateView, so any listener or refresh that reads it must run after the view
    * exists.
    */
   private SharedPreferences          sharedPrefs;

   public CommonSettingsFragment()
   {
   }

   // Singleton
   public static CommonSettingsFragment getInstance()
   {
      // Lazy creation without synchronization; callers are expected to be on the main thread.
      if (mInstance == null)
      {
         mInstance = new CommonSettingsFragment();
      }
      return mInstance;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // The preference file name comes from a string resource, so every screen that opens the same
      // resource shares these keys.
      sharedPrefs = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

      // attachToRoot is false because the fragment manager adds the returned view itself.
      mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

      tvUnits = mRootView.findViewById(R.id.tvUnits);
      tvImprint = mRootView.findViewById(R.id.tvImprint);
      tvMyData = mRootView.findViewById(R.id.tvMyData);
      tvMyWeight = mRootView.findViewById(R.id.tvMyWeight);
      tvMyEfix = mRootView.findViewById(R.id.tvMyEfix);
      tvMyDealer = mRootView.findViewById(R.id.tvMyDealer);
      tvTechnicalData = mRootView.findViewById(R.id.tvTechData);
      tvSMSCallLabel = mRootView.findViewById(R.id.tvPhoneInfoLabel);
      tvAutoPauseLabel = mRootView.findViewById(R.id.tvAutoPauseLabel);
      tvResetPIN = mRootView.findViewById(R.id.tvResetPIN);
      tvSwapWheels = mRootView.findViewById(R.id.tvSwapWheels);
      layoutSwapWheels = mRootView.findViewById(R.id.swapWheelsLayout);
      seperatorLineSwapWheels = mRootView.findViewById(R.id.seperatorLineSwapWheels);
      layoutReplaceECS = mRootView.findViewById(R.id.replaceECSLayout);
      seperatorLine = mRootView.findViewById(R.id.seperatorLineReplaceECS);
      layoutReplaceCU = mRootView.findViewById(R.id.replaceCULayout);
      seperatorLineCU = mRootView.findViewById(R.id.seperatorLineReplaceCU);
      tvReplaceECS = mRootView.findViewById(R.id.tvReplaceECS);
      tvReplaceCU = mRootView.findViewById(R.id.tvReplaceCU);
      tvPrivacyPolicy = mRootView.findViewById(R.id.tvPrivacyPolicy);

      swAutoPause = mRootView.findViewById(R.id.swAutoPause);

      ivArrow1 = mRootView.findViewById(R.id.ivArrow1);
      ivArrow2 = mRootView.findViewById(R.id.ivArrow2);
      ivArrow3 = mRootView.findViewById(R.id.ivArrow3);
      ivArrow4 = mRootView.findViewById(R.id.ivArrow4);
      ivArrow5 = mRootView.findViewById(R.id.ivArrow5);
      ivArrow6 = mRootView.findViewById(R.id.ivArrow6);
      ivArrow7 = mRootView.findViewById(R.id.ivArrow7);
      ivArrow8 = mRootView.findViewById(R.id.ivArrow8);
      ivArrow9 = mRootView.findViewById(R.id.ivArrow9);
      ivArrow10 = mRootView.findViewById(R.id.ivArrow10);
      ivArrow11 = mRootView.findViewById(R.id.ivArrow11);

      // Attached before setLocalizedTexts restores the switch, so restoring a value that differs
      // from the switch's current state fires this listener and writes the same value back.
      swAutoPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // commit() writes synchronously, so the new flag is on disk before the tour check
            // below runs.
            sharedPrefs.edit().putBoolean(getString(R.string.pref_key_autoPause), isChecked).commit();
            // Turning auto-pause off while the tour manager reports state 4 calls
            // resumeFromAutoPause, so an active pause does not outlast the setting.
            if (!isChecked && TourManager.getInstance(getContext()).getCurrentTourState() == 4)
            {
               TourManager.getInstance(getContext()).resumeFromAutoPause();
            }
         }
      });

      // Navigation rows pass false as the second argument to showFragment; the meaning of that
      // flag lives in M25MainActivity.
      tvMyData.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.PERSONALDATAFRAGMENT, false);
         }
      });
      ivArrow1.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.PERSONALDATAFRAGMENT, false);
         }
      });
      tvMyEfix.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.MYDEVICEFRAGMENT, false);
         }
      });
      ivArrow2.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.MYDEVICEFRAGMENT, false);
         }
      });
      tvMyDealer.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.VENDORSEARCHFRAGMENT, false);
         }
      });
      ivArrow3.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.VENDORSEARCHFRAGMENT, false);
         }
      });
      tvTechnicalData.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            // The PDF name is a string resource, so a translated build can point to a different
            // asset file.
            ServiceFeatures.openPdfFromAssets(getActivity(), getString(R.string.technicalDataFileName));
         }
      });
      ivArrow4.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ServiceFeatures.openPdfFromAssets(getActivity(), getString(R.string.technicalDataFileName));
         }
      });
      tvResetPIN.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            // Goes through the application's main activity reference rather than getActivity(), so
            // it works from whichever activity the application has registered.
            M25Application.getApplication().getMainActivity().showResetPinDialog();
         }
      });
      ivArrow5.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            M25Application.getApplication().getMainActivity().showResetPinDialog();
         }
      });
      tvImprint.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.IMPRINTFRAGMENT, false);
         }
      });
      ivArrow6.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).showFragment(M25MainActivity.FragmentIndex.IMPRINTFRAGMENT, false);
         }
      });
      tvMyWeight.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            showWeightInputDialog();
         }
      });
      ivArrow7.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            showWeightInputDialog();
         }
      });
      tvSwapWheels.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).swapWheels();
         }
      });
      ivArrow8.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ((M25MainActivity) getActivity()).swapWheels();
         }
      });
      // Label and arrow of each replace row get separate listener instances with the same scan
      // mode: 2 for the ECS row, 3 for the CU row.
      tvReplaceECS.setOnClickListener(new ReplaceAccessoryKeyListener(2));
      ivArrow9.setOnClickListener(new ReplaceAccessoryKeyListener(2));
      tvReplaceCU.setOnClickListener(new ReplaceAccessoryKeyListener(3));
      ivArrow10.setOnClickListener(new ReplaceAccessoryKeyListener(3));
      tvPrivacyPolicy.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ServiceFeatures.openUrl((M25MainActivity) getActivity(), getString(R.string.privacy_policy_url));
         }
      });
      ivArrow11.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v)
         {
            ServiceFeatures.openUrl((M25MainActivity) getActivity(), getString(R.string.privacy_policy_url));
         }
      });
      return mRootView;
   }

   /**
    * Click handler for the replace rows: it asks for confirmation, then launches the QR scanner
    * with its scan mode.
    */
   private class ReplaceAccessoryKeyListener implements View.OnClickListener
   {
      /**
       * Passed unchanged to the scanner as its scan mode extra.
       */
      private int scanMode;

      private ReplaceAccessoryKeyListener()
      {
      }

      public ReplaceAccessoryKeyListener(int scanMode)
      {
         this.scanMode = scanMode;
      }

      @Override
      public void onClick(View v)
      {
         // The warning text says the Bluetooth connection will end, so the scan starts only after
         // the user confirms; any other button does nothing.
         TwoButtonDialog.show(getContext(), getString(R.string.caution), getString(R.string.warn_bt_connection_will_be_terminated), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // startActivityForResult is called on the activity, not the fragment, so the result
               // is delivered to M25MainActivity.onActivityResult.
               if (which == DialogInterface.BUTTON_POSITIVE)
               {
                  ((M25MainActivity) getActivity()).startActivityForResult(
                     new Intent(getActivity(), ZXingQRCodeActivity.class).putExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, scanMode), M25Application.RC_QR_SCAN);
               }
            }
         }, getString(R.string.ok), getString(R.string.cancel));
      }
   }

   /**
    * Shows the weight dialog and stores the entered value as an integer preference; units follow
    * the application's active unit index.
    */
   private void showWeightInputDialog()
   {
      new WeightInputDialog(getContext(), new WeightInputDialog.WeightInputListener(){
         @Override
         public void onWeightInput(DialogInterface dialog, int dialogButtonClicked, double userInput)
         {
            // Input is scaled by 1000 before any unit conversion, e.g. 75.5 becomes 75500.
            double newMass = (userInput * 1000);
            int usedUnit = M25Application.getApplication().getActiveUnit();
            // unit 1: input is in pounds, convert to kilograms
            if (usedUnit == 1)
            {
               // Example: 80 entered in unit 1 gives 80000, and 80000 / 2.20462 ≈ 36287.4, which
               // rounds to 36287. Any other unit index keeps the scaled value as entered.
               newMass = (int) Math.round(newMass / 2.20462);
            }
            // The value is computed for every button, but only the positive button writes it;
            // cancelling leaves the stored weight unchanged.
            if (dialogButtonClicked == DialogInterface.BUTTON_POSITIVE)
            {
               sharedPrefs.edit().putInt(getString(R.string.pref_key_userWeight), (int) Math.round(newMass)).commit();
            }
         }
      }).show();
   }

   /**
    * Re-applies every label from resources and rebuilds the unit spinner. Running it on each show
    * picks up a language change made while the fragment was hidden.
    */
   private void setLocalizedTexts()
   {
      tvMyData.setText(R.string.my_data);
      tvMyWeight.setText(R.string.my_weight);
      tvMyEfix.setText(R.string.my_emotion);
      tvUnits.setText(R.string.units);
      tvImprint.setText(R.string.imprint);
      tvTechnicalData.setText(R.string.technicalData);
      tvResetPIN.setText(R.string.delete_wheelpair);
      tvMyDealer.setText(R.string.my_vendor2);
      tvSMSCallLabel.setText(R.string.smsCallMenuCaption);
      tvAutoPauseLabel.setText(R.string.autopauseMenuCaption);
      tvSwapWheels.setText(R.string.swap_wheels);
      tvReplaceECS.setText(R.string.replace_ecs);
      tvReplaceCU.setText(R.string.replace_cu);
      tvPrivacyPolicy.setText(R.string.privacy_policy);

      // The active unit index doubles as the spinner position, so the order of
      // R.array.unitsToSelect must match the unit indices; the weight dialog treats index 1 as
      // pounds.
      final int initSelection = M25Application.getApplication().getActiveUnit();
      Spinner unitsSpinner = mRootView.findViewById(R.id.unitsSpinner);
      ArrayAdapter<CharSequence> unitsAdapter = ArrayAdapter.createFromResource(getContext(),
         R.array.unitsToSelect, R.layout.small_spinner_item);
      unitsAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);
      unitsSpinner.setAdapter(unitsAdapter);
      // The stored selection is applied before the listener is attached, and the listener writes
      // the chosen position straight back as the active unit.
      unitsSpinner.setSelection(initSelection);

      unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
         {
            // The application state changes at once on selection; there is no confirm step and
            // nothing is written to this fragment's preferences.
            M25Application.getApplication().setActiveUnit(pos);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent)
         {
         }
      });

      // Defaults to off when the key is missing; see the switch listener for the side effect when
      // this changes the state.
      swAutoPause.setChecked(sharedPrefs.getBoolean(getString(R.string.pref_key_autoPause), false));
   }

   /**
    * The replace-ECS row and its separator appear only when M25Wheelchair reports AES active and
    * both wheels are connected; otherwise both collapse with GONE so no gap remains.
    */
   private void setECSVisibility()
   {
      if (M25Wheelchair.aesActive() && M25Application.getApplication().areBothWheelsConnected())
      {
         seperatorLine.setVisibility(View.VISIBLE);
         layoutReplaceECS.setVisibility(View.VISIBLE);
      }
      else
      {
         seperatorLine.setVisibility(View.GONE);
         layoutReplaceECS.setVisibility(View.GONE);
      }
   }

   /**
    * The replace-CU row needs both wheels connected and a duo-drive chair.
    */
   private void setDuoDriveVisibility()
   {
      if (M25Application.getApplication().areBothWheelsConnected() && M25Wheelchair.getInstance().isDuoDrive())
      {
         seperatorLineCU.setVisibility(View.VISIBLE);
         layoutReplaceCU.setVisibility(View.VISIBLE);
      }
      else
      {
         seperatorLineCU.setVisibility(View.GONE);
         layoutReplaceCU.setVisibility(View.GONE);
      }
   }

   /**
    * Needs both wheels connected and no duo drive, so this row and the replace-CU row are never
    * visible together.
    */
   private void setSwapWheelsVisibility()
   {
      if (M25Application.getApplication().areBothWheelsConnected() && !M25Wheelchair.getInstance().isDuoDrive())
      {
         seperatorLineSwapWheels.setVisibility(View.VISIBLE);
         layoutSwapWheels.setVisibility(View.VISIBLE);
      }
      else
      {
         seperatorLineSwapWheels.setVisibility(View.GONE);
         layoutSwapWheels.setVisibility(View.GONE);
      }
   }

   /**
    * A fragment re-shown with show/hide gets no onResume, so the same refresh as onResume runs
    * here when it becomes visible.
    */
   @Override
   public void onHiddenChanged(boolean hidden)
   {
      super.onHiddenChanged(hidden);
      if (!hidden)
      {
         setSwapWheelsVisibility();
         setECSVisibility();
         setDuoDriveVisibility();
         setLocalizedTexts();
      }
   }

   /**
    * Lets other code refresh the labels from outside. Any exception is ignored, for example the
    * views still being null because onCreateView has not run yet.
    */
   public void updateUserData()
   {
      try
      {
         setLocalizedTexts();
      }
      catch (Exception ignored)
      {
      }
   }

   /**
    * Covers returning from another activity, such as the QR scanner or a PDF viewer, when
    * connection state or unit may have changed.
    */
   @Override
   public void onResume()
   {
      super.onResume();
      setSwapWheelsVisibility();
      setECSVisibility();
      setDuoDriveVisibility();
      setLocalizedTexts();
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();
      mRootView = null;
      tvUnits = tvImprint = tvMyData = tvMyWeight = tvMyEfix = tvTechnicalData = tvSMSCallLabel = tvAutoPauseLabel = null;
      tvResetPIN = tvMyDealer = tvReplaceECS = tvReplaceCU = tvSwapWheels = tvPrivacyPolicy = null;
      swAutoPause = null;
      ivArrow1 = ivArrow2 = ivArrow3 = ivArrow4 = ivArrow5 = ivArrow6 = ivArrow7 = ivArrow8 = ivArrow9 = ivArrow10 = ivArrow11 = null;
      seperatorLine = layoutReplaceECS = seperatorLineCU = layoutReplaceCU = seperatorLineSwapWheels = layoutSwapWheels = null;
   }
}
