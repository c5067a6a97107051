/*
 * The constructor sets up the Robolectric device once. After that, service() and controller() keep
 * one created controller per service class in a map. runStartedServices() drains the shadow
 * application's queue of started intents into those controllers with a rising start id. waitFor()
 * repeats that drain and a main-looper idle until a condition holds or fifteen seconds pass.
 * launch(), startScreen() and open() turn intents into set-up activities, and find() searches a
 * view tree for the controls the tests need.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

/**
 * Android's part of running the app under Robolectric, for the start and the tests. It delivers
 * each intent that starts a service to the one instance of that service, binds AudioService,
 * gives the device mounted external storage, serves the remote tracks from the stand-in server on 127.0.0.1, and tells the shadow MediaPlayer
 * what the device's decoder would report: every track lasts TRACK_MILLIS, the live stream an hour.
 */
public final class AppHost {
    /**
     * Duration that every source except STREAM_URL reports to the shadow player; tests idle past
     * it to reach a track's end.
     */
    static final int TRACK_MILLIS = 5000;
    static final String STREAM_URL = "http://127.0.0.1:" + StreamServer.DEFAULT_PORT + "/stream";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class, never removed, so every started intent and every service() call
     * reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared across all services and only ever increased, so the first delivered intent gets 1.
     */
    private int startId;

    public AppHost() throws IOException {
        StreamServer.ensureRunning(StreamServer.DEFAULT_PORT);
        // A device with its external storage in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An asset is known by its place in the package, as a device's decoder knows its file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only a source equal to the STREAM_URL data source gets an hour. The second argument, 0,
        // is the preparation delay, so prepare completes without waiting. Assets reach this
        // provider under the asset@offset string set just above, which the tests rebuild from
        // openFd(...).getStartOffset().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(STREAM_URL)) ? 3600000 : TRACK_MILLIS, 0));
        AudioService audioService = service(AudioService.class);
        // The binder comes from onBind of the instance service() returns, so a screen's
        // bindService reaches the object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The running instance of a service, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // buildService(...).create() runs onCreate once, on the first request for a class.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * Delivers the intents started so far to their services.
     */
    void runStartedServices() {
        // getNextStartedService removes each intent it returns, so intents a service starts while
        // handling one are delivered in this same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the launcher activity through the MAIN/LAUNCHER intent.
     */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The package manager picks the activity declared for MAIN/LAUNCHER; its package and class
        // name then address the intent that open() builds.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        return open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
    }

    /**
     * Chooses the screen in the launcher's list by its label, as a user does, and waits until the
     * screen shows its playlist.
     */
    ActivityController<? extends Activity> openScreen(Activity launcher, String className) throws Exception {
        ActivityController<? extends Activity> screen = startScreen(launcher, className);
        RecyclerView rows = find(screen.get().getWindow().getDecorView(), RecyclerView.class);
        // Waits for laid-out children as well as adapter items, so a row view exists to click or
        // read.
        waitFor("the playlist", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
        return screen;
    }

    /**
     * Chooses the screen in the launcher's list by its label and opens it, without waiting.
     */
    ActivityController<? extends Activity> startScreen(Activity launcher, String className) throws Exception {
        ListView list = find(launcher.getWindow().getDecorView(), ListView.class);
        PackageManager packageManager = app.getPackageManager();
        String label = packageManager.getActivityInfo(new ComponentName(app, className), 0).loadLabel(packageManager).toString();
        int position = 0;
        // Position counts from 0 up to the first entry whose item equals the label.
        while (!label.equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, position);
        // The click makes the launcher start the screen; Robolectric records that intent instead
        // of starting it, and open() builds the activity from it.
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Depth-first in child order, checking the view itself first; returns the first match, or null
     * when none is in the tree.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main thread's work and the started services until the condition holds.
     */
    void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline of fifteen seconds, checked only after the condition has failed.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Services go first so intents started during the last idle are handled, and the idle
            // then runs whatever they posted to the main thread.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // Gives background threads, such as downloads, time to move on, since idling the
                // looper does not advance them.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
