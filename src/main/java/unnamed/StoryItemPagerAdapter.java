/*
 * Pages through one tray's story items, inflating a page for each item and loading its first image
 * candidate through the activity's Picasso instance. Video items (media_type 2) also record their
 * video frame in itemViews under their index. Destroying a page drops that entry, so the map holds
 * frames only for pages the pager currently keeps.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.ReelItem;
import com.tordaren.forinstagram.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The player's inner pager over one tray's items. */
public class StoryItemPagerAdapter extends PagerAdapter {
    private final MainActivity activity;
    private final List<ReelItem> items;
    /** Each video item's frame, by item index, where the player puts its PlayerView. */
    public Map<Integer, View> itemViews = new HashMap<>();

    public StoryItemPagerAdapter(MainActivity activity, List<ReelItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.item_story_page, container, false);
        ReelItem item = items.get(position);
        ImageView image = page.findViewById(R.id.imgStory);
        // Only candidate 0 is loaded; with no candidates the image view is left empty.
        if (item.image_versions2 != null && !item.image_versions2.candidates.isEmpty()) {
            activity.picasso.load(item.image_versions2.candidates.get(0).url).into(image);
        }
        FrameLayout videoFrame = page.findViewById(R.id.layVideo);
        // media_type is unboxed only after the null check, so an item without one counts as not
        // video.
        if (item.media_type != null && item.media_type == 2) {
            itemViews.put(position, videoFrame);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Keeps itemViews in step with live pages; the entry comes back when the pager
        // instantiates that index again.
        itemViews.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
