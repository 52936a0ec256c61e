/*
 * Lets the user log in on the service's own web page and turns the resulting cookies into an app
 * session. The WebView starts with all cookies cleared. After each finished page it reads the
 * cookies, and once both sessionid and ds_user_id appear it copies every pair into
 * MainActivity.apiSession and saves them to preferences. It then confirms the login by fetching
 * the current user. Only a successful reply registers the account and makes it current. The app
 * then restarts in add-account mode or starts the session directly.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.MainApplication;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.PojoResult.UserResult;
import com.tordaren.forinstagram.R;
import com.tordaren.forinstagram.WebService.CookieSession;
import com.tordaren.forinstagram.WebService.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The service's own login page; once its session cookies are set, the account is logged in. */
public class LoginWebFragment extends Fragment {
    /**
     * Must be set before the view is created: onCreateView reads it for the title, and onDestroy
     * and onLoggedIn read it too.
     */
    public boolean addAccountMode = false;
    MainActivity activity;
    WebView webView;

    public void setAddAccountMode(boolean addAccountMode) {
        this.addAccountMode = addAccountMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        activity = (MainActivity) getActivity();
        activity.titleText.setText(addAccountMode ? "Add Account" : "Log In");
        // Clears old cookies so the page starts logged out, and so the first checkSession cannot
        // pick up an earlier account's session.
        CookieManager.getInstance().removeAllCookies(null);
        webView = rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, so the login is noticed on whichever page first
                // carries both cookies.
                checkSession(url);
            }
        });
        webView.loadUrl(ServiceGenerator.getBaseUrl() + "accounts/login/");
        return rootView;
    }

    /** Closed in add-account mode without a new login, the current account's session is current again. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (addAccountMode) {
            MainActivity.setCurrentUserPk(MainActivity.currentUser.pk);
        }
    }

    /** Takes the session cookies that the page has set, if it has set them. */
    private void checkSession(String url) {
        // getCookie returns every cookie for the URL as one "a=b; c=d" string, or null when there
        // are none.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null || !cookies.contains("sessionid=") || !cookies.contains("ds_user_id=")) {
            return;
        }
        CookieSession session = new CookieSession();
        // For "sessionid=x=y; ds_user_id=42", the limit of 2 keeps "x=y" whole as the value, and a
        // piece with no '=' is skipped.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2) {
                session.cookies.put(pair[0], pair[1]);
            }
        }
        // Cleared and refilled in place rather than replaced, so every holder of the apiSession
        // object sees the new cookies and no key from an earlier account remains.
        MainActivity.apiSession.cookies.clear();
        MainActivity.apiSession.cookies.putAll(session.cookies);
        // Gson writes the CookieSession's fields, so the stored value is an object with a
        // "cookies" map.
        MainApplication.preferences.edit().putString("instagramCookies", new Gson().toJson(session)).apply();
        // A failure or an empty reply does nothing, which leaves the login page on screen.
        CallExecutor.execute(activity.instagramApi.getCurrentUser(RequestParams.create()), new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                if (response.isSuccessful() && response.body() != null && response.body().user != null) {
                    onLoggedIn(response.body().user, session);
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
            }
        });
    }

    /** Keeps the account and makes it current; a new account restarts the app as that user. */
    private void onLoggedIn(SelfUser user, CookieSession session) {
        // The account is stored before it is made current, so setCurrentUserPk finds it.
        MainActivity.addLoggedAccount(user, session);
        MainActivity.setCurrentUserPk(user.pk);
        if (addAccountMode) {
            MainActivity.restart(activity);
        } else {
            activity.startSession();
        }
    }
}
