/*
 * Builds the player's two-level paging: each outer page is a new ItemPager backed by a
 * StoryItemPagerAdapter over that tray's items. Inner pagers are kept in storyPagers by tray
 * position while their page exists. Every inner page change is reported to itemChangeListener with
 * the tray position, not the item index, so the listener has to read the item from storyPagers
 * itself. The pager for the tray that is current when it is made also reports once on its own, so
 * the first item shown is announced without any swipe.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.TrayItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The player's outer pager: one page a tray, each an inner pager over the tray's items. */
public class StoryPagerAdapter extends PagerAdapter {
    private final MainActivity activity;
    private final List<TrayItem> trays;
    /**
     * Item index to open the first tray on; null leaves that tray at item 0.
     */
    private final Integer startItemIndex;
    /** Each tray's inner pager, by tray position. */
    public Map<Integer, ViewPager> storyPagers = new HashMap<>();
    /** Told of the tray position whenever the shown item changes, the first one included. */
    public ViewPager.OnPageChangeListener itemChangeListener;

    public StoryPagerAdapter(MainActivity activity, List<TrayItem> trays) {
        this(activity, trays, null);
    }

    public StoryPagerAdapter(MainActivity activity, List<TrayItem> trays, Integer startItemIndex) {
        this.activity = activity;
        this.trays = trays;
        this.startItemIndex = startItemIndex;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ViewPager outer = (ViewPager) container;
        ViewPager pager = new ItemPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new StoryItemPagerAdapter(activity, trays.get(position).items));
        // The start item belongs to the tray the player opens on, the first one made.
        if (startItemIndex != null && storyPagers.isEmpty() && position == outer.getCurrentItem()) {
            // No scroll animation: the inner pager simply starts on that item.
            pager.setCurrentItem(startItemIndex, false);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int item) {
                // The listener field is read when the change happens, not when this pager is made,
                // so a listener set later still hears it; only the captured tray position is
                // passed on.
                if (itemChangeListener != null) {
                    itemChangeListener.onPageSelected(position);
                }
            }
        });
        storyPagers.put(position, pager);
        container.addView(pager);
        if (position == outer.getCurrentItem() && itemChangeListener != null) {
            // Posted so the report runs after the current main-thread work, with the pager already
            // added to the outer one; neighbour pages made off-screen make no such report.
            pager.post(() -> itemChangeListener.onPageSelected(position));
        }
        return pager;
    }

    /**
     * The inner pager takes no touches of its own: they fall through to the outer pager, whose
     * touch listener (the player's) turns taps into item moves and a drag down into a dismiss,
     * and whose own swipe moves between trays.
     */
    static class ItemPager extends ViewPager {
        ItemPager(android.content.Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
            // Returning false from both means the inner pager never starts a drag itself; moving
            // between items is left to code that calls setCurrentItem on it.
            return false;
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            return false;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Keeps storyPagers to trays whose page exists; a lookup for a tray whose page is gone
        // returns null.
        storyPagers.remove(position);
    }

    @Override
    public int getCount() {
        return trays.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
