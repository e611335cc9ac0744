package com.elvaren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.RepostAdapter;
import com.elvaren.holder.RepostHolder;
import com.elvaren.util.Post;
import com.elvaren.util.PostSearch;
import com.elvaren.view.editimageview.EditView;
import com.elvaren.view.repostsettingview.RepostSettingsViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * J10: the editor opened from the repost screen's "open editor" setting; a crop and a text come
 * back into the repost page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageDialogTest {
    static {
        TestServer.start();
    }

    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cropAndTextComeBackIntoTheRepostPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Post[] found = new Post[1];
        PostSearch.searchLink(main, "https://www.instagram.com/p/B1osloFerry/", new PostSearch.LinkSearchCallback() {
            @Override
            public void onComplete(Post post) {
                found[0] = post;
            }

            @Override
            public void onCanceled(String why) {
            }
        });
        TestServer.idleUntil(() -> found[0] != null);
        main.openShare(found[0]);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        RepostHolder holder = ((RepostAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getHolderForItem(0);
        TestServer.idleUntil(() -> holder.repostBitmap != null);
        Bitmap origin = holder.sharingImage.origin;

        RecyclerView settings = screen.findViewById(R.id.recyclerView);
        ((RepostSettingsViewHolder) settings.findViewHolderForAdapterPosition(0)).button.performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        idle();
        EditView editView = editor.findViewById(R.id.editView);

        // The square picture fills the width: drag the crop band's bottom edge up a quarter.
        editor.findViewById(R.id.crop).performClick();
        float bottom = (editView.getHeight() + editView.getWidth()) / 2f;
        touch(editView, MotionEvent.ACTION_DOWN, bottom);
        touch(editView, MotionEvent.ACTION_MOVE, bottom - editView.getWidth() / 4f);
        touch(editView, MotionEvent.ACTION_UP, bottom - editView.getWidth() / 4f);
        editor.findViewById(R.id.saveCrop).performClick();
        for (String text : new String[]{"Oops", "Hi"}) {
            editor.findViewById(R.id.text).performClick();
            idle();
            ((EditText) editor.findViewById(R.id.editText)).setText(text);
            editor.findViewById(R.id.saveText).performClick();
            idle();
            assertEquals(2, editView.getLayerCount());
            if (text.equals("Oops")) {
                editor.findViewById(R.id.undo).performClick();
                assertEquals(1, editView.getLayerCount());
            }
        }
        View save = editor.findViewById(R.id.saveButton);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();

        // The top three quarters of the picture, with the text over it, now make the repost page.
        Bitmap edited = holder.editedBitmap;
        assertEquals(origin.getWidth(), edited.getWidth());
        assertEquals(origin.getHeight() * 3 / 4, edited.getHeight());
        assertFalse(edited.sameAs(Bitmap.createBitmap(origin, 0, 0, edited.getWidth(), edited.getHeight())));
        TestServer.idleUntil(() -> holder.repostBitmap.getHeight() == edited.getHeight());
        assertEquals(edited.getHeight(), holder.repostBitmap.getHeight());
    }
}
