/*
 * Gives activity tests a phone-like Robolectric setting: one AudioService and one
 * AudioCacheService are created up front and handed to every bind of the intents the app uses for
 * them, and settle alternates between draining the main looper and dispatching the services the
 * app has started until none remain. The constructor has to run before any activity is launched,
 * since it resets the local broadcast manager and registers the binders. Started intents reach the
 * two shared instances through onStartCommand, and every other IntentService through a fresh
 * instance whose onHandleIntent runs on the test thread.
 */
package com.Velsarel.SibadLagiTampan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * What a phone does for the app under Robolectric: binds the player and the cache to whoever asks,
 * runs the services the app starts, and the background work of its tasks.
 */
final class PhoneHost
{
    /**
     * player and cache are the only instances any bind or start reaches, so state one screen
     * leaves in them is what the next screen sees.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;

    PhoneHost()
    {
        // A phone starts each test fresh: no local broadcast manager of an earlier test's app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Any check of the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tasks run their background part at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both are created before binding, since their binders are what the binds return.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Robolectric hands a registered binder only to a bind whose intent matches the registered
        // one, so each action the app binds AudioService with is registered on its own; a bind
        // with another action finds nothing.
        for(String action : new String[] { AudioService.ACTION_START, AudioService.ACTION_PLAY })
            { bind(new Intent(action, null, app, AudioService.class), player.onBind(null)); }
        // The cache bind carries no action, the case settle uses to tell cache binds from starts.
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
    }

    private void bind(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    <T extends Activity> T launch(Class<T> screen)
    {
        return launch(screen, new Intent(app, screen));
    }

    <T extends Activity> T launch(Class<T> screen, Intent intent)
    {
        // setup() takes the activity through create, start and resume; settle then runs whatever
        // those steps started or posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs what the app has started, and the main thread's queue, until nothing is left. */
    void settle()
    {
        // At most 100 rounds, so services that keep starting each other cannot loop forever; past
        // that settle returns with work possibly still queued.
        for(int round = 0; round < 100; round++)
        {
            // Idling first lets broadcasts and posted work from the previous round run, and they
            // may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            // getNextStartedService removes each intent as it returns it, so every intent is
            // looked at once.
            for(Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService())
            {
                // Robolectric lists a bind among the started services, and a bind starts nothing:
                // a cache bind has no action, and a play intent that is also bound comes twice.
                boolean bind = (!started.isEmpty() && (intent == started.get(started.size() - 1))) ||
                        ((intent.getAction() == null) &&
                         intent.getComponent().getClassName().equals(AudioCacheService.class.getName()));
                if(!bind)
                    { started.add(intent); }
            }
            // Returning here leaves nothing queued, since the looper was drained just before the
            // check.
            if(started.isEmpty())
                { return; }
            // A cancel takes effect as it arrives, before the queued work it cancels runs.
            for(Intent intent : started)
            {
                // Only actions ending in action.CANCEL go ahead of the rest; run skips them later
                // for services other than the two shared ones, so each is handled once.
                if( (intent.getAction() != null) && intent.getAction().endsWith("action.CANCEL") )
                    { service(intent).onStartCommand(intent, 0, 1); }
            }
            for(Intent intent : started)
                { run(intent); }
        }
    }

    /**
     * Builds a new instance of the intent's component on every call, so a cancel's onStartCommand
     * and later onHandleIntent calls land on different instances; a cancel can only affect that
     * work through state the instances share.
     */
    private static IntentService service(Intent intent)
    {
        try
        {
            return Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class), intent).create().get();
        }
        catch(ClassNotFoundException e)
        {
            // The checked exception is rethrown as an AssertionError so the test fails at once.
            throw new AssertionError(e);
        }
    }

    private void run(Intent intent)
    {
        // Every started intent must name its component; the name is read here without a null
        // check.
        String name = intent.getComponent().getClassName();
        if(name.equals(AudioService.class.getName()))
            { player.onStartCommand(intent, 0, 1); }
        else if(name.equals(AudioCacheService.class.getName()))
            { cache.onStartCommand(intent, 0, 1); }
        else if( (intent.getAction() == null) || !intent.getAction().endsWith("action.CANCEL") )
        {
            try
            {
                IntentService instance = service(intent);
                // getDeclaredMethod looks only at the class itself, so each service must declare
                // onHandleIntent rather than inherit it; it then runs synchronously on the test
                // thread.
                Method handle = instance.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, intent);
            }
            catch(ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
