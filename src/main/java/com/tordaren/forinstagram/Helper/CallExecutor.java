/*
 * Runs a Retrofit call in the way the calling thread needs, so the same callback code serves both
 * the screens and the background check.
 */
package com.tordaren.forinstagram.Helper;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallExecutor {

    /**
     * From the main thread the call runs in the background and the callback is delivered on the
     * main thread, where views may be touched. From any other thread (the alarm's job) the call
     * runs at once and the callback before this returns.
     */
    public static <T> void execute(Call<T> call, Callback<T> callback) {
        // A thread without a Looper gets null here, which also differs from the main Looper, so
        // plain worker threads take the blocking path.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // execute() blocks this thread. Only an IOException becomes onFailure; any other
                // exception goes up to the caller.
                callback.onResponse(call, call.execute());
            } catch (IOException e) {
                callback.onFailure(call, e);
            }
            return;
        }
        // Posting to the main Looper puts both outcomes on the main thread, whatever thread
        // Retrofit calls back on.
        Handler main = new Handler(Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                main.post(() -> callback.onResponse(c, response));
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                main.post(() -> callback.onFailure(c, t));
            }
        });
    }
}
