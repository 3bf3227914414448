/*
 * Opens, one after another, every activity the app's manifest lists for ACTION_MAIN with the
 * launcher category, all through one PhoneHost so they share its player and cache. For each it
 * prints the entry's label and the screen's title, then the list rows as ScreenDriver reads them;
 * it asserts nothing.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher would, under Robolectric: opens each screen of the
 * manifest's launcher entries and prints what it shows. Not part of the tests; run it with
 * mvn -q test -Dtest=PhoneLauncher, the stand-in radio server running.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher
{
    @Test
    public void launchEachScreen() throws Exception
    {
        PhoneHost phone = new PhoneHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(phone.app.getPackageName());
        // setPackage limits the query to the app's own activities.
        for(ResolveInfo entry : phone.app.getPackageManager().queryIntentActivities(launcher, 0))
        {
            // Each entry's class name is loaded and narrowed to Activity; a name that is not an
            // activity fails with a ClassCastException.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            ScreenDriver user = new ScreenDriver(phone, phone.launch(screen));
            System.out.println(entry.loadLabel(phone.app.getPackageManager()) + ": " + user.screen.getTitle());
            for(String row : user.rows())
                { System.out.println("    " + row); }
        }
    }
}
