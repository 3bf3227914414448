/*
 * Gives the app's display name from its label string resource when it has one, and otherwise from
 * the label the package manager loads.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The string resource of the app's label, or 0 when it has a plain label. */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId)
    {
        // A labelRes of 0 means there is no resource id, so the label is loaded instead of calling
        // getString with 0.
        return (appNameResId != 0) ? context.getString(appNameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
