/*
 * Shows a helper screen with today's free story view count before the story player opens. Pressing
 * Ok records that the helper has been seen, in the activity field and in the stored setting,
 * closes the dialog, and then shows the story player given to the constructor, if there is one.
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

public class ExploreHelperDialog extends DialogFragment {

    View rootView;
    MainActivity activity;
    private StoryPlayerFragment storyPlayer;

    /** Used when the system recreates the dialog; with no player, Ok only closes it. */
    public ExploreHelperDialog() {
    }

    /**
     * The player is kept only in this field, not in the fragment arguments.
     */
    public ExploreHelperDialog(StoryPlayerFragment storyPlayerFragment) {
        this.storyPlayer = storyPlayerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.tordaren.forinstagram.R.layout.fragment_explore_helper, container, false);
        activity = (MainActivity) getActivity();

        TextView txtOk = rootView.findViewById(com.tordaren.forinstagram.R.id.txtOk);
        txtOk.setOnClickListener(this::onOkClicked);

        TextView txtDialogFreeCounter = rootView.findViewById(com.tordaren.forinstagram.R.id.txtDialogFreeCounter);
        // The count is read once, when the view is built.
        txtDialogFreeCounter.setText(activity.getFreeStoryViewCount() + " Free Story Views Available Today");

        return rootView;
    }

    private void onOkClicked(View view) {
        activity.exploreHelperShown = true;
        MainActivity.setExploreHelperShown(true);
        this.dismiss();
        // The player is shown through the activity's fragment manager after this dialog is
        // dismissed.
        if (storyPlayer != null) {
            storyPlayer.show(activity.getSupportFragmentManager(), "story_player");
        }
    }
}
