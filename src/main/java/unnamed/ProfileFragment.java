/*
 * Shows one user's profile screen: a header with avatar, counts and name, and, for accounts not
 * marked private, sections for today's stories and highlights in a four-column grid. The host
 * calls setStories or setProfile before the view is built, because onCreateView reads the stored
 * user, lists and private flag. The favorite and autosave buttons belong to the activity, so this
 * fragment wires them while shown and unwires and hides them in onDestroyView. Favorite and
 * autosave changes update the activity's in-memory maps, save them for the current user and mirror
 * them to the database through RequestHelper. The avatar opens a full-screen viewer whose overlay
 * button downloads the picture.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pkmmte.view.CircularImageView;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.ReelItem;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.PojoObjects.Tray;
import com.tordaren.forinstagram.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {
    private static final String TAG = ProfileFragment.class.getName();

    View rootView;
    MainActivity activity;
    /**
     * Profile shown on screen. Its pk is the key for both the favorites and autosave maps, and its
     * username names downloaded files.
     */
    private SelfUser selfUser;
    /**
     * Value stored in the favorites map when this profile is favorited; setStories and setProfile
     * both supply it.
     */
    private SearchUser searchUser;
    private List<Tray> trays;
    /**
     * Current reel items. Their count sets hasActiveReel on a new favorite, and their pks are
     * marked as seen at that moment.
     */
    private List<ReelItem> reelItems;
    RecyclerView recyclerView;
    SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Stays false unless setProfile sets it. When true, the story and highlight sections and both
     * action buttons are left out, and a private-account notice is shown.
     */
    private boolean privateAccount = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        activity = (MainActivity) getActivity();

        // Without a user, the screen is handed to the activity's unavailable handler, and the
        // inflated but unfilled view is returned so the fragment still has a view.
        if (selfUser == null || selfUser.username == null) {
            MainActivity.onProfileUnavailable(activity);
            return rootView;
        }

        activity.titleText.setText(selfUser.username);
        activity.profileActions.setVisibility(View.VISIBLE);

        if (!privateAccount) {
            activity.btnFavorite.setVisibility(View.VISIBLE);
            activity.btnAutosave.setVisibility(View.VISIBLE);
        } else {
            activity.btnFavorite.setVisibility(View.GONE);
            activity.btnAutosave.setVisibility(View.GONE);
        }

        // Listeners are attached only for public profiles; onDestroyView removes them again.
        if (!privateAccount) {
            initFavoriteButton();
            initAutosaveButton();
        }

        recyclerView = rootView.findViewById(R.id.rvSectionedStories);

        sectionAdapter = new SectionedRecyclerViewAdapter();

        List<SelfUser> headerUsers =  new ArrayList<>();
        headerUsers.add(selfUser);

        // The header section comes first, so it occupies the top of the grid above stories and
        // highlights.
        sectionAdapter.addSection(new ProfileHeaderSection(activity, new ArrayList<>(), headerUsers));
        if (!privateAccount) {
            sectionAdapter.addSection(new StoriesSection(activity,"Today's Stories", reelItems, selfUser ));
            sectionAdapter.addSection(new HighlightsSection(activity,"Highlights", trays));
        }

        // Four columns. The span lookup below makes each section header fill a row, so items flow
        // four to a row beneath it.
        GridLayoutManager glm = new GridLayoutManager(activity, 4);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = sectionAdapter.getSectionItemViewType(position);

                // A header takes the whole row, all other items one column
                switch (viewType) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return 4;

                    default:
                        return 1;
                }
            }
        });

        recyclerView.setLayoutManager(glm);
        // With only the header section present, the list is resized to wrap its content. The
        // bottom-of-parent rule is cleared and the list is placed below the full-name text.
        if (privateAccount){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.BELOW, R.id.txtFullname);
            recyclerView.setLayoutParams(params);
        }

        recyclerView.setAdapter(sectionAdapter);

        CircularImageView imgAvatar = rootView.findViewById(R.id.imgAvatar);
        TextView txtPost = rootView.findViewById(R.id.txtPost);
        TextView txtFollower = rootView.findViewById(R.id.txtFollower);
        TextView txtFollowing = rootView.findViewById(R.id.txtFollowing);
        TextView txtFullName = rootView.findViewById(R.id.txtFullname);

        txtPost.setText(String.valueOf(selfUser.media_count));
        txtFollower.setText(String.valueOf(selfUser.follower_count));
        txtFollowing.setText(String.valueOf(selfUser.following_count));
        // Falls back to the username when no full name is present, so the field is never left
        // blank.
        if (selfUser.full_name != null){
            txtFullName.setText(selfUser.full_name);
        } else {
            txtFullName.setText(selfUser.username);
        }

        // The avatar is shown at 100×100, with the default avatar as both placeholder and error
        // image. If building the request throws, the default avatar is loaded on its own instead.
        try {
            activity.picasso.load(selfUser.profile_pic_url)
                    .placeholder(R.drawable.default_avatar)
                    .resize(100, 100)
                    .error(R.drawable.default_avatar)
                    .into(imgAvatar);
        } catch (Exception e) {
            activity.picasso.load(R.drawable.default_avatar).into(imgAvatar);
        }
        imgAvatar.setOnClickListener(v -> {
            showProfilePicViewer(v);
        });

        TextView txtPrivateAccount  = rootView.findViewById(R.id.txtPrivateAccount);
        if (!privateAccount) {
            txtPrivateAccount.setVisibility(View.GONE);
        }else {
            txtPrivateAccount.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Prefers the HD picture URL when that info is present, else the regular profile picture. It
     * opens a one-image viewer whose overlay carries a download button bound to that same URL.
     */
    private void showProfilePicViewer(View v) {
        String imageUrl;
        if (selfUser.hd_profile_pic_url_info != null) {
            imageUrl = selfUser.hd_profile_pic_url_info.url;
        } else {
            imageUrl = selfUser.profile_pic_url;
        }

        View overlayView = activity.getLayoutInflater().inflate(R.layout.item_button_download, null);
        TextView downloadButton = overlayView.findViewById(R.id.txtDownload);
        downloadButton.setOnClickListener(v1 -> downloadStory(downloadButton, imageUrl, v1));

        List<String> result = new ArrayList<>();
        result.add(imageUrl);
        new ImageViewer.Builder(activity, result)
                .setStartPosition(0)
                .setOverlayView(overlayView)
                .show();
    }

    /**
     * The checks run in order: download allowance, then storage permission, then empty URL. Only
     * after all three does it start a network fetch of the URL and write the body to a file.
     */
    private void downloadStory(TextView downloadButton, String url, View v) {
        if (!activity.canDownload()) {
            activity.onDownloadNotAllowed();
            return;
        }
        // Without permission, the stored handler re-clicks the same download button later, so the
        // whole check chain runs again from the top.
        if (!MainActivity.checkStoragePermission(activity)) {
            // Click the button again once the activity dispatches the pending message
            activity.pendingActionHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    downloadButton.performClick();
                }
            };
            return;
        }

        // Name is username, underscore, current epoch milliseconds and ".jpg", e.g. "alice_" plus
        // the millisecond count plus ".jpg". This keeps repeated downloads of one picture from
        // sharing a name.
        final String fileName = selfUser.username + "_" + System.currentTimeMillis() + ".jpg";

        if (url.equals("")) {
            return;
        }

        final Call<ResponseBody> downloadCall = activity.downloadApi.downloadFileWithDynamicUrlSync(url, RequestParams.create());

        CallExecutor.execute(downloadCall, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "downloadFileWithDynamicUrlSync success");

                    // The body is written on whatever thread delivers this callback. Only the
                    // toast is posted to the main looper, since toasts must be shown from the UI
                    // thread.
                    final boolean writtenToDisk = RequestHelper.writeResponseBodyToDisk(response.body(), fileName, activity.getApplicationContext());
                    new Handler(Looper.getMainLooper()).post(() -> showResultToast(writtenToDisk));
                } else {
                    Log.d(TAG, "downloadFileWithDynamicUrlSync failed #1");
                }
            }

            private void showResultToast(boolean writtenToDisk) {
                if (writtenToDisk) {
                    Toast.makeText(activity.getApplicationContext(), "Success! Downloaded in Blindstory Media folder", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Error occurred. Please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "downloadFileWithDynamicUrlSync failed #2");
            }
        });
    }

    public void initFavoriteButton(){
        updateFavoriteIcon();

        activity.btnFavorite.setOnClickListener(this::toggleFavorite);
    }

    /**
     * Flips favorite state for this profile, keyed by selfUser.pk. It then refreshes the star,
     * saves the map and may show the helper dialog and notice.
     */
    private void toggleFavorite(View v){
        if (activity.favorites.get(selfUser.pk) == null) {
            // A favorite with no current reel items is stored with hasActiveReel false; one or
            // more items gives true.
            if (reelItems.size() == 0){
                searchUser.hasActiveReel = false;
            } else {
                searchUser.hasActiveReel = true;
            }
            activity.favorites.put(selfUser.pk, searchUser);
            HashMap<String,String> map = MainActivity.getSeenReelItems();

            // Every reel item present now is recorded as seen, so only items posted after
            // favoriting count as unseen.
            for (ReelItem item : reelItems) {
                map.put(item.pk, item.pk);
            }
            MainActivity.saveSeenReelItems(map);
            RequestHelper.addFavorite(activity.database, MainActivity.currentUser.pk, searchUser);
        } else {
            activity.favorites.remove(selfUser.pk);

            // Removing a favorite also removes autosave for the same user, locally, in saved prefs
            // and in the database, so autosave never outlives the favorite.
            if (activity.autosaveUsers.get(selfUser.pk) != null) {
                activity.autosaveUsers.remove(selfUser.pk);
                updateAutosaveIcon();
                MainActivity.saveAutosaveUsers(MainActivity.currentUser.pk, activity.autosaveUsers);
                RequestHelper.removeAutosave(activity.database, MainActivity.currentUser.pk, selfUser.pk);
            }

            RequestHelper.removeFavorite(activity.database, MainActivity.currentUser.pk, selfUser.pk);
        }

        updateFavoriteIcon();

        // Saved on both paths, after the add or remove above, so stored favorites match the
        // in-memory map.
        MainActivity.saveFavorites(MainActivity.currentUser.pk, activity.favorites);

        // Any exception from showing the helper dialog is swallowed, so the toggle above still
        // stands.
        if (!activity.favoritesHelperShown) {
            // initial alert
            try {
                new FavoritesHelperDialog().show(activity.getSupportFragmentManager(),
                        "favorites_helper");
            } catch (Exception e) {

            }
        }

        // The notice is shown after each toggle for as long as hasSeenNotice reports false.
        if (!activity.hasSeenNotice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getNoticeMessage())
                    .setTitle("Important")
                    .setCancelable(true)
                    .setPositiveButton("Ok"
                            , (dialog, id) -> dismissFavoriteDialog(dialog, id));
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private static void dismissFavoriteDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }


    /**
     * Unfavorited shows the plain star, tinted on API 21 and above, where Drawable.setTint exists.
     * Favorited shows the yellow star untinted.
     */
    public void updateFavoriteIcon() {
        if (activity.favorites.get(selfUser.pk) == null) {
            activity.btnFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.btnFavorite.getCompoundDrawables()[0].setTint(ContextCompat.getColor(activity.getApplicationContext(), R.color.lightBlack));
            }
        } else {
            activity.btnFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_yellow, 0, 0, 0);
        }
    }

    public void initAutosaveButton(){
        updateAutosaveIcon();
        activity.btnAutosave.setOnClickListener(this::toggleAutosave);
    }

    /**
     * A click while the helper flag is false only shows the helper dialog and changes nothing.
     * Later clicks go on to the permission check and then the toggle.
     */
    private void toggleAutosave(View v){
        if (!activity.autosaveHelperShown) {
            new AutosaveHelperDialog().show(activity.getSupportFragmentManager(),
                    "autosave_helper");
            return;
        }

        // Without storage permission, the stored handler re-clicks the autosave button later, so
        // this method runs again once permission is settled.
        if (activity.autosaveHelperShown && !MainActivity.checkStoragePermission(activity)){
            // Click the button again once the activity dispatches the pending message
            activity.pendingActionHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    activity.btnAutosave.performClick();
                }
            };
            return;
        }

        // Turning autosave on first favorites the user if needed by clicking the favorite button,
        // which runs toggleFavorite. Autosave therefore always comes with a favorite.
        if (activity.autosaveUsers.get(selfUser.pk) == null){
            if (activity.favorites.get(selfUser.pk) == null) {
                activity.btnFavorite.performClick();
            }
            activity.autosaveUsers.put(selfUser.pk, selfUser.pk);
            // The reported count is the map size after this user was added, e.g. 3 when two users
            // were already on autosave.
            RequestHelper.reportAutosaveCount(activity, selfUser.pk, activity.autosaveUsers.size());
            RequestHelper.addAutosave(activity.database, MainActivity.currentUser.pk, selfUser.pk);
        } else {
            activity.autosaveUsers.remove(selfUser.pk);
            RequestHelper.removeAutosave(activity.database, MainActivity.currentUser.pk, selfUser.pk);
        }

        updateAutosaveIcon();
        MainActivity.saveAutosaveUsers(MainActivity.currentUser.pk, activity.autosaveUsers);

        if (!activity.hasSeenNotice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getNoticeMessage())
                    .setTitle("Important")
                    .setCancelable(true)
                    .setPositiveButton("Ok"
                            , (dialog, id) -> dismissAutosaveDialog(dialog, id));
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private static void dismissAutosaveDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Same pattern as the favorite icon: a tinted outline magnet when off, an untinted filled
     * magnet when on.
     */
    public void updateAutosaveIcon(){
        if (activity.autosaveUsers.get(selfUser.pk) == null) {
            activity.btnAutosave.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magnet, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.btnAutosave.getCompoundDrawables()[0].setTint(ContextCompat.getColor(activity.getApplicationContext(), R.color.lightBlack));

            }
        } else {
            activity.btnAutosave.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magnet_filled, 0, 0, 0);
        }
    }

    /**
     * Supplies the data for a public profile, including the reel items and trays the story and
     * highlight sections need. Call it before the view is created.
     */
    public void setStories(SelfUser item, SearchUser searchUser, List<ReelItem> reelItems, List<Tray> trays) {
        this.selfUser = item;
        this.trays = trays;
        this.reelItems = reelItems;
        this.searchUser = searchUser;
    }

    /**
     * Supplies a profile and its private flag. The reel and tray lists are left as they were.
     */
    public void setProfile(SelfUser item, SearchUser searchUser, boolean privateAccount) {
        this.selfUser = item;
        this.searchUser = searchUser;
        this.privateAccount = privateAccount;
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // The buttons live in the activity and their listeners point to this fragment. They are
        // cleared and hidden so a later screen neither shows them nor calls into a destroyed view.
        activity.btnFavorite.setOnClickListener(null);
        activity.btnAutosave.setOnClickListener(null);
        activity.profileActions.setVisibility(View.GONE);
        activity.btnFavorite.setVisibility(View.GONE);
        activity.btnAutosave.setVisibility(View.GONE);
    }
}
