/*
 * Tells whether a Context still belongs to a live Activity, looking through one ContextWrapper
 * layer.
 */
package com.milenor.www.mysafe.commonUtils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ImageLoaderUtils {
    public static boolean assertValidRequest(Context context) {
        if (context instanceof Activity) {
            return !isDestroy((Activity) context);
        } else if (context instanceof ContextWrapper
                && ((ContextWrapper) context).getBaseContext() instanceof Activity) {
            Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            return !isDestroy(activity);
        }
        // Contexts with no Activity behind them, such as the application context, always pass.
        return true;
    }

    private static boolean isDestroy(Activity activity) {
        // A null activity is treated as destroyed.
        if (activity == null) {
            return true;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }

        return false;
    }
}
