/*
 * Backs a RecyclerView of story trays: it keeps the full tray list plus a filtered copy, and every
 * count, bind and id reads the filtered copy. filter rebuilds that copy and redraws everything. A
 * tapped cell opens a StoryPlayerFragment on a snapshot of the filtered list at the tapped
 * position. That open goes through ExploreHelperDialog until the activity's exploreHelperShown
 * flag is set, and the activity's isStartingPlayerView flag stops a second open while one is
 * starting.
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
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.TrayItem;
import com.tordaren.forinstagram.R;

import java.util.ArrayList;
import java.util.List;

/** The Explore grid: one tray a cell, filtered by username. */
public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {
    private final MainActivity activity;
    private final List<TrayItem> trays;
    /**
     * The trays on screen, in the same order as trays; every position handed out by the
     * RecyclerView indexes this list, not trays.
     */
    private final List<TrayItem> shown = new ArrayList<>();
    public ProgressBar loadingBar;

    public StoryAdapter(MainActivity activity, List<TrayItem> trays) {
        this.activity = activity;
        this.trays = trays;
        // Starts unfiltered, so every tray shows until filter is first called; trays is held by
        // reference, so later filter calls see changes made to the caller's list.
        shown.addAll(trays);
    }

    /** Keeps the trays whose username contains the query. */
    public void filter(String query) {
        // Matching is a case-sensitive substring test: query "ca" keeps "carol" but not "Carol".
        // An empty query keeps every tray that has a username, and a tray with no user or no
        // username is dropped by any query.
        shown.clear();
        for (TrayItem tray : trays) {
            if (tray.user != null && tray.user.username != null && tray.user.username.contains(query)) {
                shown.add(tray);
            }
        }
        // Whole-list refresh, since any number of rows may have appeared or gone.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrayItem tray = shown.get(position);
        holder.username.setText(tray.user.username);
        activity.picasso.load(tray.user.profile_pic_url).placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar).into(holder.avatar);
        // The position is read when the click happens rather than captured at bind, so a cell
        // moved by a later filter opens the tray it shows now.
        holder.itemView.setOnClickListener(v -> openPlayer(holder.getAdapterPosition()));
    }

    /** Opens the player on this tray, the first time through the helper dialog. */
    private void openPlayer(int position) {
        // Ignores taps while a player is already being started, and taps on a cell that has left
        // the adapter (NO_POSITION).
        if (activity.isStartingPlayerView || position == RecyclerView.NO_POSITION) {
            return;
        }
        StoryPlayerFragment player = new StoryPlayerFragment();
        // A copy is passed so a later filter cannot change the list the player pages through.
        player.setStoryData(new ArrayList<>(shown), position, "explore");
        // The first open goes through the helper dialog, which is handed the prepared player;
        // isStartingPlayerView is set here only on the direct path.
        if (!activity.exploreHelperShown) {
            new ExploreHelperDialog(player).show(activity.getSupportFragmentManager(), "explore_helper");
        } else {
            activity.isStartingPlayerView = true;
            player.show(activity.getSupportFragmentManager(), "story_player");
        }
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public long getItemId(int position) {
        // Derived from the user's pk, so a tray keeps the same id wherever filtering moves it.
        return shown.get(position).user.pk.hashCode();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CircularImageView avatar;
        final TextView username;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.imgStoryAvatar);
            username = view.findViewById(R.id.txtStoryUsername);
        }
    }
}
