/*
 * Shows one thumbnail per story item of a profile and labels videos. A tap wraps the whole list in
 * a TrayItem with this user and opens the story player at the tapped item, unless a player is
 * already starting.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.ReelItem;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.PojoObjects.TrayItem;
import com.tordaren.forinstagram.R;

import java.util.Collections;
import java.util.List;

/** Today's stories of a profile; a story opens the player at that item. */
public class StoriesSection extends TitledSection {
    private final MainActivity activity;
    private final List<ReelItem> items;
    private final SelfUser user;

    public StoriesSection(MainActivity activity, String title, List<ReelItem> items, SelfUser user) {
        super(title);
        this.activity = activity;
        this.items = items;
        this.user = user;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReelItem item = items.get(position);
        // Each item must have image_versions2 with at least one candidate, or this line throws.
        // The first candidate serves as the thumbnail.
        activity.picasso.load(item.image_versions2.candidates.get(0).url).into((ImageView) holder.itemView.findViewById(R.id.imgThumb));
        ((TextView) holder.itemView.findViewById(R.id.txtThumbTitle)).setText(item.media_type != null && item.media_type == 2 ? "Video" : "");
        holder.itemView.setOnClickListener(v -> openPlayer(position));
    }

    private void openPlayer(int position) {
        // The flag is shared with HighlightsSection. While it is set, taps are ignored.
        if (activity.isStartingPlayerView) {
            return;
        }
        // A hand-built tray with only user and items set. items is the section's own list, not a
        // copy.
        TrayItem tray = new TrayItem();
        tray.user = user;
        tray.items = items;
        StoryPlayerFragment player = new StoryPlayerFragment();
        // One tray, so the tray index is 0, and the player starts at the tapped item's position.
        player.setStoryDataWithIndex(Collections.singletonList(tray), 0, position, "profile");
        activity.isStartingPlayerView = true;
        player.show(activity.getSupportFragmentManager(), "story_player");
    }
}
