/*
 * Groups stateless static helpers for the app's screens: tinting widgets and drawables with the
 * color from AppConfig.getAppColorScheme(), building state-based backgrounds, reading screen and
 * device facts, and wiring a few view behaviours. Nothing is kept between calls, so each color
 * helper reads the current scheme when it runs and must be called again after the scheme changes.
 * Several helpers catch and print any exception, so a bad argument leaves the view unchanged
 * instead of crashing the caller.
 */
package com.calvabex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

public class UIUtils {

    /**
     * The bounds and step give six sizes: 80, 100, 120, 140, 160 and 180.
     */
    public static final int MIN_FONT_SIZE = 80;
    public static final int FONT_SIZE_STEP = 20;
    public static final int MAX_FONT_SIZE = 180;

    /**
     * Any failure, including a null view, is printed and ignored, so the banner may be left partly
     * painted.
     */
    public static void paintBanner(ImageView logoImg, View logoLayout) {
        try {
            logoImg.setImageResource(R.drawable.pub_logo);
            logoLayout.setBackgroundColor(Color.WHITE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The enabled state gets DKGRAY and the disabled state a second fixed color; SRC_ATOP keeps
     * the icon's alpha, so only its visible pixels change color.
     */
    public static void updateImageButton(ImageView btn, int id, boolean enable) {
        try {
            btn.setImageResource(id);
            if (enable) {
                btn.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            } else {
                btn.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * WebSettings.setTextZoom takes a percentage, so 100 is normal size and 150 is half again as
     * large.
     */
    public static void setWebViewTextSize(WebSettings settings, int zoomSize) {
        try {
            settings.setTextZoom(zoomSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefers the platform "status_bar_height" dimension. Only when that lookup returns 0 does it
     * fall back to the top of the visible window frame, and that path casts the context to
     * Activity, so the caller must pass an Activity there.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            Rect rectangle = new Rect();
            Window window = ((Activity) context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        }
        return result;
    }

    /**
     * Treats a touch on the right compound drawable as a clear button, then clears the stored user
     * name, phone or email chosen by the view's tag ("name", "phone" or "email", any case). Other
     * tags clear only the text.
     */
    public static void setEditTextClearButtonListener(EditText editText) {
        try {
            editText.setOnTouchListener((v, event) -> {
                EditText editText1 = (EditText) v;
                // getCompoundDrawables() orders its array left, top, right, bottom, so index 2 is
                // the right drawable.
                final int DRAWABLE_RIGHT = 2;

                if (editText1.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                    // The hit zone is the drawable's width inside the right padding: with width
                    // 500, right padding 20 and a 40 px icon, any x above 440 clears the field.
                    if (event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - editText1.getCompoundDrawables()[DRAWABLE_RIGHT].getIntrinsicWidth()) {
                        editText1.setText("");
                        try {
                            // The tag is read from the captured editText, which is the same view
                            // as v because the listener is set on it.
                            String tag = (String) editText.getTag();
                            UserPrefs prefs = new UserPrefs(MFApp.getContext());
                            if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("name")) {
                                prefs.setUserName("");
                            } else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("phone")) {
                                prefs.setUserPhone("");
                            } else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("email")) {
                                prefs.setUserEmail("");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Returning true consumes the touch so the field does not also move the
                        // cursor or open the keyboard for it; false lets normal handling continue.
                        return true;
                    }
                }
                return false;
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the default display's metrics, so the height is in pixels and follows the current
     * orientation.
     */
    public static int getLogicalScreenHeight(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static boolean isKindleFire() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static boolean isLandscape() {
        int mo = MFApp.getContext().getResources().getConfiguration().orientation;
        return (mo == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static void launchSectionFront(Activity act) {
        Log.d("", "launchSectionFront()");
        Intent hi = new Intent(act, SectionFrontActivity.class);
        // CLEAR_TOP finishes any activities above an existing SectionFrontActivity in the task
        // and SINGLE_TOP keeps that one instead of re-creating it. NEW_TASK lets the launch proceed
        // outside the current task.
        hi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.startActivity(hi);
    }

    /**
     * The order of the instanceof checks matters because of Android's class tree. SwitchCompat is
     * a Button, Button is a TextView, and SeekBar is a ProgressBar, so each subclass is tested
     * before its parent. A SwitchCompat gets state tints, not a background fill.
     */
    public static void setAppColor(View w) {
        int colorPrimary = AppConfig.getAppColorScheme();

        if (w instanceof SwitchCompat) {
            SwitchCompat btn = ((SwitchCompat) w);

            // The two state sets exclude each other, so unchecked maps to LTGRAY and checked to
            // the app color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            int[] thumbColors = new int[]{
                    Color.LTGRAY,
                    colorPrimary
            };
            int[] trackColors = new int[]{
                    Color.LTGRAY,
                    colorPrimary
            };


            btn.setThumbTintList(new ColorStateList(states, thumbColors));
            btn.setTrackTintList(new ColorStateList(states, trackColors));
        } else if (w instanceof android.widget.Button) {
            w.setBackgroundColor(colorPrimary);
        } else if (w instanceof android.widget.TextView) {
            ((android.widget.TextView) w).setTextColor(colorPrimary);
        } else if (w instanceof android.widget.ImageView) {
            ((android.widget.ImageView) w).setColorFilter(colorPrimary);
        } else if (w instanceof SeekBar) {
            // A scheme value of 0 leaves the SeekBar untouched. The ProgressBar case below uses
            // the app_default_color resource in that case.
            if (colorPrimary != 0) {
                SeekBar seekBar = ((SeekBar) w);
                seekBar.getProgressDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
                seekBar.getThumb().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
            }
        } else if (w instanceof ProgressBar) {
            if (colorPrimary == 0) {
                ((ProgressBar) w).setIndeterminateTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(MFApp.getContext(), R.color.app_default_color)));
            } else {
                ((ProgressBar) w).setIndeterminateTintList(ColorStateList.valueOf(colorPrimary));
            }
        }
    }

    /**
     * The scheme color gets alpha 170 of 255, about two thirds opaque, before use.
     */
    public static void setAppColorStateList(View w) {
        int colorPrimary = AppConfig.getAppColorScheme();
        colorPrimary = ColorUtils.setAlphaComponent(colorPrimary, 170);

        // Any TextView, buttons included, gets a single tint whatever its state.
        if (w instanceof android.widget.TextView) {
            w.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
        } else if (w instanceof android.widget.ImageView || w instanceof LinearLayout) {
            // Image views and linear layouts get LTGRAY when not pressed and the translucent app
            // color while pressed.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_pressed},  // not pressed
                    new int[]{android.R.attr.state_pressed}    // pressed
            };

            int[] viewColors = new int[]{
                    Color.LTGRAY,
                    colorPrimary
            };


            w.setBackgroundTintList(new ColorStateList(states, viewColors));
        }
    }

    /**
     * Connected shows the app color and disconnected shows white. The drawable is fetched again
     * from the theme on each call and set as the button's remote indicator.
     */
    public static void setAppColor(Context context, MediaRouteButton mediaRouteButton, boolean isConnected) {
        Drawable mediaRouteButtonDrawable = UIUtils.getMediaRouteButtonDrawable(context);

        if (isConnected) {
            DrawableCompat.setTint(mediaRouteButtonDrawable,
                    AppConfig.getAppColorScheme());
        } else {
            DrawableCompat.setTint(mediaRouteButtonDrawable,
                    ContextCompat.getColor(context, android.R.color.white));
        }

        mediaRouteButton.setRemoteIndicatorDrawable(mediaRouteButtonDrawable);
    }

    /**
     * Gets the external route enabled drawable by resolving and inheriting from the
     * media route button theme.
     */
    public static Drawable getMediaRouteButtonDrawable(Context context) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(
                context,
                R.style.Theme_MediaRouter);
        TypedArray typedArray = wrapper.obtainStyledAttributes(
                null,
                R.styleable.MediaRouteButton,
                R.attr.mediaRouteButtonStyle,
                0);
        Drawable drawable = typedArray.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // A TypedArray from obtainStyledAttributes must be recycled once read; the drawable taken
        // from it stays usable afterwards.
        typedArray.recycle();

        return drawable;
    }

    /**
     * Unlike the other helpers this is an instance method. Only the pressed state has a drawable,
     * so in any other state the list draws nothing.
     */
    public StateListDrawable getDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        // Alpha 100 of 255 is set on the container, so the pressed color shows about 40 % opaque.
        drawable.setAlpha(100);

        ColorDrawable drw = new ColorDrawable(AppConfig.getAppColorScheme());
        drawable.addState(new int[]{android.R.attr.state_pressed}, drw);

        return drawable;
    }

    public static boolean isColorDark(int color) {
        // Weights the channels by perceived brightness (0.299, 0.587, 0.114) and inverts the
        // result. White gives 0 and is light, black gives 1 and is dark, and pure red gives 1 -
        // 0.299 = 0.701 and counts as dark. Exactly 0.5 counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    public static StateListDrawable getSelectorDrawable(Context ctx) {
        GradientDrawable PRESSD_state = new GradientDrawable();
        PRESSD_state.setShape(GradientDrawable.OVAL);
        // The corner array holds x,y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the two top corners get a radius of 8.
        float[] radii = {8, 8, 8, 8, 0, 0, 0, 0};
        PRESSD_state.setCornerRadii(radii);
        PRESSD_state.setColor(Color.DKGRAY);
        PRESSD_state.setStroke(1, Color.WHITE);


        GradientDrawable DEFAULT_state = new GradientDrawable();
        DEFAULT_state.setShape(GradientDrawable.OVAL);
        float[] radii1 = {8, 8, 8, 8, 0, 0, 0, 0};
        DEFAULT_state.setCornerRadii(radii1);
        DEFAULT_state.setColor(AppConfig.getAppColorScheme());
        DEFAULT_state.setStroke(1, Color.DKGRAY);


        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the pressed entry must come before
        // WILD_CARD, which matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, PRESSD_state);
        drawable.addState(StateSet.WILD_CARD, DEFAULT_state);

        return drawable;
    }

    /**
     * The button background must be a StateListDrawable whose first two children are
     * GradientDrawables; otherwise a cast throws a ClassCastException that is not caught here.
     * Both get a 2 px stroke in the app color.
     */
    public static void setStroke(ImageButton imageButton) {
        // get the StateListDrawable drawable and its children
        StateListDrawable stateListDrawable = (StateListDrawable) imageButton.getBackground();
        DrawableContainer.DrawableContainerState constantState =
                (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        Drawable[] children = constantState.getChildren();
        for (Drawable draw : children) {
            if (draw != null) {
                GradientDrawable gradientDrawable = (GradientDrawable) children[0];
                gradientDrawable.setStroke(2, AppConfig.getAppColorScheme());

                gradientDrawable = (GradientDrawable) children[1];
                gradientDrawable.setStroke(2, AppConfig.getAppColorScheme());
            }
        }
    }

    public static boolean canShowWeatherWidgetOnSectionFront(Context ctx) {
        if (!MFApp.isPhone()) {
            return true;
        }
        // Only phones are filtered. Densities 160 (default), 120 (low) and 240 (high) hide the
        // widget, and any other density, such as 320, allows it.
        switch (ctx.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_DEFAULT:
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_HIGH:
                return false;
            default:
                return true;
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the bar up until its "dismiss" action is tapped or the returned
     * Snackbar is dismissed in code.
     */
    public static Snackbar showSnackbarWithDismissAction(View clayout, String msg) {
        Snackbar sb = Snackbar.make(clayout, msg, Snackbar.LENGTH_INDEFINITE);
        sb.setAction("dismiss", v -> sb.dismiss()).show();
        return sb;
    }
}
