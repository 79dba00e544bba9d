/*
 * Static display helpers for an Android app: tinting and recoloring drawables, turning system-bar
 * insets into view margins on API 35 and above, pinning or releasing the activity orientation, and
 * sizing the device by its physical screen diagonal. computeScreenOrientation reads the current
 * configuration and display rotation, and lockOrientationToDevice feeds its result to
 * setRequestedOrientation. isTablet computes the diagonal once through cacheTabletFlag and keeps
 * it in the static tabletCache for every later call. isPhoneSized recomputes the diagonal on every
 * call.
 */
package com.pelvilio.base.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;

public abstract class DisplayHelper {


    private static int tabletThresholdInches = 6;
    private static int phoneThresholdInches = 9;
    /**
     * Null until the first isTablet call. After that it holds the flag for the life of the
     * process, because nothing in this class resets it.
     */
    private static Boolean tabletCache;


    public static void tintDrawable(Drawable drawable,int color)
    {
        // MULTIPLY multiplies each pixel's channels by the color. It acts on this drawable
        // instance as passed in, with no mutate() call, unlike setBackgroundColor.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public static void applyEdgeToEdge(View view) {
        // Below API 35 no listener is set, so the view keeps its normal layout.
        if (Build.VERSION.SDK_INT >= 35) {
            try {
                ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                    Insets innerPadding = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // The cast needs the view's layout params to be MarginLayoutParams, so the
                    // view must sit in a parent whose params support margins.
                    ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    marginLayoutParams.setMargins(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
                    v.setLayoutParams(marginLayoutParams);

                    // CONSUMED stops the insets reaching child views, so children do not apply the
                    // same bar sizes a second time.
                    return WindowInsetsCompat.CONSUMED;
                });
            } catch (Exception e) {
                DebugLog.logException(e, "Error in edgeToEdge", true);
            }
        }
    }

    /**
     * Combines the configuration orientation with the display rotation to pick the normal or
     * reversed constant. For example, landscape at ROTATION_270 gives REVERSE_LANDSCAPE, and
     * portrait at ROTATION_180 gives REVERSE_PORTRAIT.
     */
    public static int computeScreenOrientation(Activity activity) {
        int previousOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Stays -1 for any configuration other than landscape or portrait, and
        // lockOrientationToDevice treats -1 as "do nothing".
        int orientation = -1;
        switch (previousOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
        }
        return orientation;
    }


    /**
     * Example: 1080x1920 px at 480 dpi gives 2.25 x 4 in, so
     * the diagonal is sqrt(5.06 + 16), about 4.59 in.
     */
    private static double getDiagonalInches()
    {
        // Reads the application's metrics, not an activity's, so the result does not depend on
        // which screen is showing.
        DisplayMetrics dm = BlinkApp.getInstance().getResources().getDisplayMetrics();
        int wpixels = dm.widthPixels;
        int hpixels = dm.heightPixels;
        float densityDpiX = dm.xdpi;
        float densityDpiY = dm.ydpi;

        // xdpi and ydpi are physical pixels per inch on each axis, so each division gives a length
        // in inches.
        float widthInches = wpixels / densityDpiX;
        float heightInches = hpixels / densityDpiY;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }


    public static boolean isTablet()
    {

        if(tabletCache != null){
            return tabletCache;
        }

        // Fills tabletCache, so the unboxing on the return below never sees null.
        cacheTabletFlag();

        return tabletCache;
    }


    /**
     * Returns true for any requested orientation other than the four sensor, user or unspecified
     * modes. PORTRAIT, LOCKED and SENSOR_LANDSCAPE all count as fixed.
     */
    public static boolean isOrientationFixed(Activity activity)
    {
        int sensor = activity.getRequestedOrientation();
        return sensor!=ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                && sensor!=ActivityInfo.SCREEN_ORIENTATION_SENSOR
                && sensor != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                && sensor!=ActivityInfo.SCREEN_ORIENTATION_USER;
    }


    /**
     * The activity argument is not read. The comparison is strict, so a diagonal of exactly 9.0
     * inches is not phone-sized.
     */
    public static boolean isPhoneSized(Activity activity)
    {
        return getDiagonalInches() < phoneThresholdInches;
    }

    public static void lockOrientationToDevice(Activity activity)
    {
        int orientation = computeScreenOrientation(activity);
        // On -1 the requested orientation is left as it was.
        if ( orientation != -1) {
            activity.setRequestedOrientation(orientation);
        }
    }


    public static void setOrientation(Activity activity,int orientation)
    {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * mutate() is called before each color change so the new color does not spread to other
     * drawables that share the same constant state. Other drawable types, and null, only log an
     * error.
     */
    public static void setBackgroundColor(int color,Drawable drawable)
    {
        if( drawable instanceof ShapeDrawable)
            ((ShapeDrawable)drawable.mutate()).getPaint().setColor(color);
        else if( drawable instanceof GradientDrawable)
            ((GradientDrawable)drawable.mutate()).setColor(color);
        else if( drawable instanceof ColorDrawable)
            ((ColorDrawable)drawable.mutate()).setColor(color);
        else
            DebugLog.error("Not a valid background type");
    }

    private static void cacheTabletFlag()
    {
        double diagonal = getDiagonalInches();
        DebugLog.info("Diagonal inches:"+diagonal);
        // True when the diagonal is at least tabletThresholdInches.
        tabletCache = diagonal>=tabletThresholdInches;
    }

    /**
     * setAppearanceLightStatusBars(true) selects the light bar appearance, in which the system
     * draws dark icons. On older APIs nothing changes.
     */
    public static void setLightStatusBarIcons(Activity activity)
    {
        if ( Build.VERSION.SDK_INT >= 35 ) {
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
            if ( windowInsetsController != null ) {
                windowInsetsController.setAppearanceLightStatusBars(true);
            }
        }
    }

    public static void unlockOrientation(Activity activity)
    {
        // UNSPECIFIED hands the choice back to the system, and isOrientationFixed then returns
        // false.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }



}
