/*
 * Click listener for one tab button: it holds the launcher, the tab's index and the page, tab and
 * scroll views, and passes all of them with the clicked view to Launcher.handleButtonClick. It
 * keeps no other state and makes no decisions of its own.
 */
package dev.obterix.game;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Click listener for a launcher tab button; forwards the tab index and views to the launcher.
 */
public final class LauncherButtonListener implements View.OnClickListener {
    public final Launcher launcher;
    public final int index;
    public final LinearLayout[] pages;
    public final Button[] tabs;
    public final ScrollView scroll;

    public LauncherButtonListener(Launcher launcher, int index, LinearLayout[] pages, Button[] tabs, ScrollView scroll) {
        this.launcher = launcher;
        this.index = index;
        this.pages = pages;
        this.tabs = tabs;
        this.scroll = scroll;
    }

    @Override public final void onClick(View v) {
        launcher.handleButtonClick(index, pages, tabs, scroll, v);
    }
}
