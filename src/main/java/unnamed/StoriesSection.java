package unnamed;

import android.view.View;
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

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/** Today's stories of a profile; a story opens the player at that item. */
public class StoriesSection extends Section {
    private final MainActivity activity;
    private final String title;
    private final List<ReelItem> items;
    private final SelfUser user;

    public StoriesSection(MainActivity activity, String title, List<ReelItem> items, SelfUser user) {
        super(SectionParameters.builder().itemResourceId(R.layout.item_section_item)
                .headerResourceId(R.layout.item_section_header).build());
        this.activity = activity;
        this.title = title;
        this.items = items;
        this.user = user;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReelItem item = items.get(position);
        activity.picasso.load(item.image_versions2.candidates.get(0).url).into((ImageView) holder.itemView.findViewById(R.id.imgThumb));
        ((TextView) holder.itemView.findViewById(R.id.txtThumbTitle)).setText(item.media_type != null && item.media_type == 2 ? "Video" : "");
        holder.itemView.setOnClickListener(v -> openPlayer(position));
    }

    private void openPlayer(int position) {
        if (activity.isStartingPlayerView) {
            return;
        }
        TrayItem tray = new TrayItem();
        tray.user = user;
        tray.items = items;
        StoryPlayerFragment player = new StoryPlayerFragment();
        player.setStoryDataWithIndex(Collections.singletonList(tray), 0, position, "profile");
        activity.isStartingPlayerView = true;
        player.show(activity.getSupportFragmentManager(), "story_player");
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView.findViewById(R.id.txtSectionTitle)).setText(title);
    }
}
