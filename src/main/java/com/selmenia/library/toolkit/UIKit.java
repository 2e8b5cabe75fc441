/*
 * Static helpers. init stores the application context and a main-thread handler; after that,
 * toasts can be shown from any thread. The log methods wrap android.util.Log, with a default tag
 * for the one-argument forms. init must run before any toast, because both fields start null.
 */
package com.selmenia.library.toolkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Toasts and logs. Toasts need the application context given to init(); calls from other threads
 * are posted to the main thread.
 */
public class UIKit {
    private static final String TAG = "UIKit";
    private static Context context;
    private static Handler handler;

    public static void init(Context appContext) {
        // Only the application context is kept, so this static field never holds an activity
        // alive.
        context = appContext.getApplicationContext();
        // The handler is bound to the main looper, so posted toasts run on the UI thread whichever
        // thread called.
        handler = new Handler(Looper.getMainLooper());
    }

    public static void toastShort(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void toastLong(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    private static void toast(final String text, final int duration) {
        // Comparing loopers shows whether the caller is already on the main thread. A background
        // thread without a looper gets null here and is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    /**
     * Uses the UIKit tag; the two-argument form lets a caller filter by its own tag.
     */
    public static void dLog(String message) {
        dLog(TAG, message);
    }

    public static void dLog(String tag, String message) {
        Log.d(tag, message);
    }

    public static void eLog(String message) {
        eLog(TAG, message);
    }

    public static void eLog(String tag, String message) {
        Log.e(tag, message);
    }

    public static void iLog(String tag, String message) {
        Log.i(tag, message);
    }

    public static void wLog(String tag, String message) {
        Log.w(tag, message);
    }
}
