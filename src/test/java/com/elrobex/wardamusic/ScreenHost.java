/*
 * Plays the Android host's part when a test drives the Audio559915 screen under Robolectric. It
 * creates one AudioService and one AudioCacheService and registers the binder each returns for the
 * intents the screen binds with. start then sets up the activity and run drains Robolectric's
 * queue of started services. Each start goes to the matching running instance, or to a fresh
 * instance of any other class, which is run as an IntentService. The LocalBroadcastManager is
 * reset to the current application before the services exist, and started records every action in
 * the order it was taken from the queue.
 */
package com.elrobex.wardamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the screen under Robolectric, as Android would: binds the screen's
 * two services to one running instance each, and runs every service that the app starts.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one running instance that both the bound connection and every start command reach, so
     * state set through either path is seen by the other.
     */
    final AudioService audio;
    final AudioCacheService cache;

    ScreenHost() {
        // Done before the services are created, so any receiver they register while being created
        // lands in this application's manager and not in one left over from an earlier test.
        broadcasts(app);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        // Each intent the screen may bind with gets the binder of the already created instance, so
        // the screen's connection talks to the same object that run sends start commands to.
        bind(shadow, new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bind(shadow, new Intent("com.elrobex.wardamusic.audio.action.START", null, app, AudioService.class), audio);
        bind(shadow, new Intent(app, AudioCacheService.class), cache);
    }

    /**
     * The app's LocalBroadcastManager. It keeps one instance per process, with the receivers of
     * earlier tests' screens and services, so a test's new application gets a new one.
     */
    static LocalBroadcastManager broadcasts(Context app) {
        // Compares the context stored in the process-wide instance with this application; only
        // when they differ is the static instance cleared, so the following getInstance builds a
        // fresh manager for app, while a second call in the same test keeps its receivers.
        if (ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mAppContext") != app)
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return LocalBroadcastManager.getInstance(app);
    }

    private static void bind(ShadowApplication shadow, Intent intent, Service service) {
        // onBind is called here once per intent, before the screen exists, and its result is
        // handed out for every later bind with that intent.
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * The last activity built by start; tests use it to pause, stop, destroy or recreate the
     * screen.
     */
    ActivityController<Audio559915> controller;
    /** The actions of the intents run so far */
    final List<String> started = new ArrayList<String>();

    /**
     * setup takes the activity through create, start and resume; run then handles whatever
     * services the screen started while doing so.
     */
    Audio559915 start() {
        controller = Robolectric.buildActivity(Audio559915.class).setup();
        run();
        return controller.get();
    }

    /** Runs posted work and the started services until nothing more is started. */
    void run() {
        // Idled first so posted work that starts services has run before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bind intents among the started ones; the screen binds the audio
            // service with START and the cache service with no action, and starts the cache
            // service with its START.
            started.add(intent.getAction());
            ComponentName component = intent.getComponent();
            if (component.getClassName().equals(AudioService.class.getName())) {
                // The START intent is the audio bind intent, so it is skipped; any other action,
                // such as PLAY, is delivered with flags 0 and start id 1.
                if (!"com.elrobex.wardamusic.audio.action.START".equals(intent.getAction()))
                    audio.onStartCommand(intent, 0, 1);
            } else if (component.getClassName().equals(AudioCacheService.class.getName())) {
                // A null action marks the cache bind intent, which is not a start.
                if (intent.getAction() != null)
                    cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is run as a new IntentService for this one intent.
                runIntentService(component.getClassName(), intent);
            }
            // Idling after each intent lets work posted by its handling start further services,
            // and the loop only ends once the queue is empty.
            ShadowLooper.idleMainLooper();
        }
    }

    // An IntentService handles each intent on a fresh instance, as after the system starts it
    static void runIntentService(String className, Intent intent) {
        try {
            // A class that is not a Service fails here with ClassCastException, which is not
            // caught.
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod only finds an onHandleIntent declared by the class itself, not one
            // it inherits; setAccessible lets a protected method be called.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            // Destroyed after the one intent, so no instance is reused between starts.
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError so the test fails instead of going on
            // with a service that never ran.
            throw new AssertionError(e);
        }
    }
}
