/*
 * Shows one thumbnail and title per highlight tray of a profile. A tap sends the tray's id to
 * reels_media, picks that id's reel out of the reply and opens the story player on it. The
 * isStartingPlayerView flag on the activity is shared with StoriesSection, and while it is set no
 * second player is started.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.Tray;
import com.tordaren.forinstagram.PojoObjects.TrayItem;
import com.tordaren.forinstagram.PojoResult.ReelsMediaResult;
import com.tordaren.forinstagram.R;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A profile's highlights; a highlight loads its items, then opens the player on them. */
public class HighlightsSection extends TitledSection {
    private final MainActivity activity;
    private final List<Tray> trays;

    public HighlightsSection(MainActivity activity, String title, List<Tray> trays) {
        super(title);
        this.activity = activity;
        this.trays = trays;
    }

    @Override
    public int getContentItemsTotal() {
        return trays.size();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        Tray tray = trays.get(position);
        // Without a cover or its cropped image, no image is loaded for this row.
        if (tray.cover_media != null && tray.cover_media.cropped_image_version != null) {
            activity.picasso.load(tray.cover_media.cropped_image_version.url).into((ImageView) holder.itemView.findViewById(R.id.imgThumb));
        }
        ((TextView) holder.itemView.findViewById(R.id.txtThumbTitle)).setText(tray.title);
        holder.itemView.setOnClickListener(v -> openHighlight(tray));
    }

    private void openHighlight(Tray tray) {
        // Needs MainActivity.currentUser to be set, since its pk goes into the request body along
        // with apiSession. The single-element list asks for just this tray's reel.
        Call<ReelsMediaResult> call = activity.instagramApi.getReelsMedia(RequestHelper.buildReelsRequest(
                Collections.singletonList(tray.id), MainActivity.apiSession, MainActivity.currentUser.pk), "4", RequestParams.create());
        CallExecutor.execute(call, new Callback<ReelsMediaResult>() {
            @Override
            public void onResponse(Call<ReelsMediaResult> call, Response<ReelsMediaResult> response) {
                // The reply's reels are keyed by the asked id: a tray with id "highlight:123" is
                // read from reels.get("highlight:123"). A missing key gives null.
                TrayItem highlight = response.isSuccessful() && response.body() != null && response.body().reels != null
                        ? response.body().reels.get(tray.id) : null;
                // The flag is checked when the reply arrives rather than at tap time, because
                // another player may have started while this call was in flight. An empty
                // highlight opens nothing.
                if (highlight == null || highlight.items == null || highlight.items.isEmpty() || activity.isStartingPlayerView) {
                    return;
                }
                StoryPlayerFragment player = new StoryPlayerFragment();
                player.setStoryData(Collections.singletonList(highlight), 0, "highlight");
                // Set before show, so any other reply that lands meanwhile returns early.
                activity.isStartingPlayerView = true;
                player.show(activity.getSupportFragmentManager(), "story_player");
            }

            @Override
            public void onFailure(Call<ReelsMediaResult> call, Throwable t) {
            }
        });
    }
}
