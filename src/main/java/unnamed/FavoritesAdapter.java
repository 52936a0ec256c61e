/*
 * Shows users as rows with avatar, username and full name; tapping a row opens that user's profile
 * through a chain of calls. User info comes first. A private user whom the current account does
 * not follow stops there, and anyone else goes on to their story and then their highlights, each
 * call started from the previous one's callback. Failed story or highlights calls fall back to
 * empty lists, so the profile still opens. A failed info call shows the unavailable message
 * instead. loadingBar is set from outside and stays visible from the tap until one of these ends
 * is reached.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pkmmte.view.CircularImageView;
import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.ReelItem;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.PojoObjects.Tray;
import com.tordaren.forinstagram.PojoResult.HighlightsResult;
import com.tordaren.forinstagram.PojoResult.UserResult;
import com.tordaren.forinstagram.PojoResult.UserStoryResult;
import com.tordaren.forinstagram.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** User rows for Search and Favorites; a row opens the user's profile. */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {
    private final MainActivity activity;
    /**
     * Stored as given, not copied, so the caller's later changes appear after a notify call.
     */
    private final List<SearchUser> users;
    /**
     * Assigned by the owner after construction; setLoading skips it while it is null.
     */
    public ProgressBar loadingBar;

    public FavoritesAdapter(MainActivity activity, List<SearchUser> users) {
        this.activity = activity;
        this.users = users;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SearchUser user = users.get(position);
        holder.username.setText(user.username);
        holder.fullName.setText(user.full_name);
        // The default avatar shows while loading and also when the URL is null or fails.
        activity.picasso.load(user.profile_pic_url).placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar).into(holder.avatar);
        // The listener captures this position's user, so re-binding a recycled holder replaces it
        // with the new row's user.
        holder.itemView.setOnClickListener(v -> openProfile(user));
    }

    /** Loads the user's info, then (unless private to us) their story and highlights. */
    private void openProfile(SearchUser searchUser) {
        setLoading(true);
        CallExecutor.execute(activity.instagramApi.getUserInfo(searchUser.pk, RequestParams.create()), new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                // A non-success reply, an empty body and a missing user all go through onFailure,
                // so the loading bar is hidden in one place.
                if (!response.isSuccessful() || response.body() == null || response.body().user == null) {
                    onFailure(call, new Exception(activity.getErrorMessage(response)));
                    return;
                }
                SelfUser user = response.body().user;
                // A missing friendship_status or following flag counts as not following.
                boolean following = user.friendship_status != null && Boolean.TRUE.equals(user.friendship_status.following);
                // For example, is_private true with following null opens the profile at once from
                // the info alone, while is_private null or false goes on to loadStory.
                if (Boolean.TRUE.equals(user.is_private) && !following) {
                    ProfileFragment profile = new ProfileFragment();
                    profile.setProfile(user, searchUser, true);
                    showProfile(profile);
                } else {
                    loadStory(user, searchUser);
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
                setLoading(false);
                MainActivity.onProfileUnavailable(activity);
            }
        });
    }

    /**
     * The second step of the chain. A missing reel, a null item list or a failed call all pass an
     * empty list on, so highlights still load.
     */
    private void loadStory(SelfUser user, SearchUser searchUser) {
        CallExecutor.execute(activity.instagramApi.getUserStory(user.pk, RequestParams.create()), new Callback<UserStoryResult>() {
            @Override
            public void onResponse(Call<UserStoryResult> call, Response<UserStoryResult> response) {
                List<ReelItem> items = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null && response.body().reel != null && response.body().reel.items != null) {
                    items = response.body().reel.items;
                }
                loadHighlights(user, searchUser, items);
            }

            @Override
            public void onFailure(Call<UserStoryResult> call, Throwable t) {
                loadHighlights(user, searchUser, new ArrayList<>());
            }
        });
    }

    /**
     * The last network step. Any failure here still opens the profile, with no highlights.
     */
    private void loadHighlights(SelfUser user, SearchUser searchUser, List<ReelItem> items) {
        CallExecutor.execute(activity.instagramApi.getHighlights(user.pk, RequestParams.create()), new Callback<HighlightsResult>() {
            @Override
            public void onResponse(Call<HighlightsResult> call, Response<HighlightsResult> response) {
                boolean found = response.isSuccessful() && response.body() != null && response.body().tray != null;
                // found guards every null along the path, so a null tray never reaches
                // ProfileFragment.
                showStories(user, searchUser, items, found ? response.body().tray : new ArrayList<>());
            }

            @Override
            public void onFailure(Call<HighlightsResult> call, Throwable t) {
                showStories(user, searchUser, items, new ArrayList<>());
            }
        });
    }

    private void showStories(SelfUser user, SearchUser searchUser, List<ReelItem> items, List<Tray> trays) {
        ProfileFragment profile = new ProfileFragment();
        profile.setStories(user, searchUser, items, trays);
        showProfile(profile);
    }

    /**
     * Besides onFailure, the only place that hides the loading bar; every successful path ends
     * here.
     */
    private void showProfile(ProfileFragment profile) {
        setLoading(false);
        activity.showFragment(profile);
    }

    private void setLoading(boolean loading) {
        if (loadingBar != null) {
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // pk must be non-null. Two pks whose strings hash alike get the same id.
        return users.get(position).pk.hashCode();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CircularImageView avatar;
        final TextView username;
        final TextView fullName;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.imgUserAvatar);
            username = view.findViewById(R.id.txtUsername);
            fullName = view.findViewById(R.id.txtFullname);
        }
    }
}
