/*
 * Lists favorite users from the activity's favorites map. If the map is not loaded yet, it starts
 * loading and returns the bare layout. Otherwise each view gets a new adapter over a copy of the
 * map's values, and an empty-state hint is shown when there are none.
 */
package unnamed;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment {


    private static final String TAG = FavoritesFragment.class.getName();
    View rootView;
    MainActivity activity;
    RecyclerView favoritesList;
    TextView emptyText;
    public ProgressBar loadingBar;

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        activity = (MainActivity) getActivity();
        activity.titleText.setText("Favorites");

        List<SearchUser> list = new ArrayList<>();
        // On this path emptyText, loadingBar and favoritesList stay unset, and the returned layout
        // has no adapter attached.
        if (activity.favorites == null) {
            MainActivity.loadFavorites(activity);
            return rootView;
        }
        else {
            // Copies the map's values in the map's iteration order into a separate list for the
            // adapter.
            list.addAll(activity.favorites.values());
        }

        emptyText = rootView.findViewById(R.id.txtFavoritesEmpty);
        loadingBar = rootView.findViewById(R.id.pbLoading);


        favoritesList = rootView.findViewById(R.id.rvFavorites);
        favoritesList.setLayoutManager(new LinearLayoutManager(activity));
        favoritesList.setHasFixedSize(true);

        favoritesList.setDrawingCacheEnabled(true);
        favoritesList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        FavoritesAdapter adapter = new FavoritesAdapter(activity, list);
        adapter.setHasStableIds(true);
        adapter.loadingBar = loadingBar;
        favoritesList.setAdapter(adapter);

        // The hint uses HTML for the bold word and the line breaks. It is shown only when there
        // are no favorites.
        if (list.size() != 0) {
            emptyText.setVisibility(View.GONE);
        }
        else
        {
            emptyText.setText(Html.fromHtml("Add someone to <b>Favorites</b> and get notified when they publish a story.<br/><br/>Never miss any story again!"));
            emptyText.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
