/*
 * Subclasses answer the abstract questions (toolbar, parent, window colour, analytics names) and
 * supply their layout, and the base wires up the action bar in onCreate and the theme colours in
 * onPostCreate. The order of calls is fixed: setContentView() runs before the toolbar lookup, and
 * onToolbarSwatchReady runs only after the subclass's onCreate has finished. NavigationHelper
 * decides whether Up can be reached from two things: whether the screen is its task's root, and
 * which class names the screen lists as parents.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's own layout through setContentView(),
 * makes the layout's Toolbar the action bar when the screen wants one, and shows Up when a parent
 * screen can be reached; Up finishes the screen. Once the screen is created, the toolbar colours
 * of the theme are handed to onToolbarSwatchReady. The analytics getters feed no analytics
 * service.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Fully qualified class names; NavigationHelper skips the screen's own name and any name
     * Class.forName cannot load.
     */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; onCreate calls it before looking for the toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before findViewById below, or R.id.toolbar is not yet in the view tree and
        // no toolbar is installed.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is allowed; the screen then keeps whatever action bar
            // its theme gives.
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // Read after the possible setSupportActionBar, so Up is set on the installed toolbar; null
        // when the theme has no action bar and no toolbar was set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Called here, not in onCreate, because the screens look up views that their own onCreate
        // inflates after super.onCreate. -1 stands for a colour the theme does not give.
        int textColor = -1;
        // The code treats 0 as "no toolbar theme", and the text colour then stays -1.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the Up arrow enabled in onCreate; finishing the screen shows the
        // previous screen in the task instead of starting a parent.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screens add their own items to the inflated menu; the base adds none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        // Not an override: it delegates to the framework's one-argument onCreateOptionsMenu and
        // returns that result.
        return super.onCreateOptionsMenu(menu);
    }

    /** Receives the toolbar's background and text colours; -1 means the theme gives none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    /** Called by screens that load their banner late; there is no ad service to wait for. */
    public void onDelayedAdLoad()
    {
    }

    public void setToolbarTitle(int titleResId)
    {
        // Activity.setTitle also reaches the support action bar once one has been set.
        setTitle(titleResId);
    }

    public static class NavigationHelper
    {
        /**
         * A parent is reachable when the screen was opened from another screen (it is not its
         * task's root) and one of its parent classes, other than its own, exists in the app.
         */
        public boolean isParentReachable(Activity activity, String style)
        {
            // A task root has no screen beneath it, so finishing it on Up would leave the task
            // rather than go back.
            if (activity.isTaskRoot())
                return false;
            // Precondition: activity must be an AndromoActivity, or this cast throws
            // ClassCastException.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                if (className.equals(activity.getClass().getName()))
                    continue;
                try
                {
                    // Only loadability is tested: the first loadable name other than the screen's
                    // own makes the answer true.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e)
                {
                    // not in this app
                }
            }
            // This is also the answer for an empty parent array.
            return false;
        }
    }
}
