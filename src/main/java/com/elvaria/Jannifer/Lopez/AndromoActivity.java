package com.elvaria.Jannifer.Lopez;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the audio screens: content hook, title and Up arrow on the window action bar, colours
 * handed to the screen once it is built, and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final int AD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen has a parent to go Up to; one result is kept per class. */
    public static class ParentChecker {
        private final Map<String, Boolean> cache = new HashMap<>();

        /** True when the activity's parent list names a class, other than its own, that loads. */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            String own = activity.getClass().getName();
            String key = own + "/" + navStyle;
            Boolean reachable = cache.get(key);
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        if (!name.equals(own) && Class.forName(name) != null) {
                            reachable = true;
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not in this app; try the next one
                    }
                }
                cache.put(key, reachable);
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            } else {
                bar.hide();
            }
        }
    }

    /** Runs after the subclass's onCreate, so its views (the inflated controls) exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor() && color != 0) {
            getWindow().setStatusBarColor(color);
        }
        // -1 for an unknown toolbar colour; a text colour of -1 means "use R.attr.toolbar_theme"
        onToolbarSwatchReady(color != 0 ? color : -1, -1);
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up: starts the first parent class other than this one, on top of its existing instance. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                if (!name.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(this, name)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The base has no items of its own to add, whatever addCommonItems says. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the screen's title, which AppCompat also shows in the action bar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once, a moment after the screen is created. */
    public void onDelayedAdLoad() {
    }

    /** Gets the toolbar colour (or -1) and a text colour (-1: derive it from the toolbar theme). */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Sets the layout; called from onCreate. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    /** Analytics hooks; there is no analytics library, so the base does not read them. */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** When true the status bar takes the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }
}
