package com.renrelin.bts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays for the app: mounted storage, a media decoder, bound local
 * services, and delivery of every started-service intent to its service (one instance a class).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(AudioService.class, "com.renrelin.bts.audio.action.START", "com.renrelin.bts.audio.action.PLAY");
        bind(AudioCacheService.class, (String) null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Answers a bind with each of these actions (the bound intents' keys) with the service's binder. */
    private void bind(Class<? extends Service> cls, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service(cls).onBind(intent));
        }
    }

    /** Delivers the intents started so far; true when there were any. */
    boolean deliver() throws ClassNotFoundException {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService's intent as a start too; the app binds the cache with
            // no action and the player with START, and neither is a start.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    || "com.renrelin.bts.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
            any = true;
        }
        return any;
    }

    /** Runs the app until done holds, or until nothing has happened for a while when done is null. */
    boolean waitFor(BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliver() || !shadowOf(Looper.getMainLooper()).isIdle();
            // Background loopers run on their own threads; idling one waits for its task, so only
            // settling waits, and waitFor(done) can deliver a CANCEL while a download runs.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && done == null) {
                    shadowOf(looper).idle();
                }
            }
            if (done != null ? done.getAsBoolean() : (quiet = busy ? 0 : quiet + 1) > 15) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    void settle() throws Exception {
        waitFor(null, 10000);
    }
}
