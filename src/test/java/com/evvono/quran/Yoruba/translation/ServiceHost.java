/*
 * Callers first register the classes to bind with bindable, then deliver started intents one by
 * one or call pump to drain the queue of started services. Instances are kept per class in running
 * and shared by binding and starting, so a bound service and a started one are the same object
 * until an IntentService stops itself. startId keeps counting across all services for the host's
 * lifetime.
 */
package com.evvono.quran.Yoruba.translation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it runs the app's services. Robolectric only
 * records startService and bindService; this class builds each service once with
 * Robolectric.buildService, hands its binder to bindService callers, passes started intents to
 * onStartCommand and waits for an IntentService's worker to finish. An IntentService that stopped
 * itself is destroyed, as Android does, and built again for its next intent.
 */
public final class ServiceHost {
    private final Application app;
    /**
     * One controller per service class; an entry is removed only when an IntentService stopped
     * itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Last start id given to onStartCommand; it is pre-incremented, so ids start at 1.
     */
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /**
     * Makes bindService calls for these classes connect to their instance, whatever the intent's
     * action. Robolectric matches a binder to the whole intent (or takes one default binder), so
     * its table is given a lookup that falls back to the intent's component.
     */
    @SafeVarargs
    public final ServiceHost bindable(Class<? extends Service>... classes) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            // The table is swapped only once; later calls keep the entries already in it.
            if (!(field.get(shadow) instanceof ByComponent)) {
                field.set(shadow, new ByComponent());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Class<? extends Service> cls : classes) {
            Service service = get(cls);
            ComponentName name = new ComponentName(app, cls);
            // get runs onCreate before onBind, as Android does for a bound service.
            IBinder binder = service.onBind(new Intent(app, cls));
            // The key intent holds only the component, so a bind intent that also carries an
            // action is matched through ByComponent's component fallback.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        }
        return this;
    }

    private static final class ByComponent extends HashMap<Intent.FilterComparison, Object> {
        @Override
        public Object getOrDefault(Object key, Object defaultValue) {
            // Only getOrDefault is changed; lookups through get or containsKey still need an equal
            // key.
            ComponentName wanted = ((Intent.FilterComparison) key).getIntent().getComponent();
            for (Map.Entry<Intent.FilterComparison, Object> entry : entrySet()) {
                // Linear scan: an equal key wins, otherwise the first entry whose intent names the
                // same component; an intent without a component can only match exactly.
                if (entry.getKey().equals(key) || (wanted != null && wanted.equals(entry.getKey().getIntent().getComponent()))) {
                    return entry.getValue();
                }
            }
            return defaultValue;
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // create runs onCreate once; later calls reuse this instance.
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers one intent to its service and, for an IntentService, waits for its worker. */
    public void deliver(Intent intent) throws Exception {
        // Only intents that name their component can be delivered; the component's class name
        // picks the service.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = get(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            idleWorker((IntentService) service);
            // Destroying and dropping the instance makes the next intent for this class build a
            // fresh one.
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(cls).destroy();
            }
        }
        // Idles the main looper so that replies the service posted run before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until an IntentService's worker has handled every queued intent. */
    public static void idleWorker(IntentService service) throws ReflectiveOperationException {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        // Idling the worker looper runs every queued message and returns once its queue is empty.
        shadowOf((Looper) field.get(service)).idle();
    }

    /**
     * Delivers every started intent, including the ones that services start in turn, idling the
     * main looper between them. Returns how many were delivered.
     */
    public int pump() throws Exception {
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started during deliver join the same queue, so they are delivered before pump
        // returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            count++;
        }
        return count;
    }
}
