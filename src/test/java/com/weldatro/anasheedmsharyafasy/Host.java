package com.weldatro.anasheedmsharyafasy;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start: creates each of the app's services once,
 * hands the bound ones' binders to bindService, and delivers the start intents that the app
 * records, as the system would.
 */
public final class Host {
    /** The length, in ms, that the device's media player reports for any source. */
    public static int duration = 10000;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The actions of the intents that the app binds each service with; a bind matches on them. */
    private static final Map<Class<?>, String[]> bindActions = new HashMap<>();

    static {
        bindActions.put(AudioService.class, new String[]{"com.weldatro.anasheedmsharyafasy.audio.action.START",
                "com.weldatro.anasheedmsharyafasy.audio.action.PLAY"});
        bindActions.put(AudioCacheService.class, new String[]{"com.weldatro.anasheedmsharyafasy.AudioCache.action.START"});
    }
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's part: a media player that prepares any source, and mounted storage. */
    public static void device() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The one instance of the service, created on first use with its binder registered for its binds. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app(), cls)).create();
            services.put(cls, controller);
            String[] actions = bindActions.get(cls);
            for (int i = 0; actions != null && i < actions.length; i++) {
                Intent intent = new Intent(actions[i], null, app(), cls);
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app(), cls), controller.get().onBind(intent));
            }
        }
        return (T) controller.get();
    }

    /**
     * Delivers every recorded start intent to its service and idles the main looper until nothing
     * is left. An IntentService handles its queue before the next intent; one that stopped itself
     * is destroyed, as nothing binds it.
     */
    public static void run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Service service = service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(cls).destroy();
                }
            }
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    public static ActivityController<Audio627107> launch() {
        return launch(launchIntent());
    }

    /** The intent the launcher starts the app with: its MAIN/LAUNCHER activity. */
    public static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity that the intent names, as the launcher would, and runs what it starts. */
    public static ActivityController<Audio627107> launch(Intent intent) {
        ActivityController<Audio627107> controller = open(intent);
        run();
        return controller;
    }

    /** The activity as it first shows, its services bound but none of its start intents delivered. */
    public static ActivityController<Audio627107> open(Intent intent) {
        device();
        service(AudioCacheService.class);
        service(AudioService.class);
        return Robolectric.buildActivity(Audio627107.class, intent).setup();
    }

    /** Forgets the services and the app's static state, which outlives a test in the sandbox. */
    public static void reset() {
        services.clear();
        duration = 10000;
        Audio627107_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        // A fresh manager, so no receiver of an earlier test's activity answers this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ConnectivityChecker.init(app());
    }
}
