/*
 * Runs each screen's setup in a fixed order: onCreate does the platform setup, then the subclass's
 * setContentView, then the action bar, and onPostCreate later reads the theme colour for
 * onToolbarSwatchReady. Up is decided in one place, getParentClass. Both onCreate, which shows the
 * arrow, and onOptionsItemSelected, which acts on it, consult it, so the arrow and its action
 * agree. Pressing Up starts the parent with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content and title in the action bar, offers Up to
 * a listed parent screen, and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Sets the screen's content view; called from onCreate before it returns. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Whether Up to a parent screen may be offered. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up returns to, the first that exists being used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's colours are known; -1 means a colour was not given. */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
    }

    /** Called when ads may be loaded after the screen has started. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout after the platform setup, so views it looks up later in its
        // own onCreate already exist.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // A hidden bar still gets its Up setting below, so the arrow state is right if the bar
            // is shown later.
            if(!isToolbarEnabled())
                { actionBar.hide(); }
            // The arrow shows only when isParentReachable is true and a listed parent class loads.
            actionBar.setDisplayHomeAsUpEnabled(getParentClass() != null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // The attribute is resolved through the theme with references followed. If the theme lacks
        // it, the swatch passed on is -1, and the title colour is always -1 from here.
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        onToolbarSwatchReady(found ? value.data : -1, -1);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            { actionBar.setTitle(titleId); }
    }

    /** Finishes the screen's options menu after it has inflated its own items into it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Class<?> parent = getParentClass();
        // Only the home button with a parent found is handled here. Anything else, including home
        // when no parent was found, goes to the platform.
        if((item.getItemId() == android.R.id.home) && (parent != null))
        {
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP brings an existing parent in the task to the front and closes the screens
            // above it, instead of stacking a new copy. finish then drops this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first listed parent screen that exists, or null when Up is not offered. */
    private Class<?> getParentClass()
    {
        if(!isParentReachable())
            { return null; }
        // Names are tried in array order and the first that loads wins, e.g. [A, B] with A absent
        // gives B. An empty array, or every name missing, gives null.
        for(String className : getParentClassNamesArray())
        {
            try
            {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e)
            {
                // Not in this build; try the next one.
            }
        }
        return null;
    }

    /** Tells whether Up can be shown under a theme. */
    public static class ParentReachability
    {
        /** The "material" theme has the Up arrow from Lollipop on; other themes always do. */
        public boolean isReachable(Context context, String themeName)
        {
            // Example: "material" on API 19 gives false and on API 21 gives true. Any other name,
            // including null, gives true.
            return !"material".equals(themeName) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        }
    }
}
