// Stand-in of the app's close ad (ad SDK) : CloseAd, shows no ad and runs the callback at once.
package com.tordaren.forinstagram.Ads;

import android.content.Context;

public class CloseAd {
    public CloseAd(Context context) {
    }

    public void showWithCallback(Runnable onClosed) {
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
