/*
 * Builds a message bar in code and lays it over the bottom of the activity's content FrameLayout.
 * The bar is a dark LinearLayout holding a message that takes the spare width and an amber action
 * text. Every show call reuses the same bar: it is attached once, then its text, icon and click
 * listener are replaced. It is then made visible and brought to the front, so views added later do
 * not cover it.
 */
package com.pellevel.Other;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar at the bottom of the activity's content with a message and an action button. A tap on the
 * action hides the bar and calls the listener, when there is one.
 */
public class MessageBar {

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    private final Activity activity;
    private final LinearLayout bar;
    private final TextView messageView;
    private final TextView actionView;

    /**
     * With pre_show the bar is put in the activity's content at once, hidden until show;
     * otherwise show puts it there.
     */
    public MessageBar(Activity activity, boolean pre_show) {
        this.activity = activity;
        bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Starts GONE, so a bar attached in advance takes no space and stays unseen until show.
        bar.setVisibility(View.GONE);
        // The padding is in raw pixels, not dp.
        int padding = 24;
        bar.setPadding(padding, padding, padding, padding);

        messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        messageView.setCompoundDrawablePadding(padding);
        // Width 0 with weight 1 gives the message all the width the action view leaves, which
        // keeps the action at the right edge.
        bar.addView(messageView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        actionView = new TextView(activity);
        actionView.setTextColor(Color.rgb(0xFF, 0xC1, 0x07));
        actionView.setPadding(padding, 0, 0, 0);
        bar.addView(actionView);

        if (pre_show)
            attach();
    }

    private void attach() {
        // The guard stops a second attach, first from the constructor and then from show, from
        // adding the same view twice; ViewGroup throws on a view that already has a parent.
        if (bar.getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    /**
     * icon is a drawable resource shown before the message, or -1 for none.
     */
    public void show(String message, String action, int icon,
                     final OnMessageClickListener listener) {
        attach();
        messageView.setText(message);
        // 0 means no drawable to setCompoundDrawablesWithIntrinsicBounds, so -1 is mapped to 0.
        messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        actionView.setText(action);
        // Each show replaces the click listener, so only the listener from the latest show is
        // called.
        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bar.setVisibility(View.GONE);
                if (listener != null)
                    listener.onMessageClick();
            }
        });
        bar.setVisibility(View.VISIBLE);
        // bringToFront moves the bar to the end of its parent's children, so it draws over views
        // added after attach.
        bar.bringToFront();
    }
}
