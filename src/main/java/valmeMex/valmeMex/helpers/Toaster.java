package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Shows toasts from any thread. The toast is posted to the main looper, so it appears after the
 * caller returns.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void displayToast(final String message) {
        // A Toast has to be shown on a looper thread, so it is posted to the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context, so the toast does not hold on to an activity.
                Toast.makeText(AppSheetApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
