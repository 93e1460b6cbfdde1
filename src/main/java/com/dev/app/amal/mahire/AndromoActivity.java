/*
 * Gives every screen one lifecycle. onCreate lets the subclass set its layout, then adopts the
 * toolbar and may colour the status bar. onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady and posts the ad hook to the main looper, and onDestroy drops that post. Up
 * is resolved when tapped: findParent walks the names from getParentClassNamesArray and loads the
 * first usable class, and ParentChecker answers the same question for any Context.
 */
package com.dev.app.amal.mahire;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's layout and its Toolbar as the action bar, shows
 * Up only when a parent screen is reachable, and calls the screen's hooks: the controls colours
 * once the screen has built its controls, and the delayed ad load once after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final String TAG = "AndromoActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove this exact Runnable; a screen destroyed before the
     * loop reaches it never gets onDelayedAdLoad.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called inside onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Fully qualified class names of the screens that Up may lead to. */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /** True for a screen opened from another one (Up returns to it); false for a top-level one. */
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** True when the base should colour the status bar itself. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** Called once, after creation; screens load their ad here. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called once the screen's controls exist, with the controls' background colour and their
     * icon colour; -1 means "none" (the icon colour then comes from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById(R.id.toolbar), or the lookup would find
        // nothing and no action bar would be installed.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view skips this set-up; setToolbarTitle then falls back
            // to setTitle if no support action bar exists.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is not null right after setSupportActionBar;
                // isParentReachable returns false unless overridden, so Up is hidden by default.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
        {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has returned, so its controls exist: they take the toolbar colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posted instead of called, so onDelayedAdLoad runs on the UI thread after onPostCreate
        // returns, once per creation.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // No analytics service is linked: the screen view is logged.
        Log.i(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super.onDestroy so a still-queued ad hook cannot run on a destroyed
        // screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(titleRes);
        }
        else
        {
            setTitle(titleRes);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its own menu. The flag asks for the
     * base's own items; the base has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = findParent(this);
            // A detail screen returns to the screen that opened it; a top-level one opens its parent.
            if (parent != null && !isDetailActivity())
            {
                // CLEAR_TOP removes screens stacked above an existing instance of the parent
                // instead of piling a new one on top.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs in every case: a detail screen, or one whose parent cannot be loaded,
            // simply closes and reveals whatever is below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent screen named for ctx whose class loads and is not ctx's own, or null. */
    private static Class<?> findParent(Context ctx)
    {
        // A screen may override the array to name its own parents; a plain Context falls back to
        // the shared resource array.
        String[] names = ctx instanceof AndromoActivity ?
                ((AndromoActivity) ctx).getParentClassNamesArray() :
                ctx.getResources().getStringArray(R.array.activity_000_classes);
        for (String name : names)
        {
            // Blank entries and the caller's own class are skipped so Up never reopens the same
            // screen. Example: names {"", "a.Main", "a.List"} asked from a.Main skip the first two
            // and return a.List.
            if (name == null || name.isEmpty() || name.equals(ctx.getClass().getName()))
            {
                continue;
            }
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                // A name that does not load is logged and the search moves on; only when every
                // entry fails is the result null.
                Log.w(TAG, "Parent screen not found: " + name);
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent that Up can reach. */
    public static class ParentChecker
    {
        /** style names the navigation style; all screens use "material", whose Up is the same. */
        public boolean isReachable(Context ctx, String style)
        {
            // style does not affect the result; a screen is reachable when findParent, with the
            // same array and self-exclusion that Up uses, finds a loadable class.
            return findParent(ctx) != null;
        }
    }
}
