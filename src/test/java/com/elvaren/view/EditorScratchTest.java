package com.elvaren.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.view.editimageview.EditView;
import com.elvaren.view.editimageview.EmojiReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScratchTest {
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
    static void png(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void scratch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(40, 120, 200));
        EditImageDialog d = new EditImageDialog(main, bmp, false);
        d.show();
        idle();
        View root = d.getWindow().getDecorView();
        png(root, "ed_zoom");
        d.findViewById(R.id.draw).performClick();
        idle();
        VerticalSeekBar bar = d.findViewById(R.id.sizeBar);
        System.err.println("bar " + bar.getWidth() + "x" + bar.getHeight() + " progress " + bar.getProgress() + " vis " + bar.getVisibility());
        final boolean[] from = new boolean[1];
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 4f, 0));
        System.err.println("after drag progress " + bar.getProgress());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, bar.getHeight() / 4f, 0));
        d.findViewById(R.id.marker).performClick();
        EditView ev = d.findViewById(R.id.editView);
        ev.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 150, 0));
        ev.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 250, 300, 0));
        ev.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 250, 300, 0));
        idle();
        png(root, "ed_draw");
        System.err.println("layers " + ev.getLayerCount() + " raw " + EmojiReader.getEmojis(main).size());
        d.onBackPressed();
        idle();
        d.findViewById(R.id.sticker).performClick();
        idle();
        ViewPager sp = d.findViewById(R.id.stickerPager);
        System.err.println("sticker pages " + sp.getAdapter().getCount());
        png(root, "ed_sticker");
        RecyclerView rv = (RecyclerView) ((ViewPager) sp).getChildAt(0);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.emoji).performClick();
        idle();
        System.err.println("layers after emoji " + ev.getLayerCount());
        d.findViewById(R.id.text).performClick();
        idle();
        ((android.widget.EditText) d.findViewById(R.id.editText)).setText("Hello\nworld");
        d.findViewById(R.id.textStyle).performClick();
        idle();
        png(root, "ed_text");
        d.findViewById(R.id.saveText).performClick();
        idle();
        png(root, "ed_final");
        System.err.println("layers final " + ev.getLayerCount());
    }
}
