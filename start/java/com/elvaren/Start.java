package com.elvaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.activity.MainActivity;
import stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part only. Starts the stand-in server with the sample data on a free
 * local port, points the app at it, runs MainActivity (with -Dlink=... delivered as a shared
 * text, as the share sheet delivers it), writes a PNG of each screen it shows to target/ and
 * prints what they show, then stops the server. A phone-sized screen; the app's clock runs with
 * the wall clock (Robolectric would otherwise skip ahead through running animations).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        int port = StandInServer.start(new File("stubs/server/data"), 0);
        System.setProperty("elvaren.server", "http://127.0.0.1:" + port);
        System.out.println("Stand-in server on port " + port);
        ShadowChoreographer.setPaused(true);
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            String link = System.getProperty("link", "");
            if (!link.isEmpty()) {
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            waitAWhile(4000);
            show("main", main.getWindow().getDecorView());
            int count = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    show("dialog-" + (++count) + "-" + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                }
            }
        } finally {
            StandInServer.stop();
        }
    }

    private static void waitAWhile(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void show(String name, View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Ion loads an image when it is first drawn and fades it in from the frame that first draws
        // it loaded: a frame, a wait for the loads, a frame, a wait for the fades, the one written.
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        waitAWhile(1500);
        root.draw(canvas);
        waitAWhile(500);
        bitmap.eraseColor(0);
        root.draw(canvas);
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        print(root);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
