/*
 * Shows stories in a four-column grid with a search box and pull-to-refresh. The adapter is kept
 * in a field across view rebuilds, so its list and filter survive, and only the loading bar is
 * attached again. Typing refilters the adapter with the full text, the clear button empties the
 * box, and a pull asks the activity to refresh stories.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.R;

public class ExploreFragment extends Fragment {

    private static final String TAG = ExploreFragment.class.getName();
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar loadingBar;
    View rootView;
    MainActivity activity;
    RecyclerView recyclerView;
    EditText searchInput;
    TextView clearSearchButton;
    public String searchQuery = "";
    public StoryAdapter adapter;

    public ExploreFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_explore, container, false);
        activity = (MainActivity) getActivity();
        activity.titleText.setText("Stories");

        loadingBar = rootView.findViewById(R.id.pbLoading);

        recyclerView = rootView.findViewById(R.id.rvGridStory);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));

        // Built once per fragment instance from the activity's story list. Each new view then
        // gives it that view's loading bar.
        if (adapter == null) {
            adapter = new StoryAdapter(activity, activity.getStoryList());
            adapter.setHasStableIds(true);
        }
        adapter.loadingBar = loadingBar;
        recyclerView.setHasFixedSize(true);

        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setAdapter(adapter);

        clearSearchButton = rootView.findViewById(R.id.txtICancel);

        searchInput = rootView.findViewById(R.id.etxtSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. Typing shows the clear button,
                // deleting down to empty hides it, and a partial deletion leaves it as it is.
                // Every change refilters with the whole text, including empty.
                if (count != 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else if (s.length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                }
                searchQuery = s.toString();
                adapter.filter(searchQuery);
            }
        });
        clearSearchButton.setOnClickListener(this::clearSearch);

        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
            this::refreshStories
        );

        return rootView;
    }

    /**
     * Setting the text to "" fires onTextChanged with count 0 and length 0, which hides the button
     * and resets the filter.
     */
    private void clearSearch(View view) {
        searchInput.setText("");
    }

    private void refreshStories() {
        activity.refreshStories();
    }

    /** The kept adapter lets go of the list before the view is torn down. */
    @Override
    public void onDestroyView() {
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }
}
