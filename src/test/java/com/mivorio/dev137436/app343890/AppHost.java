package com.mivorio.dev137436.app343890;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Adapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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
    private final List<Class<?>> bound = Arrays.asList(AudioService.class, AudioCacheService.class);
    private int startId;

    AppHost() {
        newProcess();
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
     * Robolectric starts each test with a new application but keeps the app's and the support
     * library's static state; a new process has none of it.
     */
    private static void newProcess() {
        try {
            clear(LocalBroadcastManager.class, "mInstance");
            clear(AudioCacheService.class, "cachesByName");
            clear(AudioService.class, "instance");
            Radio61383_PlaylistManager.setCurrentPlaylist(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String staticField) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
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

    /**
     * Long-presses a row of the screen's list and gives the entries of the context menu it opens.
     */
    static List<String> contextMenu(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return entries;
    }

    /**
     * Picks the entry with this text from a row's context menu; what it starts is not delivered yet.
     */
    static void pick(Activity activity, int row, String entry) {
        List<String> entries = contextMenu(activity, row);
        if (!entries.contains(entry)) {
            throw new AssertionError("no " + entry + " in " + entries);
        }
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(entries.indexOf(entry));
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
     * Delivers started intents until none is left, letting each service finish what it was given.
     */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!isBindOnly(intent)) {
                finish(deliver(intent));
            }
        }
    }

    /**
     * Hands a started intent to its service on the main thread, without waiting for the service's
     * worker.
     */
    Service deliver(Intent intent) {
        Service service = service(intent.getComponent());
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /**
     * Destroys a service that stopped itself and that nothing binds, as the system does; else lets
     * an IntentService's worker and the main looper finish.
     */
    void finish(Service service) {
        if (service instanceof IntentService && !shadowOf(service).isStoppedBySelf()) {
            shadowOf(workerLooper((IntentService) service)).idle();
        }
        if (shadowOf(service).isStoppedBySelf() && !bound.contains(service.getClass())) {
            services.remove(service.getClass().getName());
            service.onDestroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's own managed dialogs, as on a device: Robolectric's stand-in for them neither
     * dismisses a dialog on removeDialog nor keeps the dialogs in the saved state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(RealActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(RealActivity.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface RealActivity {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void removeDialog(int id);
    }
}
