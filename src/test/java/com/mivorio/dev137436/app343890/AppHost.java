package com.mivorio.dev137436.app343890;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host side of Robolectric: on its own it only records the services that the app starts and
 * binds. This creates each service once, hands the screen the real binders, and delivers every
 * started intent to its service, as the system would.
 */
final class AppHost {
    static final String PREFIX = "com.mivorio.dev137436.app343890.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Robolectric lists a bind with BIND_AUTO_CREATE among the started services; these intents are
     * only ever bound, so they are not delivered as starts.
     */
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    AppHost() {
        // AsyncTasks run their background part at once; their results still come through the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowApplication shadowApp = shadowOf(app);
        bindOnly.add(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        bindable(shadowApp, bindOnly.get(0));
        bindable(shadowApp, bindOnly.get(1));
        bindable(shadowApp, new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class));
    }

    /**
     * Every media source prepares, and plays for the given length.
     */
    static void playableMedia(int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    static DataSource source(String uri) {
        return DataSource.toDataSource(uri);
    }

    private void bindable(ShadowApplication shadowApp, Intent intent) {
        Service service = service(intent.getComponent());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass));
    }

    private Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /**
     * Delivers started intents until none is left, letting each IntentService's worker and the
     * main looper finish what they were given.
     */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isBindOnly(intent)) {
                continue;
            }
            Service service = service(intent.getComponent());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
