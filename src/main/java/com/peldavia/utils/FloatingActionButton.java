/*
 * Builds a vertical layout with a hidden column of menu rows above a round button, and routes each
 * click of that button either to the speed-dial menu or to the listener given through
 * setOnClickListener. The adapter and the listener are set independently, and the adapter is only
 * consulted at click time. Opening the menu rebuilds every row from the adapter, so counts, labels
 * and colours are read anew on each open. closeMenu is the one place that hides the menu and
 * undoes the rotation; the toggle, item clicks and hide all use it.
 */
package com.peldavia.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A round floating button with a speed-dial menu: while its adapter is enabled a click opens the
 * menu's items above it, otherwise its click listener runs.
 */
public class FloatingActionButton extends LinearLayout {
    /**
     * Added first, so it sits above the button in the vertical layout; END gravity lines the rows
     * up with the button's trailing edge.
     */
    private final LinearLayout menu;
    private final ImageView button;
    private SpeedDialMenuAdapter adapter;
    private OnClickListener clickListener;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        menu = new LinearLayout(context);
        menu.setOrientation(VERTICAL);
        menu.setGravity(Gravity.END);
        menu.setVisibility(GONE);
        addView(menu);
        // Opaque blue 56dp circle; round converts dp to pixels, so at density 2.0 it is 112 by 112
        // pixels.
        button = round(context, 0xFF1565C0, 56);
        addView(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no adapter, or one whose isEnabled is false, the click goes to the stored
                // listener; if that is also null the click does nothing.
                if (adapter != null && adapter.isEnabled()) {
                    toggleMenu();
                } else if (clickListener != null) {
                    // Hands the whole floating button to the listener rather than the inner
                    // ImageView.
                    clickListener.onClick(FloatingActionButton.this);
                }
            }
        });
    }

    private ImageView round(Context context, int colour, int sizeDp) {
        ImageView view = new ImageView(context);
        // Truncating cast: 40dp at density 1.5 gives 60 pixels, 56dp at density 1.75 gives 98.
        int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(colour);
        view.setBackground(background);
        return view;
    }

    /**
     * A click while the menu is showing only closes it; rows are rebuilt on the next open.
     */
    private void toggleMenu() {
        if (menu.getVisibility() == VISIBLE) {
            closeMenu();
            return;
        }
        // Clears the rows of the previous open so repeated opens do not stack duplicates.
        menu.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Final copy of the index, captured by the row's listener.
            final int position = i;
            SpeedDialMenuAdapter.MenuItem item = adapter.getViews(getContext(), i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(getContext());
            label.setText(item.labelString);
            // Padding is in raw pixels, not dp, so it does not scale with density.
            label.setPadding(16, 8, 16, 8);
            row.addView(label);
            ImageView icon = round(getContext(), adapter.getBackgroundColour(i), 40);
            icon.setImageResource(item.iconDrawableId);
            row.addView(icon);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter decides: true closes the menu, false leaves it open for another
                    // pick.
                    if (adapter.onMenuItemClick(position)) {
                        closeMenu();
                    }
                }
            });
            menu.addView(row);
        }
        menu.setVisibility(VISIBLE);
        // The button stays turned 45 degrees until closeMenu sets it back to 0.
        if (adapter.rotateFab()) {
            button.setRotation(45);
        }
    }

    private void closeMenu() {
        menu.setVisibility(GONE);
        button.setRotation(0);
    }

    public void setIcon(int drawableId) {
        button.setImageResource(drawableId);
    }

    /**
     * The cast relies on the GradientDrawable background that round installed on the button.
     */
    public void setBackgroundColour(int colour) {
        ((GradientDrawable) button.getBackground()).setColor(colour);
    }

    public void setMenuAdapter(SpeedDialMenuAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Stores the listener instead of attaching it to this layout, so clicks reach it only through
     * the inner button's handler.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Closes the menu first so the button reappears closed and unrotated after show.
        closeMenu();
        setVisibility(GONE);
    }
}
