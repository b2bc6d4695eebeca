/*
 * Shows short toasts from any thread. It runs the toast at once when already on the main looper,
 * otherwise it posts it there.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toasts {
    private Toasts() {
    }

    /** Shows a short toast on the main thread. */
    public static void show(Context context, String text) {
        Runnable show = () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        // On the main thread, the toast is created before show returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
