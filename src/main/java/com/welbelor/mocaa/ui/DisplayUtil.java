/*
 * Reads an activity's screen size, system bar and cutout insets, and rotation. Size comes from the
 * display's real metrics. The bar and notch heights go through getInsets, fall back to 0 when no
 * insets are available, and use the typed insets API from API 30.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

public class DisplayUtil {
    public enum Orientation { Unknown, Portrait, PortraitReverse, Landscape, LandscapeReverse }

    /**
     * Real metrics cover the whole display, including the areas used by system bars.
     */
    private static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Activity activity) {
        return getRealMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getRealMetrics(activity).heightPixels;
    }

    private static WindowInsets getInsets(Activity activity) {
        // Returns null below API 23 or when the activity has no window. Every inset getter turns
        // that null into 0.
        if (Build.VERSION.SDK_INT < 23 || activity.getWindow() == null) {
            return null;
        }
        // getRootWindowInsets is null until the decor view is attached, so callers get 0 early in
        // the activity lifecycle.
        return activity.getWindow().getDecorView().getRootWindowInsets();
    }

    public static int getStatusBarHeight(Activity activity) {
        WindowInsets insets = getInsets(activity);
        if (insets == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            return insets.getInsets(WindowInsets.Type.statusBars()).top;
        }
        // Before API 30, the top system window inset is used as the status bar height.
        return insets.getSystemWindowInsetTop();
    }

    // The part of the cutout that reaches below the status bar (the status bar already covers the rest).
    public static int getNotchHeight(Activity activity) {
        WindowInsets insets = getInsets(activity);
        if (insets == null || Build.VERSION.SDK_INT < 28) {
            return 0;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return 0;
        }
        // For example, a safe inset of 120 with an 80 px status bar gives 40. A status bar taller
        // than the cutout gives 0 through the max.
        return Math.max(0, cutout.getSafeInsetTop() - getStatusBarHeight(activity));
    }

    public static int getNavBarHeight(Activity activity) {
        WindowInsets insets = getInsets(activity);
        if (insets == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
            // Takes the largest of bottom, left and right because the navigation bar can sit at a
            // side in landscape. For example, bottom 0 and right 126 gives 126.
            return Math.max(nav.bottom, Math.max(nav.left, nav.right));
        }
        return Math.max(insets.getSystemWindowInsetBottom(), Math.max(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight()));
    }

    public static Orientation getOrientation(Activity activity) {
        // ROTATION_90 and ROTATION_270 map to the two landscape values. Any other value falls to
        // Unknown.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return Orientation.Portrait;
            case Surface.ROTATION_90:
                return Orientation.Landscape;
            case Surface.ROTATION_180:
                return Orientation.PortraitReverse;
            case Surface.ROTATION_270:
                return Orientation.LandscapeReverse;
            default:
                return Orientation.Unknown;
        }
    }
}
