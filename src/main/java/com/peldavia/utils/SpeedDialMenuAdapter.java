package com.peldavia.utils;

import android.content.Context;

/**
 * The items of a {@link FloatingActionButton}'s speed-dial menu.
 */
public abstract class SpeedDialMenuAdapter {

    /** One item of the menu: its icon and its label. */
    public static class MenuItem {
        public int iconDrawableId;
        public String labelString;
    }

    protected abstract int getCount();

    protected abstract MenuItem getViews(Context context, int position);

    /** True closes the menu after the click. */
    protected abstract boolean onMenuItemClick(int position);

    protected int getBackgroundColour(int position) {
        return 0xFF9E9E9E;
    }

    /** Whether the button turns while the menu is open. */
    protected boolean rotateFab() {
        return true;
    }

    /** Whether a click opens the menu; otherwise the button's click listener runs. */
    protected boolean isEnabled() {
        return true;
    }
}
