/*
 * Plays stories in a full-screen dialog. An outer ViewPager has one page per TrayItem, and each
 * page has its own inner pager of story items, reached through adapter.storyPagers. setStoryData
 * or setStoryDataWithIndex must run before the view is created, because onCreateView builds the
 * adapter from trayItems and the start indexes. A touch listener turns short taps into previous or
 * next steps across both pager levels, and turns a downward drag into a slide-out dismiss. Each
 * page selection checks the free-user limits, marks the item viewed and, for videos, attaches a
 * new PlayerView and prepares the shared activity.player.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.TrayItem;
import com.tordaren.forinstagram.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryPlayerFragment extends DialogFragment {
    private static final String TAG = StoryPlayerFragment.class.getName();

    View rootView;
    MainActivity activity;
    ViewPager viewPager;
    /**
     * Holds this instance so the anonymous animator listener in animateDismiss can call dismiss().
     */
    private StoryPlayerFragment fragment;
    public StoryPagerAdapter adapter;
    private List<TrayItem> trayItems;
    /**
     * Null means no start position was given: the pager stays on page 0 and the adapter uses its
     * own default item.
     */
    private Integer startTrayIndex;
    private Integer startItemIndex;

    /**
     * Root height captured at ACTION_DOWN and restored when a drag is released without dismissing.
     */
    private int savedHeight;
    /**
     * Copy of the down position, used only for the dismiss distance test on release.
     */
    private float touchStartX = -1;
    private float touchStartY = -1;
    private float downX = -1, downY = -1;
    private float lastX = -1, lastY = -1;
    /**
     * Millisecond timestamps used to tell a tap, held under 3000 ms, from a long press.
     */
    private long downTime = 0, upTime = 0;

    /**
     * Becomes true once a move passes the drag threshold, and is cleared only in the snap-back
     * branch on release.
     */
    private boolean isDragging = false;
    private String entryPoint = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_story_player, container, false);
        activity = (MainActivity) getActivity();
        fragment = this;

        // Width used to decide which side a tap landed on: the left 30 percent goes back, the rest
        // goes forward.
        final int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;

        isDragging = false;
        viewPager = rootView.findViewById(R.id.viewPager);
        if (startItemIndex == null) {
            adapter = new StoryPagerAdapter(activity, trayItems);
        } else {
            adapter = new StoryPagerAdapter(activity, trayItems, startItemIndex);
        }

        viewPager.setAdapter(adapter);
        // Keeps one neighbouring tray page alive on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
        if (startTrayIndex != null) {
            viewPager.setCurrentItem(startTrayIndex);
        }

        viewPager.setOnTouchListener((view, event) -> {
            // Called because the listener consumes events itself, so click handling still runs for
            // accessibility services.
            viewPager.performClick();
            switch (event.getAction()) {

                //when the user first touches the screen
                case MotionEvent.ACTION_DOWN: {
                    savedHeight = rootView.getHeight();
                    ///record the first x and y
                    downX = event.getRawX();
                    downY = event.getRawY();
                    touchStartX = downX;
                    touchStartY = downY;
                    downTime = System.currentTimeMillis();
                    // Returning true on DOWN is needed to receive the MOVE and UP events that
                    // follow.
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    lastX = event.getX();
                    lastY = event.getY();

                    ///detect a downward vertical drag
                    if (lastY > downY
                    && lastY - downY > 100.0f
                    && (Math.abs(downX-lastX) < 100.0f)) {
                        isDragging = true;
                    }

                    if (isDragging) {
                        // While dragging, the root moves down by the delta and shrinks by the same
                        // amount. Returning true keeps the pager from scrolling, and returning
                        // false lets it handle horizontal swipes.
                        rootView.setY(rootView.getY() + (lastY - downY));
                        rootView.getLayoutParams().height = rootView.getHeight() - (int)(lastY - downY);
                        rootView.requestLayout();
                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    upTime = System.currentTimeMillis();
                    // A tap moves at most 8 px on each axis and lasts under 3000 ms.
                    if (Math.abs(lastX - downX) <= 8.0f && Math.abs(lastY - downY) <= 8.0f && (upTime - downTime) < 3000) {
                        // With a width of 1080, a press at x=300 gives 0.28 and goes back, while
                        // x=400 gives 0.37 and goes forward.
                        if ((downX / displayWidth) < 0.3) {
                            //left side was pressed
                            try {
                                // Goes back one item in the current tray's inner pager. At its
                                // first item it moves to the previous tray instead, and at the
                                // first tray nothing happens.
                                if (adapter.storyPagers.get(viewPager.getCurrentItem()).getCurrentItem() != 0) {
                                    adapter.storyPagers.get(viewPager.getCurrentItem()).setCurrentItem(
                                        adapter.storyPagers.get(viewPager.getCurrentItem()).getCurrentItem() - 1
                                    );
                                } else {
                                    if (viewPager.getCurrentItem() != 0) {
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                                    }
                                }
                            } catch (Exception e) {
                                try {
                                    // Any exception while navigating, such as a missing
                                    // storyPagers entry, shows this prompt; if showing the dialog
                                    // fails, that failure is ignored.
                                    new AlertDialog.Builder(activity)
                                        .setMessage("Story list refreshed. Please swipe down and re-open the story player.")
                                        .setCancelable(true)
                                        .setPositiveButton("Ok", (dialog, which) -> {
                                            dialog.cancel();
                                        })
                                    .create().show();
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            //right side was pressed
                            try {
                                // When the current tray or its items list is null, a debug event
                                // with these details is logged; the forward navigation below runs
                                // either way.
                                if (trayItems.get(viewPager.getCurrentItem()) == null || trayItems.get(viewPager.getCurrentItem()).items == null) {
                                    //report the missing tray data
                                    Map<String, String> params = new HashMap<>();
                                    boolean isTrayListNull = true;
                                    boolean isTrayListItemsNull = false;
                                    try {
                                        if (trayItems.get(viewPager.getCurrentItem()) == null) {
                                            isTrayListNull = true;
                                        } else {
                                            if (trayItems.get(viewPager.getCurrentItem()).items == null) {
                                                isTrayListItemsNull = true;
                                            } else {
                                                isTrayListItemsNull = false;
                                            }
                                            // The media count is reported as -1 when media_count
                                            // is null.
                                            params.put("itemMediaCount", String.valueOf(trayItems.get(viewPager.getCurrentItem()).media_count != null ? trayItems.get(viewPager.getCurrentItem()).media_count : -1));
                                            isTrayListNull = false;
                                        }
                                    } catch (Exception err) {
                                        isTrayListNull = false;
                                    }
                                    params.put("isTrayListItemsNull", String.valueOf(isTrayListItemsNull));
                                    params.put("isTrayListNull", String.valueOf(isTrayListNull));
                                    params.put("playerCalledFrom", entryPoint);
                                    params.put("username", MainActivity.selfUser.username);
                                    params.put("userId", MainActivity.selfUser.pk);
                                    params.put("subscriptionStatusWhen", String.valueOf(activity.isSubscribed()));
                                    RequestHelper.logEventWithParams(activity, "debug_android_storyplayer_0", params);
                                }
                            } catch (Exception e) {
                                try {
                                    new AlertDialog.Builder(activity)
                                        .setMessage("Story list refreshed. Please swipe down and re-open the story player.")
                                        .setCancelable(true)
                                        .setPositiveButton("Ok", (dialog, which) -> {
                                            dialog.cancel();
                                        })
                                        .create().show();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                // Advances one item, comparing against items.size() - 1. At the
                                // last item it moves to the next tray, and at the last tray
                                // nothing happens.
                                if (adapter.storyPagers.get(viewPager.getCurrentItem()).getCurrentItem()
                                    != trayItems.get(viewPager.getCurrentItem()).items.size() - 1) {
                                    adapter.storyPagers.get(viewPager.getCurrentItem()).setCurrentItem(
                                        adapter.storyPagers.get(viewPager.getCurrentItem()).getCurrentItem() + 1
                                    );
                                } else {
                                    if (viewPager.getCurrentItem() != adapter.getCount() - 1) {
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                    }
                                }
                            } catch (Exception e) {
                                try {
                                    new AlertDialog.Builder(activity)
                                        .setMessage("Story list refreshed. Please swipe down and re-open the story player.")
                                        .setCancelable(true)
                                        .setPositiveButton("Ok", (dialog, which) -> {
                                            dialog.cancel();
                                        })
                                        .create().show();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        ///this is considered click, intercept the event as true to avoid running the onclick touch behind
                        return true;
                    } else {
                        // If the gesture was not a tap, it was quick, a drag was under way and it
                        // ended more than 160 px below the start, the dialog slides out. For
                        // example, a start at 300 and an end at 500 gives 200 > 160.
                        if ( (upTime - downTime) < 3000) {
                            if (!isDragging) return false;
                            if ((lastY > touchStartY) && (lastY - touchStartY) > 160) {
                                animateDismiss((int) lastY);
                                return true;
                            }
                        }

                        // Any other drag snaps back to y 0 and the saved height. Gestures that
                        // were never drags return false so the pager handles them.
                        if (!isDragging) return false;

                        rootView.setY(0);
                        rootView.getLayoutParams().height = savedHeight;
                        rootView.requestLayout();
                        isDragging = false;
                        return true;
                    }
            }
            // Other actions fall through here and are not consumed.
            return false;
        });

        // The listener is stored on the adapter and is also registered on the outer pager further
        // down.
        adapter.itemChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pagerIndex) {
                Log.d(TAG, "onPageSelected position: " + pagerIndex);
                // The limit checks apply to unsubscribed users only. A view is blocked in
                // daily-limit mode when no daily or bonus views are left. Otherwise it is blocked
                // when viewing is not allowed since freeViewStartTime or no free views are left,
                // unless an unlock is active.
                if ( ! activity.isSubscribed() ) {
                    /// free user limit check
                    if ( (activity.isDailyLimitMode() && !RequestHelper.hasDailyViewsLeft(activity) && !RequestHelper.hasBonusViewsLeft(activity))
                        || (!activity.isDailyLimitMode()
                            && (!RequestHelper.isViewAllowedSince(activity, activity.freeViewStartTime)
                                || (!RequestHelper.hasFreeViewsLeft(activity)))
                            && !RequestHelper.isUnlockActive(activity.unlockTime))) {
                        try {
                            // taken_at is parsed as seconds and multiplied by 1000 to get
                            // milliseconds, so "1700000000" becomes 1700000000000. Lookup or parse
                            // failures are swallowed, and the paywall still opens.
                            Long currentItemId = Long.parseLong(trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).taken_at) * 1000L;
                            RequestHelper.savePendingStoryView(activity, trayItems.get(pagerIndex).user.pk, currentItemId);
                        } catch (Exception e) {

                        }

                        // The return skips marking the item viewed and skips playback for the
                        // blocked page.
                        dismiss();
                        activity.showPremiumScreen();
                        return ;
                    }
                }

                try {
                    // The same millisecond id is used to mark the current item viewed; failures
                    // are ignored.
                    Long currentItemId = Long.parseLong(trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).taken_at) * 1000L;
                    activity.markStoryViewed(trayItems.get(pagerIndex).user.pk, currentItemId);
                } catch (Exception e) {

                }

                ///stop the video playback
                activity.player.stop(true);
                try {
                    // Only media_type 2 goes on to video setup. Other types, or a failed lookup,
                    // return with playback already stopped.
                    if ((trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).media_type != 2)) {
                        return ;
                    }
                } catch (Exception e) {
                    return ;
                }

                try {
                    // The log call reads the inner pager, so a missing pager is caught here and
                    // ends setup.
                    Log.d(TAG, "playing video pagerIndex:" + pagerIndex + " storyIndex:" + adapter.storyPagers.get(pagerIndex).getCurrentItem());
                } catch (Exception e) {
                    e.printStackTrace();
                    return ;
                }

                /// target view in view pager story index to set the exo player view
                try {
                    // The item view is looked up by the inner pager's current index and is treated
                    // as a FrameLayout. An earlier PlayerView is detached from the player and
                    // hidden before removal, so the shared player does not render to a stale
                    // surface.
                    View storyView = ((StoryItemPagerAdapter) adapter.storyPagers.get(pagerIndex).getAdapter()).itemViews.get(adapter.storyPagers.get(pagerIndex).getCurrentItem());
                    FrameLayout frameLayout = (FrameLayout) storyView;
                    if (frameLayout.getChildCount() > 0) {
                        PlayerView oldExoView = (PlayerView)frameLayout.getChildAt(0);
                        oldExoView.setPlayer(null);
                        oldExoView.getVideoSurfaceView().setVisibility(View.GONE);
                        oldExoView.setBackground(null);
                        oldExoView.setVisibility(View.GONE);
                        frameLayout.removeAllViews();
                    }

                    // A new PlayerView is created on every selection and becomes the frame's only
                    // child.
                    PlayerView playerView = new PlayerView(activity);
                    /// no controller to avoid play/pause
                    playerView.setUseController(false);
                    frameLayout.addView(playerView);
                    playerView.setPlayer(activity.player);
                } catch (Exception e) {
                    return;
                }

                try {
                    /// play the DASH manifest when available, otherwise the first video version
                    DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(activity.getApplicationContext(),
                        Util.getUserAgent(activity.getApplicationContext(), "TordaRen"));
                    BaseMediaSource videoSource;
                    // DASH is used only when is_dash_eligible is exactly 1 and a manifest exists.
                    // The null check runs before the unboxing comparison, which would otherwise
                    // throw NullPointerException.
                    if (trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).is_dash_eligible != null
                        && trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).is_dash_eligible == 1
                        && trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).video_dash_manifest != null) {
                        // The manifest is served from the in-memory string instead of being
                        // fetched, so the parsed URI only names it. Segments are still loaded
                        // through the default factory.
                        DataSource.Factory manifestDataSourceFactory = () -> createDataSource(pagerIndex);
                        DashMediaSource.Factory
                            dashMediaSourceFactory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(defaultDataSourceFactory), manifestDataSourceFactory);
                        videoSource = dashMediaSourceFactory.createMediaSource(Uri
                            .parse(trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).video_dash_manifest));
                    } else {
                        /// not dash, just play regular mp4
                        videoSource = new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(
                            Uri.parse(trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).video_versions.get(0).url));
                    }
                    // Any failure while building or preparing the source is only printed, leaving
                    // the player stopped.
                    activity.player.prepare(videoSource);
                    activity.player.setPlayWhenReady(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(adapter.itemChangeListener);

        Log.d(TAG, "StoryPlayer isStartingPlayerView false");
        // This flag is cleared once the view is fully built.
        activity.isStartingPlayerView = false;
        return rootView;
    }

    /// for playing dash mpd via custom ByteArrayDataSource
    private DataSource createDataSource(int pagerIndex) {
        // Reads the manifest of the inner pager's current item each time the factory is called,
        // using the platform default charset for the bytes.
        return new ByteArrayDataSource(trayItems.get(pagerIndex).items.get(adapter.storyPagers.get(pagerIndex).getCurrentItem()).video_dash_manifest.getBytes());
    }

    /**
     * Animates the root's y from yPosition to the display height plus the root height over 300 ms,
     * which moves it fully off the bottom. For example, 2000 + 1500 ends at 3500; dismissal
     * happens when the animation ends.
     */
    public void animateDismiss(int yPosition) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(rootView, "y", yPosition, height + rootView.getHeight());
        slideOut.setDuration(300);
        slideOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    // Any exception from dismiss() is ignored, so a failed dismissal leaves the
                    // dialog in place.
                    fragment.dismiss();
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled animation only logs, and the fragment stays shown.
                Log.d(TAG, "onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        slideOut.start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A full-screen styled dialog hosts the pager instead of the default dialog frame.
        return new AppCompatDialog(getActivity(), R.style.FullscreenDialogStyle);
    }

    /**
     * Leaves startItemIndex untouched, so a new instance builds the adapter without an item index.
     */
    public void setStoryData(List<TrayItem> trayItems, Integer startTrayIndex, String entryPoint) {
        this.trayItems = trayItems;
        this.startTrayIndex = startTrayIndex;
        this.entryPoint = entryPoint;
    }


    public void setStoryDataWithIndex(List<TrayItem> trayItems, Integer startTrayIndex, Integer startItemIndex, String entryPoint) {
        this.trayItems = trayItems;
        this.startTrayIndex = startTrayIndex;
        this.startItemIndex = startItemIndex;
        this.entryPoint = entryPoint;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Stops the shared player with reset whenever the view is torn down, so playback never
        // outlives the dialog.
        activity.player.stop(true);
    }
}
