/*
 * Builds the settings screen: it inflates the layout, shows the signed-in user's avatar and
 * username from MainActivity.selfUser, and binds each row to a private click handler. Two rows
 * depend on conditions: an extra row driven by remote config and the rate row, and both are left
 * out in restricted mode. The handlers pass navigation, premium checks, logout and account
 * switching to MainActivity. The switch-user sheet lists the stored accounts and restarts the
 * activity when a different account is picked.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pkmmte.view.CircularImageView;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.R;

import java.util.Iterator;
import java.util.Map;

public class SettingsFragment extends Fragment {
    private static final String TAG = SettingsFragment.class.getName();
    View rootView;
    /**
     * Set in onCreateView, and every click handler reads it, so the handlers only work after the
     * view has been created.
     */
    MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();
        activity.titleText.setText("Settings");

        rootView.findViewById(R.id.txtMembership).setOnClickListener(view -> {
            onMembershipClick(view);
        });

        // Both the row's title and its click target come from remote config, so this row exists
        // only when the flag is true and restricted mode is off.
        if ( (!MainActivity.isRestrictedMode()) && (activity.remoteConfig.getBoolean("setting_item_enabled")) ) {
            View settItem = activity.getLayoutInflater().inflate(R.layout.item_settings,null);
            TextView tv = settItem.findViewById(R.id.txtItemTitle);
            tv.setText(activity.remoteConfig.getString("setting_item_title"));
            tv.setOnClickListener(view -> {
                onSettingItemClick(view);
            });
            LinearLayout firstLinearLayout = rootView.findViewById(R.id.laySettings);
            // Index 1 places the new row right after the first child of laySettings and shifts the
            // later rows down by one.
            firstLinearLayout.addView(settItem, 1);
        }

        rootView.findViewById(R.id.txtLogout).setOnClickListener(view -> {
            onLogoutClick(view);
        });

        TextView txtRate = rootView.findViewById(R.id.txtRate);

        // Otherwise the row is set to GONE, so it takes no space, and it gets no listener.
        if ( (!MainActivity.isRestrictedMode()) && (activity.shouldShowRate()) ) {
            txtRate.setVisibility(View.VISIBLE);
            txtRate.setOnClickListener(view -> {
                onRateClick(view);
            });
        } else {
            txtRate.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.txtPolicy).setOnClickListener(view -> {
            onPolicyClick(view);
        });

        rootView.findViewById(R.id.txtTerms).setOnClickListener(view -> {
            onTermsClick(view);
        });

        rootView.findViewById(R.id.txtReport).setOnClickListener(view -> {
            onReportClick(view);
        });

        rootView.findViewById(R.id.txtAdvancedSettings).setOnClickListener(view -> {
            onAdvancedSettingsClick(view);
        });

        // Prefers the HD picture URL when hd_profile_pic_url_info is present and falls back to
        // profile_pic_url; selfUser must already be set.
        String selfUserProfile = MainActivity.selfUser.hd_profile_pic_url_info != null
            ? MainActivity.selfUser.hd_profile_pic_url_info.url
            : MainActivity.selfUser.profile_pic_url;
        CircularImageView avatar = rootView.findViewById(R.id.imgAvatar);
        // If building the Picasso request throws, the default avatar is loaded directly. Failures
        // while loading are covered by error() instead.
        try {
            activity.picasso.load(selfUserProfile)
                .placeholder(R.drawable.default_avatar)
                .resize(140, 140)
                .error(R.drawable.default_avatar)
                .into(avatar);
        } catch (Exception e) {
            activity.picasso.load(R.drawable.default_avatar)
                .into(avatar);
        }

        TextView username = rootView.findViewById(R.id.txtUsername);
        username.setText(MainActivity.selfUser.username);

        rootView.findViewById(R.id.laySwitchUser).setOnClickListener(view -> {
            onSwitchUserClick(view);
        });

        return rootView;
    }

    private void onMembershipClick(View view) {
        // Premium counts only when the user is both subscribed and premium is active; if either is
        // false, the paywall opens.
        if (activity.isSubscribed() && activity.isPremiumActive()) {
            Toast.makeText(activity.getApplicationContext(), "You already have premium, please enjoy :)", Toast.LENGTH_SHORT).show();
        } else {
            activity.showPremiumScreen();
        }
    }

    private void onSettingItemClick(View view) {
        RequestHelper.logEvent(activity, "settings_click_item");
        try {
            // The intent URI from config is tried first. If startActivity throws, for example
            // because nothing handles it, the config's web URL is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.remoteConfig.getString("setting_item_redirect_intent"))));
        } catch (Exception e) {
            /// use fallback URL
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.remoteConfig.getString("setting_item_redirect_url"))));
        }
    }

    private void onLogoutClick(View view) {
        MainActivity.logout(activity);
    }

    private void onRateClick(View view) {
        // The rating dialog is created lazily by the activity the first time it is needed.
        if (activity.ratingDialog == null) {
            activity.initRatingDialog();
        }
        /// reset the stored rating dialog state
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences ("RatingDialog", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cleared state is stored before show() runs below.
        preferences.edit().clear().commit();
        // show() is called once per prompt count the activity reports, so a count of 0 shows
        // nothing.
        int count = activity.getRatingPromptCount();
        for (int i = 0; i < count; i++) {
            activity.ratingDialog.show();
        }
    }

    private void onPolicyClick(View view) {
        try {
            // With no app able to handle ACTION_VIEW, startActivity throws, and a toast is shown
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/privacy-policy.php")));
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "Cannot find browser to open URL", Toast.LENGTH_SHORT).show();
        }
    }

    private void onTermsClick(View view) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/terms-of-use.php")));
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "Cannot find browser to open URL", Toast.LENGTH_SHORT).show();
        }
    }

    private void onReportClick(View view) {
        // Each tap creates a new fragment instance, so no state carries over from an earlier
        // visit.
        activity.showFragment(new SupportFragment());
    }

    private void onAdvancedSettingsClick(View view) {
        activity.showFragment(new AdvancedSettingsFragment());
    }

    private void onSwitchUserClick(View view) {
        // Uses the same premium test as the membership row; non-premium users get the paywall
        // instead of the sheet.
        if (activity.isSubscribed() && activity.isPremiumActive()) {
            BottomSheetDialog dialog = new BottomSheetDialog(activity);
            dialog.setContentView(R.layout.dialog_switch_user);

            LinearLayout layAccounts = dialog.findViewById(R.id.layAccounts);
            Map<String, SelfUser> loggedAccounts = activity.getLoggedAccounts();
            // Only the map values are used, and rows appear in the map's iteration order.
            Iterator<Map.Entry<String, SelfUser>> it = loggedAccounts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SelfUser> pair = it.next();
                // Inflated with a null parent, so the layout_* attributes on the row's root are
                // not applied.
                View itemView = getLayoutInflater().inflate(R.layout.item_switch_user,null);
                SelfUser userInfo = pair.getValue();
                CircularImageView avatar = itemView.findViewById(R.id.imgSwitchAvatar);
                String selfUserProfile = userInfo.hd_profile_pic_url_info != null
                    ? userInfo.hd_profile_pic_url_info.url
                    : userInfo.profile_pic_url;
                try {
                    activity.picasso.load(selfUserProfile)
                        .placeholder(R.drawable.default_avatar)
                        .resize(120, 120)
                        .error(R.drawable.default_avatar)
                        .into(avatar);
                } catch (Exception e) {
                    activity.picasso.load(R.drawable.default_avatar)
                        .into(avatar);
                }
                TextView username = itemView.findViewById(R.id.txtUsername);
                username.setText(userInfo.username);
                // Each row's lambda captures its own userInfo, so a tap switches to the account
                // shown on that row.
                itemView.findViewById(R.id.laySwitchUser).setOnClickListener(iView -> {
                    onAccountSelected(dialog, userInfo, iView);
                });
                layAccounts.addView(itemView);
            }

            TextView txtAdd = dialog.findViewById(R.id.txtAddAccount);
            // The add row is hidden once the count reaches the limit. For example, with a maximum
            // of 3, three logged accounts hide it and two show it.
            if (activity.getLoggedAccounts().size() >= activity.getMaxAccounts()) {
                txtAdd.setVisibility(View.GONE);
                txtAdd.setOnClickListener(null);
            } else {
                txtAdd.setVisibility(View.VISIBLE);
                txtAdd.setOnClickListener(clickedView -> {
                    onAddAccountClick(dialog, clickedView);
                });
            }

            dialog.show();
        } else {
            activity.showPremiumScreen();
        }
    }

    private void onAccountSelected(BottomSheetDialog dialog, SelfUser userInfo, View view) {
        // The sheet closes first, so picking the account already in use just dismisses it.
        dialog.cancel();
        if (MainActivity.selfUser.pk.equals(userInfo.pk)) return;
        /// set pk so main activity refresh
        MainActivity.setCurrentUserPk(userInfo.pk);
        // The restart comes after storing the pk, so the activity reloads as the chosen account.
        MainActivity.restart(activity);
    }

    private void onAddAccountClick(BottomSheetDialog dialog, View view) {
        dialog.cancel();
        // Clears the cookies of the shared API session so the web login starts without the current
        // account's session.
        MainActivity.apiSession.cookies.clear();

        LoginWebFragment fragment = new LoginWebFragment();
        fragment.setAddAccountMode(true);
        activity.showFragmentWithTag(fragment,true,"login");
    }
}
