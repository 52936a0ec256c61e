/*
 * Runs a user search screen: each edit of the search field starts a request, and when the field is
 * empty it loads suggested and recent users instead. Every request fills the same list through
 * getUserList, and that list is shared with the adapter. A response is applied only if the query
 * field still matches the text it was requested for, which is how late answers are dropped. The
 * adapter and list live as long as the fragment, so they survive view recreation, while view-bound
 * parts are rebuilt in onCreateView.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.SearchPosition;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.PojoObjects.SuggestedUser;
import com.tordaren.forinstagram.PojoResult.SearchRecentUserResult;
import com.tordaren.forinstagram.PojoResult.SearchSuggestedUserResult;
import com.tordaren.forinstagram.PojoResult.SearchUserResult;
import com.tordaren.forinstagram.PojoResult.SearchUserV2Result;
import com.tordaren.forinstagram.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment {
    private static final String TAG = SearchFragment.class.getName();

    View rootView;
    MainActivity activity;
    TextWatcher textWatcher;
    RecyclerView resultsList;
    EditText searchInput;
    TextView clearButton;
    /**
     * Text currently in the search field. Callbacks compare against it to discard responses for an
     * earlier text.
     */
    public String query = "";
    public ProgressBar progressBar;
    List<SearchUser> users;
    /**
     * Created once per fragment and reused when the view is rebuilt, so results shown before
     * survive a back-stack return.
     */
    FavoritesAdapter adapter;
    boolean loadingSuggestions = false;
    /**
     * Null until the first search. After that it caches the setting read from MainActivity.
     */
    Boolean useV2Search = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        activity = (MainActivity) getActivity();

        activity.titleText.setText("Search");
        progressBar = rootView.findViewById(R.id.pbLoading);
        resultsList = rootView.findViewById(R.id.rvSearch);

        resultsList.setLayoutManager(new LinearLayoutManager(activity));
        resultsList.setHasFixedSize(true);
        resultsList.setDrawingCacheEnabled(true);
        resultsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        if (adapter == null) {
            adapter = new FavoritesAdapter(activity, getUserList());
            adapter.setHasStableIds(true);
        }
        // Set on every view creation because the progress bar belongs to the newly inflated view.
        adapter.loadingBar = progressBar;
        resultsList.setAdapter(adapter);
        clearButton = rootView.findViewById(R.id.txtICancel);

        searchInput = rootView.findViewById(R.id.etxtSearch);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. A deletion that leaves text
                // (e.g. "ab" to "a") matches neither branch, so the clear button keeps its state.
                if (count != 0) {
                    //if the edit text has some text clear button will be visible
                    clearButton.setVisibility(View.VISIBLE);
                } else if (s.length() == 0) {
                    //if the edit text is empty after deleting the text clear button
                    //will be hidden

                    clearButton.setVisibility(View.GONE);
                }

                // Each text change starts its own request. The list shows the answer for the text
                // now in the field; answers for an earlier text are dropped.
                query = s.toString();

                if (!query.equals("")) {
                    if (shouldUseV2Search()) {
                        searchUsersV2(query);
                    } else {
                        searchUsers(query);
                    }
                } else {
                    loadSuggestedUsers();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchInput.addTextChangedListener(textWatcher);
        clearButton.setOnClickListener(this::clearSearchText);

        // Suggestions load only when no query is held. If the view is rebuilt while text was
        // searched, the kept adapter shows the earlier results instead.
        if (query.equals("")) {
            loadSuggestedUsers();
        }

        return rootView;
    }

    private void clearSearchText(View v) {
        // Setting empty text triggers the watcher, which hides the clear button and loads
        // suggestions.
        searchInput.setText("");
    }

    /**
     * A response replaces the list only when it answers the current text, is successful and has a
     * users list. Users without friendship_status are dropped.
     */
    public void searchUsers(String query) {
        Call<SearchUserResult> searchedUserCall = activity.instagramApi
                .getSearchedUser(query , "30", RequestParams.create());
        CallExecutor.execute(searchedUserCall, new Callback<SearchUserResult>() {
            @Override
            public void onResponse(Call<SearchUserResult> call, Response<SearchUserResult> response) {
                // The captured query is checked against the field at response time. With "ab" then
                // "abc" typed, a late answer for "ab" is logged and ignored.
                if (query.equals(SearchFragment.this.query) && response.isSuccessful() && response.body() != null) {
                    if (response.body().users != null) {
                        Log.d(TAG, "getSearchedUser success " + query);

                        // The list is cleared only after a valid response arrives, so earlier
                        // results stay on screen until new ones replace them.
                        getUserList().clear();

                        List<SearchUser> foundUsers = response.body().users;

                        for (int i = 0, n = foundUsers.size(); i < n; i++) {
                            final SearchUser user = foundUsers.get(i);

                            if (user.friendship_status != null){
                                getUserList().add(user);
                            }

                        }
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Log.d(TAG, "getSearchedUser failed #1 " + query);
                    }
                } else {
                    Log.d(TAG, "getSearchedUser failed #2 " + query);
                }
            }

            @Override
            public void onFailure(Call<SearchUserResult> call, Throwable t) {
                Log.d(TAG, "getSearchedUser failed #3 " + query + " " + t.getMessage());
            }
        });
    }

    /**
     * Works like searchUsers but with positions, each wrapping a user. A position is skipped when
     * it has no user or its user has no friendship_status.
     */
    public void searchUsersV2(String query) {
        Call<SearchUserV2Result> searchedUserCall = activity.instagramApi
                .getSearchedUserV2("30", query, "user", RequestParams.create());
        CallExecutor.execute(searchedUserCall, new Callback<SearchUserV2Result>() {
            @Override
            public void onResponse(Call<SearchUserV2Result> call, Response<SearchUserV2Result> response) {
                if (query.equals(SearchFragment.this.query) && response.isSuccessful() && response.body() != null) {
                    if (response.body().list != null) {
                        Log.d(TAG, "getSearchedUserV2 success " + query);

                        // Clearing here, rather than when the request starts, keeps the old list
                        // visible while a request is in flight.
                        getUserList().clear();

                        List<SearchPosition> positions = response.body().list;

                        for (int i = 0, n = positions.size(); i < n; i++) {
                            final SearchPosition position = positions.get(i);

                            if (position.user != null && position.user.friendship_status != null){
                                getUserList().add(position.user);
                            }

                        }

                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Log.d(TAG, "getSearchedUserV2 failed #1 " + query);
                    }
                } else {
                    Log.d(TAG, "getSearchedUserV2 failed #2 " + query);
                }
            }

            @Override
            public void onFailure(Call<SearchUserV2Result> call, Throwable t) {
                Log.d(TAG, "getSearchedUserV2 failed #3 " + query + " " + t.getMessage());
            }
        });
    }

    /**
     * The flag blocks overlapping loads. The list is cleared once, then filled by two independent
     * requests that share the duplicates map. A user in both responses appears once, from
     * whichever response arrived first. Whichever callback finishes first resets the flag, so a
     * new load can start while the other request is still pending. A response that arrives once
     * the field holds text is dropped.
     */
    public void loadSuggestedUsers(){
        if (loadingSuggestions) {
            return;
        }
        loadingSuggestions = true;
        Log.d(TAG, "initSuggestedPeople");

        final Map<String, Boolean> duplicates = new HashMap<>();
        // Cleared once before both requests, so each callback only appends. Example: suggested A,
        // B and recent B, C give A, B, C if suggested answers first.
        getUserList().clear();

        Call<SearchSuggestedUserResult> suggestedSearchedUserCall = activity.instagramApi
                .getSuggestedSearchedUser(RequestParams.create());

        try {
            CallExecutor.execute(suggestedSearchedUserCall, new Callback<SearchSuggestedUserResult>() {
                @Override
                public void onResponse(Call<SearchSuggestedUserResult> call, Response<SearchSuggestedUserResult> response) {
                    // Suggestions are added only while the field is still empty. If the user typed
                    // meanwhile, this answer is dropped.
                    if (query.equals("") && response.isSuccessful() && response.body() != null && response.body().suggested != null) {
                        Log.d(TAG, "getSuggestedSearchedUser success");
                        final List<SuggestedUser> suggested = response.body().suggested;

                        for (int i = 0; i < suggested.size(); i++) {
                            if (suggested.get(i).user != null
                                    && duplicates.get(suggested.get(i).user.pk) == null) {
                                duplicates.put(suggested.get(i).user.pk, true);
                                getUserList().add(suggested.get(i).user);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Log.d(TAG, "getSuggestedSearchedUser failed #1");
                    }
                    // Reset on success and on a dropped answer alike, so a later empty field can
                    // start a new load.
                    loadingSuggestions = false;
                }

                @Override
                public void onFailure(Call<SearchSuggestedUserResult> call, Throwable t) {
                    Log.d(TAG, "getSuggestedSearchedUser failed #2");
                    loadingSuggestions = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getSuggestedSearchedUser failed #3");
            loadingSuggestions = false;
        }

        Call<SearchRecentUserResult> recentSearchedUserCall = activity.instagramApi
                .getRecentSearchedUser(RequestParams.create());

        try {
            CallExecutor.execute(recentSearchedUserCall, new Callback<SearchRecentUserResult>() {
                @Override
                public void onResponse(Call<SearchRecentUserResult> call, Response<SearchRecentUserResult> response) {
                    if (query.equals("") && response.isSuccessful() && response.body() != null && response.body().recent != null) {
                        Log.d(TAG, "getRecentSearchedUser success");
                        final List<SuggestedUser> recent = response.body().recent;

                        for (int i = 0; i < recent.size(); i++) {
                            if (recent.get(i).user != null
                                    && duplicates.get(recent.get(i).user.pk) == null) {
                                duplicates.put(recent.get(i).user.pk, true);
                                getUserList().add(recent.get(i).user);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // The error message is taken from this response for the log only; the list
                        // is left unchanged.
                        Log.d(TAG, "getRecentSearchedUser failed #1 error: " +
                                activity.getErrorMessage(response));
                    }
                    loadingSuggestions = false;
                }

                @Override
                public void onFailure(Call<SearchRecentUserResult> call, Throwable t) {
                    Log.d(TAG, "getRecentSearchedUser failed #2");
                    loadingSuggestions = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getRecentSearchedUser failed #3");
            loadingSuggestions = false;
        }
    }

    /**
     * Created once and never replaced. The adapter got this instance at creation, so clear and add
     * here change what the adapter shows.
     */
    public List<SearchUser> getUserList(){
        if (users == null){
            users = new ArrayList<>();
        }

        return users;
    }

    /**
     * The setting is read on the first call and cached, so this fragment instance ignores later
     * changes to it.
     */
    public Boolean shouldUseV2Search() {
        if (useV2Search == null) {
            useV2Search = MainActivity.isSearchV2Enabled();
        }

        return useV2Search;
    }

    /**
     * The watcher refers to this fragment. It is removed, and the kept adapter let go of the list,
     * before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        searchInput.removeTextChangedListener(textWatcher);
        resultsList.setAdapter(null);
        super.onDestroyView();

    }
}
