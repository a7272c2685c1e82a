/*
 * Drives the wheelchair remotely from the phone, either with an on-screen joystick or by tilting
 * the device, after the user enters a PIN. A PIN dialog runs each time the view is created or the
 * fragment is shown again, and it sets pinOK. The on/off button asks M25Communication to enable or
 * disable remote mode. The communication layer then calls back onRemoteEnabled, onRemoteDisabled,
 * onTimeout or onRemoteSafetySwitchOff, which refresh the UI through updateFragment. Joystick
 * moves and accelerometer readings are scaled by the speed bar and sent as coordinates, but only
 * while localEnabledState is set and the matching control mode is active. Pausing or hiding the
 * fragment requests a disable and stops the sensor.
 */
package de.synevia.emotion_m25.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.PINInputDialog;
import de.synevia.emotion_m25.helpers.TwoButtonDialog;
import de.synevia.emotion_m25.remote.Joystick;
import de.synevia.emotion_m25.remote.MyBlueButton;
import de.synevia.emotion_m25.remote.RemoteEventInterface;
import de.synevia.log.AL;

/**
 * Acts as the listener for three sources: joystick moves, remote state events from the
 * communication layer, and accelerometer readings.
 */
public class RemoteFragment
    extends  Fragment
    implements Joystick.JoystickListener, RemoteEventInterface, SensorEventListener {

  /**
   * Delay passed to MyTimer after the restart button in the safety-off or timeout dialog, before
   * the enable conditions are checked again.
   */
  public static final int TIME_TO_RESTART_REMOTE = 3000;
  /**
   * Shared instance returned by getInstance and passed to setEnableRemotePending, so remote events
   * reach this object.
   */
  private static RemoteFragment mInstance = null;
  ViewGroup mContainer;
  LayoutInflater mInflater;
  RemoteFragment mFragment;
  private Joystick mJoystick;
  private View mRootview, footerOnOff;
  private View mJoystickControl;
  private View mMotionControl;
  private ImageView mJoystickSymbol;
  private ImageView mMotionSymbol;
  private ImageView ivOnOff;
  private TextView mJoystickText;
  private TextView mMotionText;
  private TextView tvOnOff;
  private MyBlueButton mMotionSwitch;
  /**
   * Starts as JOYSTICK, and onResume resets it to JOYSTICK each time the fragment resumes.
   */
  private ControlMode mActiveControlMode = ControlMode.JOYSTICK;
  /**
   * Changed only in updateFragment, to mirror whether the communication mode is REMOTE. The
   * joystick and sensor handlers send coordinates only while it is true.
   */
  private boolean localEnabledState; // Remote state as last shown in the UI
  /**
   * Works as a dead-man switch for tilt control: onSensorChanged sends real coordinates only while
   * this is true and sends 0,0 otherwise.
   */
  private boolean motionSwitchPressed = false;
  private SensorManager mSensorManager;
  private SeekBar mSpeedBar;
  /**
   * Ratio derived from the speed bar as (progress + 100) / (max + 100), so it is never zero. For a
   * max of 100, progress 0 gives 0.5 and progress 100 gives 1.0.
   */
  private double mSpeedFactor = 0.5;
  /**
   * Reset to false whenever the view is created or the fragment is shown again, and set to true
   * only by a matching PIN.
   */
  private boolean pinOK = false;
  private PINInputDialog mPINInputDialog;
  private SharedPreferences sharedPreferences;
  private TextView mTVFast, mTVSlow, mTVPress;
  /**
   * Dialog shared by the safety-off path and the timeout path, so only one of them is on screen at
   * a time.
   */
  private AlertDialog mSafetyOffDialog = null;
  /**
   * Set synchronously before the dialog is posted to the UI thread. This closes the gap in which
   * mSafetyOffDialog is still null and a second event could open another dialog.
   */
  private boolean showingSafetyOffDialog = false;
  /**
   * Read by the delayed restart timers so that a remote is not re-enabled after the fragment has
   * paused.
   */
  private boolean isForeground = false;
  /**
   * Half-size of the central touch zone of the motion button. A touch counts as pressed only
   * within ±130 on both axes.
   */
  private static final int X_BORDER = 130;
  private static final int Y_BORDER = 130;

  /**
   * Get the instance.
   */
  public static RemoteFragment getInstance() {

    // Created lazily on the first call, and the same object is returned afterwards.
    if (mInstance == null) {
      mInstance = new RemoteFragment();
    }
    return mInstance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootview = inflater.inflate(R.layout.fragment_remote, container, false);
    mInflater = inflater;
    mContainer = container;
    mFragment = this;

    sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename),
        Context.MODE_PRIVATE);

    // Joystick control
    mJoystick = mRootview.findViewById(R.id.joystick);
    // Makes this fragment the receiver of onMovedEvent and onReleasedEvent.
    mJoystick.setJoystickListener(RemoteFragment.this);

    // Motion control
    mMotionSwitch = mRootview.findViewById(R.id.motionControlButton);
    mMotionSwitch.setCircleColor(Color.BLUE);
    mMotionSwitch.setMyButtonListener(new MyBlueButton.ButtonListener() {
      @Override
      public void onTouch(MyBlueButton button, int xTouch, int yTouch) {
        // The zone is tested by absolute value, so it is a box around the origin reported by the
        // button. For example, (50, -120) presses and (140, 0) releases. Any touch outside MOTION
        // mode, or while the remote is off, counts as not pressed.
        if (mActiveControlMode == ControlMode.MOTION) {
          if (localEnabledState) {
            // Check if change of border
            if (Math.abs(xTouch) < X_BORDER && Math.abs(yTouch) < Y_BORDER) {
              motionSwitchPressed = true;
            } else {
              motionSwitchPressed = false;
            }
          } else {
            motionSwitchPressed = false;
          }
        } else {
          motionSwitchPressed = false;
        }

        // Green shows that tilt commands are being sent. Blue means they are suppressed.
        if (motionSwitchPressed) {
          mMotionSwitch.setCircleColor(Color.GREEN);
        } else {
          mMotionSwitch.setCircleColor(Color.BLUE);
        }
      }

      @Override
      public void onReleasedEvent(View view) {
        // Lifting the finger always clears the switch, so the next sensor event sends 0,0.
        motionSwitchPressed = false;
        mMotionSwitch.setCircleColor(Color.BLUE);
      }

      @Override
      public void onSizeChanged(int buttonWidth) {
        // Nothing to do here
      }
    });

    mTVSlow = mRootview.findViewById(R.id.tvSlow);
    mTVFast = mRootview.findViewById(R.id.tvFast);
    mTVPress = mRootview.findViewById(R.id.tvPress);

    mJoystickSymbol = mRootview.findViewById(R.id.ivJoystick);
    mMotionSymbol = mRootview.findViewById(R.id.ivMotion);

    mMotionText = mRootview.findViewById(R.id.tvMotion);
    mJoystickText = mRootview.findViewById(R.id.tvJoystick);

    ivOnOff = mRootview.findViewById(R.id.ivOnOff);

    tvOnOff = mRootview.findViewById(R.id.tvStartStopRemote);

    footerOnOff = mRootview.findViewById(R.id.footerOnOff);

    footerOnOff.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Do nothing here to catch all click actions inside the footer.
      }
    });

    ivOnOff.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        didClickOnOnOff();
      }
    });

    mJoystickControl = mRootview.findViewById(R.id.joystickControl);
    mJoystickControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didClickOnJoystickControlMode();
      }
    });

    mMotionControl = mRootview.findViewById(R.id.motionControl);
    mMotionControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didClickOnMotionControlMode();
      }
    });

    // Speed bar setup
    mSpeedBar = mRootview.findViewById(R.id.speedBar);
    mSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Example with max 100 and progress 50: (50 + 100) / (100 + 100) = 0.75.
        mSpeedFactor = (double) (mSpeedBar.getProgress() + 100) / (mSpeedBar.getMax() + 100);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do here
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the factor here. updateFragment also re-reads the bar when remote
        // mode turns on.
        if (fromUser) {
          mSpeedFactor = (double) (mSpeedBar.getProgress() + 100) / (mSpeedBar.getMax() + 100);
        }
      }
    });

    // Enter PIN
    pinOK = false;
    // A PIN is required again for every new view. showPINDialog may instead navigate back to the
    // cockpit.
    showPINDialog();

    return mRootview;
  }

  @Override
  public void onPause() {
    super.onPause();
    isForeground = false;
    // If the remote is running it is asked to stop, and the sensor is released, so no commands
    // continue while the fragment is paused.
    if (M25Communication.getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE) {
      M25Communication.getInstance().setDisableRemotePending();
    }
    unregisterSensorListener();
  }

  @Override
  public void onResume() {
    super.onResume();
    isForeground = true;
    // Resetting to joystick mode also sends 0,0 and unregisters the sensor.
    setActiveControlMode(ControlMode.JOYSTICK);
    updateFragment();
    // Re-enables the button in case a safety or timeout dialog left it disabled.
    ivOnOff.setEnabled(true);
  }

  private void showPINDialog() {
    // Dismisses any earlier dialog so that a retry after a wrong PIN does not stack dialogs.
    if(mPINInputDialog != null) {
      mPINInputDialog.dismiss();
    }

    // The stored value is a hash. The entered text is hashed the same way and the two hashes are
    // compared.
    final String savedHashedPIN = M25Application.getApplication()
        .getAppPrefs()
        .getStringPreference(getString(R.string.pref_key_hashed_remote_pin));

    mPINInputDialog = new PINInputDialog(getActivity(),
        getString(R.string.enter_pin),
        null,
        (dialog, which, text) -> {
          M25Application.getApplication().getMainActivity().hideKeyboard();
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // An empty stored hash fails the length check, so nothing is accepted until a PIN
              // has been saved.
              if (DataHelpers.sha512(text.getText().toString()).equals(savedHashedPIN) &&
                  savedHashedPIN.length() > 0) {
                pinOK = true;
              } else {
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.enter_valid_pin, BaseTransientBottomBar.LENGTH_LONG).show();
                // A wrong PIN shows a message and reopens the dialog, which repeats until the PIN
                // matches or the user cancels.
                showPINDialog();
              }
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              ((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
              break;
            case DialogInterface.BUTTON_NEUTRAL:
              break;
          }
        },
        true);


    // The PIN is asked for only when both wheels are connected. Otherwise the user is sent
    // straight to the cockpit.
    if (M25Application.getApplication().areBothWheelsConnected()) {
      mPINInputDialog.show();
    } else {
      ((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
    }
  }

  public void dismissPinDialog() {
    // Posted to the UI thread so other threads can call it. Exceptions such as a null activity
    // once the fragment is detached are caught and printed.
    try {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mPINInputDialog != null) {
            mPINInputDialog.dismiss();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden) {
      // Each time the fragment becomes visible, pinOK is cleared and the PIN is asked for again.
      pinOK = false;
      showPINDialog();
      updateFragment();
      ivOnOff.setEnabled(true);
    } else {
      // When hidden, a disable is requested whatever the current mode is, unlike onPause, which
      // checks for REMOTE first.
      M25Communication.getInstance().setDisableRemotePending();
      unregisterSensorListener();
    }
  }

  /**
   * Update the UI with the actual data.
   */
  private void updateFragment() {
    // Runs only while this fragment is the active one in the main activity.
    if (((M25MainActivity) getActivity()).getActiveFragment() == FragmentIndex.REMOTEFRAGMENT) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mTVFast.setText(R.string.fast);
          mTVSlow.setText(R.string.slow);
          mTVPress.setText(R.string.press);

          // Text is set every time, but the icon and localEnabledState change only on a
          // transition, so repeated calls have no extra effect.
          switch (M25Communication.getInstance().getCommunicationMode()) {
            case REMOTE:
              tvOnOff.setText(R.string.stopRemote);
              if (!localEnabledState) {
                localEnabledState = true;
                ivOnOff.setImageResource(R.drawable.ico_stop);
                // The factor is re-read from the bar when remote mode starts, so the first command
                // uses the current bar position.
                mSpeedFactor = (double) (mSpeedBar.getProgress() + 100) / (mSpeedBar.getMax() + 100);
              }
              break;
            default:
              tvOnOff.setText(R.string.startRemote);
              if (localEnabledState) {
                localEnabledState = false;
                ivOnOff.setImageResource(R.drawable.ico_start);
              }
              break;
          }
        }
      });
    }
  }

  private void didClickOnOnOff() {
    // In REMOTE mode a click stops the remote. Otherwise the checks run in order: PIN, charging,
    // standby or pending mode change, error or warning, then discharging. Only if all pass is an
    // enable requested. The UI itself changes later, through the onRemoteEnabled callback.
    switch (M25Communication.getInstance().getCommunicationMode()) {
      case REMOTE:
        M25Communication.getInstance().setDisableRemotePending();
        break;
      default:
        if (pinOK) {
          if (M25Wheelchair.getInstance().isCharging()) {
            HintDialog.show(getContext(), getString(R.string.unplug_remote), null);
          } else if (M25Wheelchair.getInstance().isInStandbyMode() ||
              M25Communication.getInstance().isChangeSystemModePending()) {
            HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
          } else if (M25Wheelchair.getInstance().errorOrWarningPresent()) {
            OKDialog.show(getActivity(), getString(R.string.hint),
                getString(R.string.err_warn_no_remote), null);
          } else if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
            OKDialog.show(getActivity(), getString(R.string.hint),
                getString(R.string.discharging_no_remote), null);
          } else {
            M25Communication.getInstance().setEnableRemotePending(mInstance);
          }
        } else {
          showPINDialog();
        }
        break;
    }
  }

  /*
   * Listener for the control mode
   */
  public void didClickOnJoystickControlMode() {
    // Both branches switch the mode. A running remote is first asked to stop, so it has to be
    // started again in the new mode.
    if (!localEnabledState) {
      setActiveControlMode(ControlMode.JOYSTICK);
    } else {
      if (M25Communication.getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE) {
        M25Communication.getInstance().setDisableRemotePending();
      }
      setActiveControlMode(ControlMode.JOYSTICK);
    }
  }

  /*
   * Listener for the control mode
   */
  public void didClickOnMotionControlMode() {
    // Same behaviour as the joystick case: a running remote is asked to stop before the mode
    // changes.
    if (!localEnabledState) {
      setActiveControlMode(ControlMode.MOTION);
    } else {
      if (M25Communication.getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE) {
        M25Communication.getInstance().setDisableRemotePending();
      }
      setActiveControlMode(ControlMode.MOTION);
    }
  }


  public ControlMode getActiveControlMode() {
    return mActiveControlMode;
  }

  public void setActiveControlMode(ControlMode controlMode) {
    // The mode must be stored before registerSensorListener runs below, because that method
    // registers only when the stored mode is MOTION.
    this.mActiveControlMode = controlMode;
    // Sends a zero command first so the last command from the previous input does not persist.
    M25Communication.getInstance().updateRemoteControlCoordinates(0, 0);
    switch (controlMode) {
      case JOYSTICK:
        motionSwitchPressed = false;
        unregisterSensorListener();
        mJoystickText.setTextColor(ContextCompat.getColor(getActivity(),
            R.color.emotion_blue));
        mMotionText.setTextColor(ContextCompat.getColor(getActivity(),
            R.color.sub_heading_units_grey));
        mJoystickSymbol.setImageResource(R.drawable.icon_joystick_blue);
        mMotionSymbol.setImageResource(R.drawable.icon_motion);
        mJoystick.setVisibility(View.VISIBLE);
        mMotionSwitch.setVisibility(View.GONE);
        mTVPress.setVisibility(View.GONE);
        break;
      case MOTION:
        motionSwitchPressed = false;
        registerSensorListener();
        mJoystickText.setTextColor(ContextCompat.getColor(getActivity(),
            R.color.sub_heading_units_grey));
        mMotionText.setTextColor(ContextCompat.getColor(getActivity(),
            R.color.emotion_blue));
        mJoystickSymbol.setImageResource(R.drawable.icon_joystick);
        mMotionSymbol.setImageResource(R.drawable.icon_motion_blue);
        mJoystick.setVisibility(View.GONE);
        mMotionSwitch.setVisibility(View.VISIBLE);
        mTVPress.setVisibility(View.VISIBLE);
        break;
    }
  }

  /*
   * Listener for the joystick events - whenever the joystick moves, update the remote control
   * values
   */
  @Override
  public void onMovedEvent(int xPosition, int yPosition) {
    // Scale the joystick position to the range -1000..1000, reduced by the speed factor
    double joystickMaxRadius = mJoystick.getMaxRadius();
    double speedFactor = mSpeedFactor;
    // For example, with max radius 200, xPosition 100 and speed factor 0.5: 100 × 1000 / 200 × 0.5
    // = 250.
    double x_value = (xPosition * 1000) / joystickMaxRadius * speedFactor;
    // The y sign is inverted, so yPosition -200 with radius 200 and factor 0.5 gives +500.
    double y_value = (yPosition * -1000) / joystickMaxRadius * speedFactor;

    // Values are computed on every move but sent only while the remote is enabled in joystick
    // mode.
    if (localEnabledState && mActiveControlMode == ControlMode.JOYSTICK) {
      M25Communication.getInstance().updateRemoteControlCoordinates((int) x_value, (int) y_value);
    }
  }

  /*
   * Listener for the joystick events - whenever the joystick is released, reset the remote control
   * values
   */
  @Override
  public void onReleasedEvent(View view) {
    // Releasing the joystick sends a stop command, but only under the same conditions as a move.
    if (localEnabledState && mActiveControlMode == ControlMode.JOYSTICK) {
      M25Communication.getInstance().updateRemoteControlCoordinates(0, 0);
    }
  }

  @Override
  public void onRemoteChargerPlugged() {

  }

  @Override
  public void onSizeChanged(int size) {

  }

  @Override
  public void onRemoteSafetySwitchOff() {
    // This check and the flag set on the next line keep repeated safety events from opening
    // several dialogs.
    if (mSafetyOffDialog == null && !showingSafetyOffDialog) {
      showingSafetyOffDialog = true;
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The on/off button stays disabled while the dialog is open, and each exit path enables
          // it again.
          ivOnOff.setEnabled(false);
          mSafetyOffDialog = TwoButtonDialog.show(getActivity(), getString(R.string.remote_safety_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingSafetyOffDialog = false;
              mSafetyOffDialog = null;
              // An error reset is requested whichever button the user picks.
              M25Communication.getInstance().setResetRemoteErrorPending(true);
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: // Restart the remote
                  // The please-wait message is shown only if the user is still on this screen with
                  // both wheels connected.
                  if (M25Application.getApplication().areBothWheelsConnected() &&
                      M25Application.getApplication()
                          .getMainActivity()
                          .getActiveFragment() == FragmentIndex.REMOTEFRAGMENT) {
                    getActivity().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.please_wait, BaseTransientBottomBar.LENGTH_LONG).show();
                      }
                    });
                  }
                  // After the delay, the restart repeats the safety checks of the on/off button
                  // before asking for an enable.
                  new MyTimer(TIME_TO_RESTART_REMOTE, false, new MyTimer.MyTimerListener() {
                    @Override
                    public void timerExceeded() {
                      // The state is checked again when the timer fires, because the wheels, the
                      // screen or the foreground state may have changed during the delay.
                      if (M25Application.getApplication().areBothWheelsConnected() &&
                          M25Application.getApplication()
                              .getMainActivity()
                              .getActiveFragment() == FragmentIndex.REMOTEFRAGMENT &&
                          isForeground) {
                        // If the checks above fail, ivOnOff is not re-enabled here and stays
                        // disabled until onResume or onHiddenChanged enables it again.
                        if (M25Wheelchair.getInstance().isCharging()) {
                          getActivity().runOnUiThread(() -> {
                            ivOnOff.setEnabled(true);
                            HintDialog.show(getContext(), getString(R.string.unplug_remote), null);
                          });
                        } else if (M25Wheelchair.getInstance().errorOrWarningPresent()) {
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ivOnOff.setEnabled(true);
                              OKDialog.show(getActivity(), getString(R.string.hint),
                                  getString(R.string.err_warn_no_remote), null);
                            }
                          });
                        } else if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ivOnOff.setEnabled(true);
                              OKDialog.show(getActivity(), getString(R.string.hint),
                                  getString(R.string.discharging_no_remote), null);
                            }
                          });
                        } else {
                          // The fragment's shared instance is registered as the listener again,
                          // just as a normal start registers it.
                          M25Communication.getInstance().setEnableRemotePending(mInstance);
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ivOnOff.setEnabled(true);
                            }
                          });
                        }
                      }
                    }
                  }).start();
                  break;
                case DialogInterface.BUTTON_POSITIVE: // Leave the remote
                  ((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
                  // Leaving for the cockpit also re-enables the on/off button for the next visit.
                  ivOnOff.setEnabled(true);
                  break;
              }
            }
          }, R.string.leave_remote, R.string.restart_remote);
        }
      });
    }
  }

  /*
   * Listener for the remote event - when the remote has been enabled and is ready to be used
   */
  @Override
  public void onRemoteEnabled() {
    // Clears the switch and sends zero before the UI shows the remote as on, so stale values are
    // not sent.
    motionSwitchPressed = false;
    M25Communication.getInstance().updateRemoteControlCoordinates(0, 0);
    updateFragment();
    if (mActiveControlMode == ControlMode.MOTION) {
      // The sensor is registered only in motion mode, because joystick mode sends from touch
      // events.
      registerSensorListener();
    }
  }

  /*
   * Listener for the remote event - when the remote is being disabled and not longer usable
   */
  @Override
  public void onRemoteDisabled() {
    motionSwitchPressed = false;
    // The sensor is unregistered before the UI refresh, so no tilt command follows the disable.
    unregisterSensorListener();
    M25Communication.getInstance().updateRemoteControlCoordinates(0, 0);
    updateFragment();
  }

  /*
   * Listener for the remote event - deals with timeouts.
   */
  @Override
  public void onTimeout() {
    // A timeout stops movement at once, then refreshes the UI on the UI thread.
    motionSwitchPressed = false;
    M25Communication.getInstance().updateRemoteControlCoordinates(0, 0);
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateFragment();
      }
    });

    // Uses the same guard fields as the safety-off dialog, so a timeout and a safety event produce
    // only one dialog.
    if (mSafetyOffDialog == null && !showingSafetyOffDialog) {
      showingSafetyOffDialog = true;
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ivOnOff.setEnabled(false);
          mSafetyOffDialog = TwoButtonDialog.show(getActivity(), getString(R.string.connection_problem), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingSafetyOffDialog = false;
              mSafetyOffDialog = null;
              // An error reset is requested for both choices, just as in the safety-off dialog.
              M25Communication.getInstance().setResetRemoteErrorPending(true);
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: // Restart the remote
                  if (M25Application.getApplication().areBothWheelsConnected() &&
                      M25Application.getApplication()
                          .getMainActivity()
                          .getActiveFragment() == FragmentIndex.REMOTEFRAGMENT) {
                    getActivity().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.please_wait, BaseTransientBottomBar.LENGTH_LONG).show();
                      }
                    });
                  }
                  new MyTimer(TIME_TO_RESTART_REMOTE, false, new MyTimer.MyTimerListener() {
                    @Override
                    public void timerExceeded() {
                      // Like the safety-off path, this restart also checks isForeground.
                      if (M25Application.getApplication().areBothWheelsConnected() &&
                          M25Application.getApplication()
                              .getMainActivity()
                              .getActiveFragment() == FragmentIndex.REMOTEFRAGMENT &&
                          isForeground) {
                        if (M25Wheelchair.getInstance().isCharging()) {
                          getActivity().runOnUiThread(() -> {
                            ivOnOff.setEnabled(true);
                            HintDialog.show(getContext(), getString(R.string.unplug_remote), null);
                          });
                        } else if (M25Wheelchair.getInstance().errorOrWarningPresent()) {
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ivOnOff.setEnabled(true);
                              OKDialog.show(getActivity(), getString(R.string.hint),
                                  getString(R.string.err_warn_no_remote), null);
                            }
                          });
                        } else if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ivOnOff.setEnabled(true);
                              OKDialog.show(getActivity(), getString(R.string.hint),
                                  getString(R.string.discharging_no_remote), null);
                            }
                          });
                        } else {
                          // A successful restart registers the shared instance again as the remote
                          // listener.
                          M25Communication.getInstance().setEnableRemotePending(mInstance);
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ivOnOff.setEnabled(true);
                            }
                          });
                        }
                      }
                    }
                  }).start();
                  break;
                case DialogInterface.BUTTON_POSITIVE: // Leave the remote
                  ((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
                  ivOnOff.setEnabled(true);
                  break;
              }
            }
          }, R.string.leave_remote, R.string.restart_remote);
        }
      });
    }
  }

  /**
   * Register the sensor listener.
   */
  protected void registerSensorListener() {
    // Obtained lazily on first use, which needs an attached activity.
    if (mSensorManager == null) {
      // Initialize the sensor manager
      mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

    }
    // Registers only in motion mode and at the game-rate delay, so calling this in joystick mode
    // does nothing.
    if (mActiveControlMode == ControlMode.MOTION) {
      mSensorManager.registerListener(this,
          mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
          SensorManager.SENSOR_DELAY_GAME);
    }
  }

  /**
   * Unregister the sensor listener.
   */
  public void unregisterSensorListener() {
    if (mSensorManager == null) {
      // Initialize the sensor manager
      mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }
    // Both this method and registerSensorListener name the default accelerometer, so the two calls
    // pair up.
    mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {

    // Scale the tilt values to the remote control range
    double xAxisSpeedNew = -100.0f * sensorEvent.values[0] * mSpeedFactor;
    // Standard gravity, used to turn the y reading into a tilt angle.
    double gravity = 9.806650161743164;
    // The y value is clamped to the range 0 to g: negative readings become 0 and readings above g
    // become g, so acos always gets a value between 0 and 1.
    double gY = Math.min(sensorEvent.values[1]>0?sensorEvent.values[1]:0, gravity);
    // gY equal to g gives 0°, gY of 0 gives 90°, and g/2 gives 60°.
    double angleY = Math.toDegrees(Math.acos(gY / gravity));
    // map angle from 0° to 90° to -1000 - 1000
    double yAxisSpeed = (angleY * (2000.0 / 90) - 1000) * mSpeedFactor;
    AL.e("SensorData", "Scaled X = " + -sensorEvent.values[0]  + "gY: " + gY + " Angle: " + angleY  + "°");
    // Sends only while the remote is on in motion mode. Without the pressed switch it sends 0,0,
    // which stops the chair.
    if (localEnabledState && mActiveControlMode == ControlMode.MOTION ) {
      if (motionSwitchPressed) {
        M25Communication.getInstance().updateRemoteControlCoordinates((int) xAxisSpeedNew,
            (int) yAxisSpeed);
      } else {
        M25Communication.getInstance().updateRemoteControlCoordinates(0, 0);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // We don't use the accuracy value for anything
  }

  /**
   * Selects which input source is allowed to send coordinates.
   */
  private enum ControlMode {
    JOYSTICK,
    MOTION
  }
}
