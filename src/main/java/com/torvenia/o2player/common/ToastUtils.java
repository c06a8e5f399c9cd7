package com.torvenia.o2player.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.torvenia.o2player.O2PlayerApplication;
import com.valdanor.common.Logger;

/**
 * Toasts, screen measures and small view helpers shared by the screens. Toasts bound to an
 * activity are SuperActivityToasts whose colour tells the kind (success, warning, error); the
 * others are plain toasts on the application context.
 */
public class ToastUtils {

    /** The app's font under assets, the same file the O2Font views load. */
    private static final String FONT_PATH = "fonts/o2font.ttf";

    /**
     * Cached font; stays null after a failed load.
     */
    private static Typeface typeface;
    private static boolean fontLoaded;

    /**
     * Shows a toast on the activity: short or long, red when it reports an error.
     */
    public static void show(Activity activity, String message, boolean shortDuration, boolean error) {
        // Toasts that are not errors keep the library's default background.
        SuperActivityToast toast = SuperActivityToast.create(activity, message,
                shortDuration ? SuperToast.Duration.SHORT : SuperToast.Duration.LONG);
        if (error) {
            toast.setBackground(SuperToast.Background.RED);
        }
        toast.show();
    }

    public static void show(String message) {
        // The application context lets this run without an activity; this toast is always short.
        Toast.makeText(O2PlayerApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(O2PlayerApplication.getInstance().getString(resId));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String message) {
        show(message);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showMessage(String message) {
        show(message);
    }

    public static void showMessage(Activity activity, String message) {
        show(activity, message, true, false);
    }

    public static void showSuccess(Activity activity, String message) {
        SuperActivityToast toast = SuperActivityToast.create(activity, message, SuperToast.Duration.SHORT);
        toast.setBackground(SuperToast.Background.GREEN);
        toast.show();
    }

    public static void showWarning(Activity activity, String message) {
        SuperActivityToast toast = SuperActivityToast.create(activity, message, SuperToast.Duration.SHORT);
        toast.setBackground(SuperToast.Background.ORANGE);
        toast.show();
    }

    public static void showError(Activity activity, int resId) {
        show(activity, activity.getString(resId), true, true);
    }

    /**
     * Reports the outcome of an operation the user started.
     */
    public static void showResult(Activity activity, int resId) {
        // Same look as showMessage: short, with the default background.
        show(activity, activity.getString(resId), true, false);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 11 dp at density 1.5 gives
        // 16.5 + 0.5 = 17 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dip) {
        return dpToPx(context, dip);
    }

    public static float getScreenDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * The screen size in pixels as "height*width", e.g. "800*480" for a WVGA phone held upright.
     */
    public static String getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels + "*" + metrics.widthPixels;
    }

    /**
     * The app's font, read once from assets; null (the system font) when the file is missing.
     */
    public static synchronized Typeface getTypeface() {
        if (!fontLoaded) {
            // Marked as loaded before the attempt, so a missing font is tried only once and later
            // calls go straight to null.
            fontLoaded = true;
            try {
                typeface = Typeface.createFromAsset(O2PlayerApplication.getInstance().getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                Logger.warn("ToastUtils", "font " + FONT_PATH + " not loaded: " + e.getMessage());
            }
        }
        return typeface;
    }

    /**
     * Sets a blurred copy of the bitmap as the view's background. The blur comes from shrinking
     * the bitmap to a few pixels and letting the drawable scale it back up with filtering.
     */
    public static void setBlurredBackground(Activity activity, Bitmap bitmap, View view) {
        // Each side is cut to a tenth, e.g. 1080x720 becomes 108x72. Math.max keeps sides shorter
        // than 10 px at 1, since createScaledBitmap rejects a zero size.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 10),
                Math.max(1, bitmap.getHeight() / 10), true);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), small);
        // Filtering smooths the pixels as they are scaled back up, which is what makes the blur.
        drawable.setFilterBitmap(true);
        view.setBackground(drawable);
    }

    /**
     * Makes the list exactly as tall as its first maxRows rows (all rows when there are fewer).
     */
    public static void setListViewHeight(ListView listView, int maxRows) {
        ListAdapter adapter = listView.getAdapter();
        // Without an adapter the height is left as it is.
        if (adapter == null) {
            return;
        }
        // A maxRows of zero or less, or an empty adapter, gives a height of 0.
        int rows = Math.min(maxRows, adapter.getCount());
        int height = 0;
        for (int i = 0; i < rows; i++) {
            // Each row is inflated fresh, with no convertView, and measured unconstrained, so at
            // its natural height.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // The list must already have layout params, that is, it must already sit in a layout.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 48 px with a 2 px divider give 144 + 2*2 = 148
        // px. Math.max keeps the divider count from going negative when rows is 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, rows - 1);
        listView.setLayoutParams(params);
    }
}
