/*
 * Both hooks take their arguments and return at once, so a caller gets no banner and no side
 * effect from either.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens call it where ads would
 * load and refresh, and it shows none.
 */
final class AdHelper
{
    static void loadBannerAd(Activity activity, LinearLayout layout)
    {
    }

    static void onActivityRestart()
    {
    }
}
