package com.elvaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.elvaren.video.VideoLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Starts the stand-in server (stubs/server) on a free port with the sample data, once per class
 * loader, and points ShareUrlConstants.SERVER and CAMPAIGN at it. Call start() before anything loads
 * ShareUrlConstants, e.g. from a static block of the test class.
 */
public class TestServer {
    private static final File DATA = new File("stubs/server/data");
    private static int port;

    public static synchronized int start() {
        if (port == 0) {
            try {
                port = StandInServer.start(DATA, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            System.setProperty("elvaren.server", "http://127.0.0.1:" + port);
            System.setProperty("elvaren.campaign", "http://127.0.0.1:" + port);
        }
        return port;
    }

    /**
     * Runs the code with the server down (nothing listens on its port), then brings it back.
     */
    public static void whileDown(Runnable code) throws IOException {
        StandInServer.stop();
        try {
            code.run();
        } finally {
            StandInServer.start(DATA, port);
        }
    }

    /**
     * Idles the main looper until done is true, for at most 10 s.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The video loader and FileProvider keep an earlier test's dirs, which Robolectric deletes after
     * it: forgets them.
     */
    public static void forgetCachedDirs() throws Exception {
        Field instance = VideoLoader.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
