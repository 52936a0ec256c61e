/*
 * Lets the user choose one of five refresh modes with a slider and shows whether the background
 * service is running. Each slider position (0, 0.25, 0.5, 0.75, 1.0) stands for a mode string:
 * "vslow", "slow", "normal", "fast" or "vfast". The slider and its label start from the stored
 * mode. Lifting the finger runs applyPeriod, which either applies the mode at once or first shows
 * a disclaimer for the two fastest modes. Applying a mode always takes the same steps: update
 * currentMode and the label, store the mode through MainActivity.setRefreshMode, set the alarm
 * again, and record the change time.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.tordaren.forinstagram.AlarmReceiver;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.R;

public class AdvancedSettingsFragment extends Fragment {


    public static final String TAG = AdvancedSettingsFragment.class.getName();
    View rootView;
    MainActivity activity;
    String currentMode;
    TextView statusText;
    TextView statusSubtitleText;
    TextView periodSubtitleText;
    Slider periodSlider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        // The host must be a MainActivity. The back button made visible here is hidden again in
        // onDestroyView.
        activity = (MainActivity) getActivity();
        activity.titleText.setText("Advanced Settings");
        activity.backButton.setVisibility(View.VISIBLE);

        // The mode is read once each time the view is built. getCurrentMode reads it again only if
        // this field is null.
        currentMode = MainActivity.getRefreshMode();

        statusText = rootView.findViewById(R.id.txtStatus);
        statusSubtitleText = rootView.findViewById(R.id.txtStatusSubtitle);

        periodSubtitleText = rootView.findViewById(R.id.txtSubtitlePeriodConfig);
        periodSubtitleText.setText(getModeLabel());

        periodSlider = rootView.findViewById(R.id.sliderPeriodConfig);
        periodSlider.setValue(getSliderValue());

        // A mode is applied only when the touch ends, so dragging across several positions does
        // not store each one. While dragging, the change listener below only updates the label.
        periodSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
                touchStarted(slider);
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                touchStopped(slider);
            }

            public void touchStarted(@NonNull Slider slider) {

            }

            public void touchStopped(@NonNull Slider slider) {
                applyPeriod(slider.getValue());
            }
        });

        periodSlider.addOnChangeListener((slider, value, fromUser) -> {
            // The fromUser check keeps programmatic moves, such as setValue in resetToNormal, from
            // changing the label here. Those paths set the label themselves.
            if (fromUser) {
              periodSubtitleText.setText(getLabelForValue(value));
            }
        });

        if (activity.isServiceRunning()) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
            statusSubtitleText.setVisibility(View.GONE);
        }
        else {
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_yellow, 0, 0, 0);
            statusSubtitleText.setVisibility(View.VISIBLE);
            statusSubtitleText.setText(activity.getServiceStatusMessage());
        }
        statusText.setText("Service Status: " + activity.getServiceStatus());


        return rootView;
    }

    /**
     * Turns the current mode into a slider position. A mode string that matches no case keeps the
     * default 0.5.
     */
    public float getSliderValue() {
        float value = 0.5f;
        switch (getCurrentMode()) {
            case "vslow":
                value = 0.0f;
                break;
            case "slow":
                value = 0.25f;
                break;
            case "normal":
                value = 0.5f;
                break;
            case "fast":
                value = 0.75f;
                break;
            case "vfast":
                value = 1.0f;
                break;
        }
        return value;
    }

    /**
     * The exact == tests work because 0, 0.25, 0.5, 0.75 and 1.0 are exactly representable as
     * floats. Any other value gives an empty label.
     */
    public String getLabelForValue(float value) {
        if (value == 0.5f) {
            return "Normal (Recommended)";
        }
        else if (value == 0.25f) {
            return "Slow";
        }
        else if (value == 0.75f) {
            return "Fast";
        }
        else if (value == 0.0f) {
            return "Slower";
        }
        else if (value == 1.0f) {
            return "Faster (Not Recommended)";
        }
        return "";
    }

    /**
     * Gives the same labels as getLabelForValue, but keyed by mode string. An unknown mode gives
     * "".
     */
    public String getModeLabel() {
        String modeLabel = "";
        switch (getCurrentMode()) {
            case "vslow":
                modeLabel = "Slower";
                break;
            case "slow":
                modeLabel = "Slow";
                break;
            case "normal":
                modeLabel = "Normal (Recommended)";
                break;
            case "fast":
                modeLabel = "Fast";
                break;
            case "vfast":
                modeLabel = "Faster (Not Recommended)";
                break;
        }
        return modeLabel;
    }

    /**
     * Example: 0.75 becomes "fast" with durationText "36", and 1.0 becomes "vfast" with the
     * default "12". A value that matches no branch stays "normal".
     */
    private void applyPeriod(float value) {
        String mode = "normal";
        String durationText = "12";
        if (value == 0.0f) {
            mode = "vslow";
        } else if (value == 0.25f) {
            mode = "slow";
        } else if (value == 0.5f) {
            mode = "normal";
        } else if (value == 0.75f) {
            mode = "fast";
            durationText = "36";
        } else if (value == 1.0f) {
            mode = "vfast";
        }

        // When warnings are on and the mode is fast or vfast, nothing is stored until Continue is
        // pressed. Cancel does not bring back the previous mode; it switches to normal.
        if (activity.shouldShowModeWarning()) {
            if (value == 1.0f || value == 0.75f) {
                // The lambdas below can only capture effectively final locals, so the values are
                // copied here.
                String finalMode = mode;
                String finalDurationText = durationText;
                new AlertDialog.Builder(activity)
                    .setMessage("Please be aware that you should not be using this mode more than " + durationText + " hours. Otherwise, your account may get temporarily blocked.")
                    .setCancelable(false)
                    .setTitle("Disclaimer")
                    .setPositiveButton("Continue", (dialog, id) -> activateMode(finalMode, value, finalDurationText, dialog, id))
                    .setNegativeButton("Cancel", (dialog, id) -> resetToNormal(dialog, id))
                    .create().show();
            }
            else {
                // currentMode must be set before getModeLabel, which reads it. Storing the mode
                // happens before the alarm is set again.
                currentMode = mode;
                periodSubtitleText.setText(getModeLabel());
                MainActivity.setRefreshMode(currentMode);
                AlarmReceiver.setAlarm(activity.getApplicationContext(), false);
                MainActivity.setModeChangedTime(System.currentTimeMillis());
            }
        }
        else
        {
            currentMode = mode;
            periodSubtitleText.setText(getModeLabel());
            MainActivity.setRefreshMode(currentMode);
            AlarmReceiver.setAlarm(activity.getApplicationContext(), false);
            MainActivity.setModeChangedTime(System.currentTimeMillis());
        }
    }

    /**
     * Runs when Continue is pressed. It stores the mode the same way as applyPeriod, then shows an
     * information dialog with the hour limit; value 1.0 names the mode "Faster", anything else
     * "Fast".
     */
    private void activateMode(String mode, float value, String durationText, DialogInterface dialog, int id) {
        currentMode = mode;
        periodSubtitleText.setText(getModeLabel());
        MainActivity.setRefreshMode(currentMode);
        AlarmReceiver.setAlarm(activity.getApplicationContext(), false);
        MainActivity.setModeChangedTime(System.currentTimeMillis());
        new AlertDialog.Builder(activity)
            .setMessage(((value == 1.0f) ? "Faster" : "Fast") + " mode activated. After using this mode, please set to Slow or Slower to rest your account at least 1 day before switching to Normal mode again. If you happen to forget changing the mode after " + durationText + " hours, we will change it for you in order to ensure safety of your account.")
            .setCancelable(true)
            .setPositiveButton("Ok", ((dialog2, id2) -> dialog2.cancel()))
            .create().show();
        // Closes the disclaimer dialog that called this method.
        dialog.cancel();
    }

    /**
     * Runs on Cancel. It moves the slider back to 0.5 in code, which does not trigger the fromUser
     * label update, so the label is set explicitly after currentMode changes.
     */
    private void resetToNormal(DialogInterface dialog, int id) {
        currentMode = "normal";
        periodSlider.setValue(0.5f);
        periodSubtitleText.setText(getModeLabel());
        MainActivity.setRefreshMode(currentMode);
        AlarmReceiver.setAlarm(activity.getApplicationContext(), false);
        MainActivity.setModeChangedTime(System.currentTimeMillis());
        dialog.cancel();
    }

    @NonNull
    private String getCurrentMode() {
        if (currentMode == null) {
            currentMode = MainActivity.getRefreshMode();
        }
        return currentMode;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the back button visibility set when the view was created.
        activity.backButton.setVisibility(View.GONE);
    }
}
