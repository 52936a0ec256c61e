/*
 * Shows a one-time helper screen before autosave. Pressing Ok records that the helper has been
 * seen, both in the activity field and in the stored setting, closes the dialog, and then clicks
 * the activity's autosave button so the action the user started continues.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.fragment.app.DialogFragment;

import com.tordaren.forinstagram.MainActivity;

public class AutosaveHelperDialog extends DialogFragment {
    View rootView;
    MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R here is the AppCompat R, used for the full-screen theme. That is why the app's own
        // resources below are fully qualified. The style is set in onCreate, before the dialog is
        // built, so the theme takes effect.
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.tordaren.forinstagram.R.layout.fragment_autosave_helper, container, false);
        activity = (MainActivity) getActivity();

        TextView txtOk = rootView.findViewById(com.tordaren.forinstagram.R.id.txtOk);
        txtOk.setOnClickListener(this::onOkClicked);

        return rootView;
    }

    private void onOkClicked(View view) {
        activity.autosaveHelperShown = true;
        MainActivity.setAutosaveHelperShown(true);
        // The shown flag is set before the click, so the autosave button handler runs with the
        // helper already marked as seen and the dialog already dismissed.
        dismiss();
        activity.btnAutosave.performClick();
    }
}
