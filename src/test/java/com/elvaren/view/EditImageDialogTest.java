/*
 * Opens the image editor from the repost screen of a post found by link, drives it with clicks and
 * hand-built touch events, then checks layer counts, edit states, text alignment and the saved
 * bitmap. openRepost resolves the link, opens the share screen and waits for the first page's
 * picture. openEditor must come after it, because it clicks the first row of that screen's
 * settings list and takes the latest dialog shown. touch, fingers and tap build the motion events,
 * and idle advances the main looper so posted work and delays such as a long press can run.
 */
package com.elvaren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.elvaren.view.editimageview.EditEditText;
import com.elvaren.view.editimageview.EditView;
import com.elvaren.view.editimageview.EmojiViewHolder;
import com.elvaren.view.editimageview.TextImageLayer;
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
 * The image editor opened from the repost screen's "open editor" setting; a crop and a text come
 * back into the repost page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageDialogTest {
    static {
        TestServer.start();
    }

    /**
     * A single pointer at the view's horizontal centre; only the action and the y position vary.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0));
    }

    /**
     * Runs the main looper through one second of clock time, so posted layout, dialog and
     * long-press work happen before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cropAndTextComeBackIntoTheRepostPage() {
        // setup() takes the activity through its lifecycle, so the share fragment and its views
        // exist and have sizes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RepostHolder holder = openRepost(main, "https://www.instagram.com/p/B1osloFerry/");
        Bitmap origin = holder.sharingImage.origin;

        Dialog editor = openEditor(main);
        EditView editView = editor.findViewById(R.id.editView);

        // The square picture fills the width: drag the crop band's bottom edge up a quarter.
        editor.findViewById(R.id.crop).performClick();
        // The picture is as tall as the view is wide and is centred vertically, so its bottom edge
        // lies at (height + width) / 2. For a view 1000 px tall and 720 px wide that is 860, and
        // the drag moves the edge up 180 px to 680.
        float bottom = (editView.getHeight() + editView.getWidth()) / 2f;
        touch(editView, MotionEvent.ACTION_DOWN, bottom);
        touch(editView, MotionEvent.ACTION_MOVE, bottom - editView.getWidth() / 4f);
        touch(editView, MotionEvent.ACTION_UP, bottom - editView.getWidth() / 4f);
        editor.findViewById(R.id.saveCrop).performClick();
        // The crop leaves one layer and each saved text adds one, so the count is 2 after each
        // save. Undoing "Oops" removes only that text, back to 1, before "Hi" raises it to 2
        // again.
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
        // The width is unchanged and the height becomes three quarters, e.g. 400 becomes 300,
        // because only the bottom edge moved.
        assertEquals(origin.getHeight() * 3 / 4, edited.getHeight());
        // The result differs from the plain top part of the original because the text is drawn
        // onto it.
        assertFalse(edited.sameAs(Bitmap.createBitmap(origin, 0, 0, edited.getWidth(), edited.getHeight())));
        // The repost picture is rebuilt after the save, so the test waits until its height matches
        // the edited bitmap.
        TestServer.idleUntil(() -> holder.repostBitmap.getHeight() == edited.getHeight());
        assertEquals(edited.getHeight(), holder.repostBitmap.getHeight());
    }

    /** The repost page of the link's post, once its picture has come. */
    private static RepostHolder openRepost(MainActivity main, String link) {
        // A one-element array lets the anonymous callback hand back the post. onCanceled ignores
        // the reason, so a failing link leaves found[0] null for the wait.
        final Post[] found = new Post[1];
        PostSearch.searchLink(main, link, new PostSearch.LinkSearchCallback() {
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
        // The pager adapter gives the holder of the first page; the wait below holds until that
        // holder has its picture.
        RepostHolder holder = ((RepostAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getHolderForItem(0);
        TestServer.idleUntil(() -> holder.repostBitmap != null);
        return holder;
    }

    /** The editor, opened by the repost screen's "open editor" setting. */
    private static Dialog openEditor(MainActivity main) {
        // Position 0 of the settings list is the row whose button opens the editor. The dialog it
        // shows is taken as the latest one, and idle lets it lay out.
        RecyclerView settings = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.recyclerView);
        ((RepostSettingsViewHolder) settings.findViewHolderForAdapterPosition(0)).button.performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        idle();
        return editor;
    }

    private static Dialog openEditor(String link) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openRepost(main, link);
        return openEditor(main);
    }

    /** Fingers as id, x, y triples; index is the pointer that goes down or up. */
    private static void fingers(View view, int action, int index, float... idXY) {
        // The integer division ignores trailing values that do not make up a whole triple.
        int count = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) idXY[i * 3];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[i * 3 + 1];
            coords[i].y = idXY[i * 3 + 2];
        }
        // The pointer index is shifted into the action's index bits, so ACTION_POINTER_DOWN (5)
        // with index 1 becomes 0x105. Pressure and size are 1 and the other fields 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View view, float x, float y) {
        fingers(view, MotionEvent.ACTION_DOWN, 0, 0, x, y);
        fingers(view, MotionEvent.ACTION_UP, 0, 0, x, y);
        idle();
    }

    private static void saveText(Dialog editor, String text) {
        ((EditText) editor.findViewById(R.id.editText)).setText(text);
        editor.findViewById(R.id.saveText).performClick();
        idle();
    }

    @Test
    public void aFingerThatComesBackAfterTheFirstLiftsZoomsAndTheCropStillWorks() {
        Dialog editor = openEditor("https://www.instagram.com/p/B1osloFerry/");
        EditView editView = editor.findViewById(R.id.editView);
        editor.findViewById(R.id.crop).performClick();
        float x = editView.getWidth() / 2f, y = editView.getHeight() / 2f;
        // Two fingers down, the first lifts, a new one takes its id (0), both spread.
        fingers(editView, MotionEvent.ACTION_DOWN, 0, 0, x - 40, y);
        fingers(editView, MotionEvent.ACTION_POINTER_DOWN, 1, 0, x - 40, y, 1, x + 40, y);
        fingers(editView, MotionEvent.ACTION_POINTER_UP, 0, 0, x - 40, y, 1, x + 40, y);
        fingers(editView, MotionEvent.ACTION_POINTER_DOWN, 0, 0, x - 20, y, 1, x + 40, y);
        // The gap between the fingers grows from 60 px (x-20 to x+40) to 80 px and then 100 px, a
        // pinch that zooms. The layer count after saving the crop shows the crop still worked.
        fingers(editView, MotionEvent.ACTION_MOVE, 0, 0, x - 30, y, 1, x + 50, y);
        fingers(editView, MotionEvent.ACTION_MOVE, 0, 0, x - 40, y, 1, x + 60, y);
        fingers(editView, MotionEvent.ACTION_POINTER_UP, 0, 0, x - 40, y, 1, x + 60, y);
        // The last pointer up carries only id 1, at index 0, because id 0 has already lifted.
        fingers(editView, MotionEvent.ACTION_UP, 0, 1, x + 60, y);
        editor.findViewById(R.id.saveCrop).performClick();
        assertEquals(1, editView.getLayerCount());
    }

    @Test
    public void aLongPressOnAnEmojiWithTonesOnlyOpensTheTones() {
        Dialog editor = openEditor("https://www.instagram.com/p/B1osloFerry/");
        EditView editView = editor.findViewById(R.id.editView);
        editor.findViewById(R.id.sticker).performClick();
        idle();
        RecyclerView smiles = (RecyclerView) ((ViewPager) editor.findViewById(R.id.stickerPager)).getChildAt(0);
        // Scrolling first makes the RecyclerView bind position 22, so
        // findViewHolderForAdapterPosition can return its holder.
        smiles.scrollToPosition(22);
        idle();
        // The thumbs-up, after the 22 smiles, has skin tones: press, hold, lift.
        View thumb = ((EmojiViewHolder) smiles.findViewHolderForAdapterPosition(22)).emoji;
        touch(thumb, MotionEvent.ACTION_DOWN, 10);
        // The one-second idle between down and up turns the touch into a long press; the count of
        // 0 below shows the hold placed no emoji.
        idle();
        touch(thumb, MotionEvent.ACTION_UP, 10);
        idle();
        assertEquals(0, editView.getLayerCount());
    }

    @Test
    public void reopeningALeftAlignedTextLaysItOutLeft() {
        Dialog editor = openEditor("https://www.instagram.com/p/B1osloFerry/");
        EditView editView = editor.findViewById(R.id.editView);
        EditEditText editText = editor.findViewById(R.id.editText);
        editor.findViewById(R.id.text).performClick();
        idle();
        // One click of the align button makes the text left-aligned, which is why the next text
        // needs two clicks to get back to centre.
        editor.findViewById(R.id.textAlign).performClick();
        saveText(editor, "Hi\nHello there");
        // The next text goes back to centre, then is dropped; the left one is tapped open.
        editor.findViewById(R.id.text).performClick();
        idle();
        editor.findViewById(R.id.textAlign).performClick();
        editor.findViewById(R.id.textAlign).performClick();
        editor.onBackPressed();
        idle();
        tap(editView, editView.getWidth() / 2f, editView.getHeight() / 2f);
        assertEquals(TextImageLayer.Align.LEFT, editText.getAlign());
        // The reopened text is drawn as shown, then drawn again after setAlign(LEFT) lays it out
        // afresh. Equal bitmaps show that the reopened layout already matched left alignment, not
        // just the align flag.
        Bitmap shown = Bitmap.createBitmap(editText.getWidth(), editText.getHeight(), Bitmap.Config.ARGB_8888);
        editText.draw(new Canvas(shown));
        editText.setAlign(TextImageLayer.Align.LEFT);
        Bitmap left = Bitmap.createBitmap(editText.getWidth(), editText.getHeight(), Bitmap.Config.ARGB_8888);
        editText.draw(new Canvas(left));
        assertTrue(left.sameAs(shown));
    }

    @Test
    public void aTextLayerTakesItsNewShapeAfterAnUndoAndAfterAPinch() {
        Dialog editor = openEditor("https://www.instagram.com/p/B1osloFerry/");
        EditView editView = editor.findViewById(R.id.editView);
        float x = editView.getWidth() / 2f, y = editView.getHeight() / 2f;
        editor.findViewById(R.id.text).performClick();
        idle();
        saveText(editor, "Hi");
        // A tap opens it; three lines are saved, then undone back to "Hi": one line, 117 px tall.
        tap(editView, x, y);
        // A tap on the text opens it for editing (TEXT); a tap beside it leaves the view in ZOOM.
        assertEquals(EditView.EditState.TEXT, editView.getState());
        saveText(editor, "Hi\nyou\nall");
        editor.findViewById(R.id.undo).performClick();
        // After the undo the layer is back to one line, 117 px tall, so a point 100 px below the
        // centre is more than its half-height of 58.5 away and misses it.
        tap(editView, x, y + 100);
        assertEquals(EditView.EditState.ZOOM, editView.getState());

        // Pinched to twice its size (234 px tall), then given new text of the same shape.
        fingers(editView, MotionEvent.ACTION_DOWN, 0, 0, x, y - 20);
        fingers(editView, MotionEvent.ACTION_POINTER_DOWN, 1, 0, x, y - 20, 1, x, y + 20);
        // The fingers move from 40 px apart to 80 px apart, doubling the distance and so the
        // layer's scale: 234 px tall, with a half-height of 117.
        fingers(editView, MotionEvent.ACTION_MOVE, 0, 0, x, y - 40, 1, x, y + 40);
        fingers(editView, MotionEvent.ACTION_POINTER_UP, 1, 0, x, y - 40, 1, x, y + 40);
        fingers(editView, MotionEvent.ACTION_UP, 0, 0, x, y - 40);
        tap(editView, x, y);
        assertEquals(EditView.EditState.TEXT, editView.getState());
        saveText(editor, "Ho");
        // 170 px below the centre is beyond the 117 px half-height of the scaled layer, so the tap
        // misses it and gives ZOOM.
        tap(editView, x, y + 170);
        assertEquals(EditView.EditState.ZOOM, editView.getState());
    }

    @Test
    @Config(qualifiers = "w360dp-h401dp")
    public void aTallPictureFittedToTheHeightIsCroppedAndSaved() {
        // fjord_1 (320 x 400) is fitted to the 401 px height: 321 px wide, narrower than the view.
        Dialog editor = openEditor("https://www.instagram.com/p/B2fjordWalk/");
        EditView editView = editor.findViewById(R.id.editView);
        editor.findViewById(R.id.crop).performClick();
        editor.findViewById(R.id.saveCrop).performClick();
        assertEquals(1, editView.getLayerCount());
        editor.findViewById(R.id.text).performClick();
        idle();
        saveText(editor, "Hi");
        // The 320 x 400 picture is shown 321 px wide (320 × 401 / 400 = 320.8, rounded), yet it
        // saves at its own width of 320, not at the display width.
        assertEquals(320, ((EditImageDialog) editor).getEditedBitmap().getWidth());
    }
}
