package com.Velsarel.SibadLagiTampan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * What a phone does for the app under Robolectric: binds the player and the cache to whoever asks,
 * runs the services the app starts, and the background work of its tasks.
 */
final class PhoneHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    PhoneHost()
    {
        // Tasks run their background part at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for(String action : new String[] { AudioService.ACTION_START, AudioService.ACTION_PLAY })
            { bind(new Intent(action, null, app, AudioService.class), player.onBind(null)); }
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
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs what the app has started, and the main thread's queue, until nothing is left. */
    void settle()
    {
        Intent last = null;
        for(int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if(intent == null)
                { return; }
            // Robolectric lists a bind among the started services, and a bind starts nothing: a
            // cache bind has no action, and a play intent that is also bound comes twice.
            boolean bind = (intent == last) || ((intent.getAction() == null) &&
                    intent.getComponent().getClassName().equals(AudioCacheService.class.getName()));
            if(!bind)
                { run(intent); }
            last = intent;
        }
    }

    private void run(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if(component.getClassName().equals(AudioService.class.getName()))
            { player.onStartCommand(intent, 0, 1); }
        else if(component.getClassName().equals(AudioCacheService.class.getName()))
            { cache.onStartCommand(intent, 0, 1); }
        else
        {
            try
            {
                Class<? extends IntentService> service = Class.forName(component.getClassName())
                        .asSubclass(IntentService.class);
                IntentService instance = Robolectric.buildIntentService(service, intent).create().get();
                instance.onStartCommand(intent, 0, 1);
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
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
