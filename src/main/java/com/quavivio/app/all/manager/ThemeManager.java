/*
 * Builds one theme on first access from two fixed colour resources and serves it unchanged;
 * getSelectedBackground makes a rounded rectangle filled with the main colour. Because the field
 * initialiser reads AllOnlineApp.mApp, the first getInstance call must come after the application
 * object is set.
 */
package com.quavivio.app.all.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;

/**
 * The app's colour theme: the main colour of bars and buttons, the colour of text on them, and the
 * background of a selected tab.
 */
public class ThemeManager {
    private static ThemeManager instance;
    /**
     * Main colour for bars and buttons, white for the text on them.
     */
    private final Theme theme = new Theme(new ThemeColor(AllOnlineApp.mApp.getResources().getColor(R.color.color_main),
            AllOnlineApp.mApp.getResources().getColor(R.color.white)));

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public Theme getCurrentTheme() {
        return theme;
    }

    /** A rounded box of the theme's main colour around a selected tab. */
    public Drawable getSelectedBackground(Context context) {
        // A new drawable on each call, so views never share one drawable's state.
        GradientDrawable d = new GradientDrawable();
        d.setColor(theme.getThemeColor().getColorWhole());
        // Four density-independent pixels, e.g. 12 px on a screen of density 3.
        d.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        return d;
    }

    public static class Theme {
        private final ThemeColor color;

        Theme(ThemeColor color) {
            this.color = color;
        }

        public ThemeColor getThemeColor() {
            return color;
        }
    }

    public static class ThemeColor {
        private final int whole;
        private final int navibarText;

        ThemeColor(int whole, int navibarText) {
            this.whole = whole;
            this.navibarText = navibarText;
        }

        /** The main colour. */
        public int getColorWhole() {
            return whole;
        }

        /** The colour of text on the main colour. */
        public int getColorNavibarText() {
            return navibarText;
        }
    }
}
