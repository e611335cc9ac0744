/*
 * Draws an author badge and an app logo onto a shared picture and hands the result to a listener
 * on the UI thread. getBitmapForShare downloads the picture from url with Ion. Then, on a new
 * thread, it copies that picture (or the caller-set edited bitmap) onto a fresh canvas and draws
 * the marks. getWatermark draws the same marks at once onto a blank w×h overlay. Mark sizes scale
 * with the image through RepostImageSize, and each gravity picks the corner and rotation of a
 * mark. setDefaults must be called first: with null gravities no placement branch matches, so no
 * mark is drawn.
 */
package com.elvaren.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;

public class SharingImage {
    /**
     * Set from each download result, including a failed one, and replaced by every
     * getBitmapForShare call.
     */
    public Bitmap origin;
    /**
     * When a caller sets it, getBitmapForShare draws it in place of origin and getWatermark draws
     * it under the marks.
     */
    public Bitmap edited;
    private boolean removeAuthor, removeWatermark;
    private Context context;
    /**
     * Rebuilt on every getNameBitmap call, so it always matches the latest size passed in.
     */
    private Bitmap nameBitmap;
    /**
     * Built on the first getLogoBitmap call and returned as is afterwards, so its size comes from
     * the first image or overlay drawn.
     */
    private Bitmap logoBitmap;
    /**
     * Optional; while null the name badge shows the launcher icon instead of a rounded avatar.
     */
    private Bitmap avatarBitmap;
    private String url;
    private String name;

    private Gravity authorGravity;
    private Gravity logoGravity;
    /**
     * Creation time in milliseconds, exposed through getTag; the listener receives a fresh
     * timestamp instead.
     */
    private long tag;
    public static final int AVATAR_SIZE      = 55;
    public static final int LOGO_TEXT_SIZE   = 24;
    public static final int WATERMARK_WIDTH  = 40;


    private static final String appWatermark = "Reshare";
    private static final int TEXT_SIZE      = 20;
    private static final int ICON_SIZE      = 30;
    private static final int PADDING        = 20;
    private static final int TEXT_PADDING   = 10;

    /**
     * Per-image sizes in pixels, all multiples of one unit; its fields shadow the outer constants
     * of the same names.
     */
    class RepostImageSize {
        public int TEXT_SIZE;
        public int ICON_SIZE;
        public int PADDING;
        public int TEXT_PADDING;
        public int LOGO_TEXT_SIZE;
        public int WATERMARK_WIDTH;
        public int AVATAR_SIZE;

        RepostImageSize(int w, int h) {
            // Unit n = ((w + h) / 7) / 40, truncated twice. For 1080×1080: 2160/7 = 308, 308/40 =
            // 7.7 → 7. That gives PADDING 28, TEXT_SIZE 28, ICON_SIZE 42, TEXT_PADDING 14,
            // LOGO_TEXT_SIZE 35, WATERMARK_WIDTH 56 and AVATAR_SIZE 77. When w + h < 280, n is
            // raised to 1, so no mark is drawn at size 0.
            int new_size = (w + h) / 7;
            new_size = Math.max(1, (int)(new_size / 40.0f));
            PADDING = (new_size * 4);
            TEXT_SIZE = (new_size * 4);
            ICON_SIZE = (new_size * 6);
            TEXT_PADDING = (new_size * 2);
            LOGO_TEXT_SIZE = (new_size * 5);
            WATERMARK_WIDTH = (new_size * 8);
            AVATAR_SIZE = (new_size * 11);
        }

        RepostImageSize(Bitmap b) {
            this(b.getWidth(), b.getHeight());
        }
    }

    public SharingImage(Context context, String url, String name) {
        this.context = context;
        this.url = url;
        this.name = name;
        this.tag = System.currentTimeMillis();
    }

    /**
     * Returns this so it can be chained after the constructor. It must run before either drawing
     * method, or both gravities stay null.
     */
    public SharingImage setDefaults(boolean removeAuthor, boolean removeWatermark, Gravity authorGravity, Gravity logoGravity) {
        this.removeAuthor = removeAuthor;
        this.removeWatermark = removeWatermark;
        this.authorGravity = authorGravity;
        this.logoGravity = logoGravity;
        return this;
    }

    /**
     * Asynchronous: Ion calls back once the download finishes. On failure a toast is shown through
     * MainActivity, so context must be one, and the listener is not called. On success the drawing
     * runs on a new thread, off the UI thread.
     */
    public void getBitmapForShare(final OnSharingReadyListener listener) {
        final SharingImage t = this;
        Ion.with(context)
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(final Exception e, final Bitmap origin) {
                        t.origin = origin;
                        if (e != null) {
                            ((MainActivity) t.context).showToast(t.context.getString(R.string.connection_error));
                        } else {
                            // prepare origin
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // edited takes precedence over the downloaded origin, so a
                                    // caller's edits are what gets marked.
                                    prepareBitmapForSharing(
                                            t.edited == null ? t.origin : t.edited,
                                            listener);
                                }
                            })).start();
                        }
                    }
                });
    }

    /**
     * A Canvas needs a mutable bitmap, so b is copied into a new ARGB_8888 bitmap of the same size
     * before the author badge and then the logo are drawn. The result is posted through
     * runOnUiThread, so context must be an Activity.
     */
    private void prepareBitmapForSharing(final Bitmap b, final OnSharingReadyListener listener) {
        RepostImageSize size = new RepostImageSize(b);

        final Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawBitmap(b, 0, 0, null);
        if (!removeAuthor) {
            Bitmap mark = getNameBitmap(size);
            // DEFAULT and BOTTOM put the badge at the bottom-left and TOP at the top-left. LEFT
            // turns it 90° and puts it at the top-left; RIGHT turns it 270° and puts it at the
            // bottom-right. Any other value, including null, draws nothing.
            if (authorGravity == Gravity.DEFAULT || authorGravity == Gravity.BOTTOM) {
                c.drawBitmap(mark, 0, b.getHeight() - mark.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (authorGravity == Gravity.TOP) {
                c.drawBitmap(mark, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (authorGravity == Gravity.LEFT) {
                mark = rotateBitmap(mark,90);
                c.drawBitmap(mark, 0, 0,new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (authorGravity == Gravity.RIGHT) {
                mark = rotateBitmap(mark,270);
                c.drawBitmap(mark, b.getWidth() - mark.getWidth(), b.getHeight() - mark.getHeight(),new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            }
        }
        if (!removeWatermark) {
            Bitmap mark = getLogoBitmap(size);
            // DEFAULT and TOP put the logo at the top-right and BOTTOM at the bottom-right. LEFT
            // turns it 90° into the bottom-left, and RIGHT turns it 270° into the top-right. It is
            // drawn after the author badge, so it lies on top where they overlap.
            if (logoGravity == Gravity.DEFAULT || logoGravity == Gravity.TOP) {
                c.drawBitmap(mark, b.getWidth() - mark.getWidth(), 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (logoGravity == Gravity.BOTTOM) {
                c.drawBitmap(mark, b.getWidth() - mark.getWidth(), b.getHeight() - mark.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (logoGravity == Gravity.LEFT) {
                mark = rotateBitmap(mark, 90);
                c.drawBitmap(mark, 0, b.getHeight() - mark.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (logoGravity == Gravity.RIGHT) {
                mark = rotateBitmap(mark, 270);
                c.drawBitmap(mark, b.getWidth() - mark.getWidth(), 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            }
        }

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The third argument is the delivery time, not the tag set in the constructor.
                listener.onReady(SharingImage.this, result, System.currentTimeMillis());
            }
        });
    }

    /**
     * Returns a new bitmap sized to the rotated bounds, so for 90 or 270 degrees width and height
     * swap; for example, a 200×112 badge becomes 112×200. Filtering smooths the resample.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Lays out a PADDING margin, the watermark icon scaled to a WATERMARK_WIDTH square,
     * TEXT_PADDING, then the app name. At unit 7 the canvas is 126 plus the text width wide and
     * 112 high, the icon sits at (28, 28) and the text starts at x 98.
     */
    private Bitmap getLogoBitmap(RepostImageSize size) {
        if (logoBitmap != null) {
            return logoBitmap;
        }
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(size.LOGO_TEXT_SIZE);
        p.setShadowLayer(1, 1, 1, Color.parseColor("#8f000000"));
        logoBitmap = Bitmap.createBitmap(size.PADDING * 2
                + size.TEXT_PADDING
                + size.WATERMARK_WIDTH
                + (int)p.measureText(appWatermark),
                size.PADDING * 2 + size.WATERMARK_WIDTH,
                Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect();
        p.getTextBounds(appWatermark, 0, appWatermark.length(), bounds);
        Canvas c = new Canvas(logoBitmap);
        c.drawBitmap(Bitmap.createScaledBitmap(getWatermarkBitmap(), size.WATERMARK_WIDTH, size.WATERMARK_WIDTH, true), size.PADDING, size.PADDING, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
        // The baseline sits at (height + text bounds height − descent) / 2 to center the glyphs
        // vertically; for example, height 112, bounds height 26 and descent 6 put it at 66.
        c.drawText(appWatermark, size.PADDING + size.TEXT_PADDING + size.WATERMARK_WIDTH,
                (logoBitmap.getHeight() + bounds.height() - p.descent())/ 2.0f, p);
        return logoBitmap;
    }

    public void setAvatarBitmap(Bitmap b) {
        avatarBitmap = b;
    }

    /**
     * The badge is as tall as the logo (2·PADDING + WATERMARK_WIDTH), and its width leaves a
     * WATERMARK_WIDTH slot before the measured name.
     */
    private Bitmap getNameBitmap(RepostImageSize size) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(size.TEXT_SIZE);
        p.setShadowLayer(1, 0, 0, Color.parseColor("#4f222222"));

        nameBitmap = Bitmap.createBitmap(size.PADDING * 2
                + size.TEXT_PADDING
                + size.WATERMARK_WIDTH
                + (int)p.measureText(name),
                size.PADDING * 2 + size.WATERMARK_WIDTH,
                Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect();
        p.getTextBounds(name, 0, name.length(), bounds);
        Canvas c = new Canvas(nameBitmap);
        // Without an avatar, the launcher icon is scaled to ICON_SIZE and centered vertically: at
        // unit 7, y = (112 − 42) / 2 = 35 and the name starts at x = 28 + 42 + 14 = 84.
        if (avatarBitmap == null) {
            c.drawBitmap(Bitmap.createScaledBitmap(getSocialBitmap(), size.ICON_SIZE, size.ICON_SIZE, true), size.PADDING, (nameBitmap.getHeight() - size.ICON_SIZE) / 2, new Paint(Paint.ANTI_ALIAS_FLAG));
            c.drawText(name, size.PADDING + size.ICON_SIZE + size.TEXT_PADDING,
                    (nameBitmap.getHeight() + bounds.height() - p.descent()) / 2.0f, p);
        } else {
            // With an avatar, it is scaled to AVATAR_SIZE and rounded: at unit 7, y = (112 − 77) /
            // 2 = 17 by integer division, and the name starts at x = 28 + 77 + 14 = 119.
            Bitmap avatarBitmapTmp = Bitmap.createScaledBitmap(avatarBitmap, size.AVATAR_SIZE, size.AVATAR_SIZE, true);
            avatarBitmapTmp = ImageUtils.getRoundedCornerBitmap(avatarBitmapTmp, size.AVATAR_SIZE);
            c.drawBitmap(avatarBitmapTmp, size.PADDING, (nameBitmap.getHeight() - size.AVATAR_SIZE) / 2, new Paint(Paint.ANTI_ALIAS_FLAG));
            c.drawText(name, size.PADDING + size.AVATAR_SIZE + size.TEXT_PADDING,
                    (nameBitmap.getHeight() + bounds.height() - p.descent()) / 2.0f, p);
        }
        return nameBitmap;
    }

    /**
     * Draws synchronously on the calling thread onto a transparent w×h bitmap, with sizes taken
     * from w and h rather than from a picture, and still posts the result through runOnUiThread.
     * If edited is set, it is drawn first at its own size from the top-left corner.
     */
    public void getWatermark(int w, int h, final OnSharingReadyListener listener) {
        final RepostImageSize size = new RepostImageSize(w, h);

        final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);
        c.drawColor(Color.TRANSPARENT);


        if (edited != null) {
            c.drawBitmap(edited, 0, 0, null);
        }
        if (!removeAuthor) {
            Bitmap mark = getNameBitmap(size);
            if (authorGravity == Gravity.DEFAULT || authorGravity == Gravity.BOTTOM) {
                c.drawBitmap(mark, 0, h - mark.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (authorGravity == Gravity.TOP) {
                c.drawBitmap(mark, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (authorGravity == Gravity.LEFT) {
                mark = rotateBitmap(mark,90);
                c.drawBitmap(mark, 0, 0,new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (authorGravity == Gravity.RIGHT) {
                mark = rotateBitmap(mark,270);
                c.drawBitmap(mark, w - mark.getWidth(), h - mark.getHeight(),new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            }
        }
        if (!removeWatermark) {
            Bitmap mark = getLogoBitmap(size);
            if (logoGravity == Gravity.DEFAULT || logoGravity == Gravity.TOP) {
                c.drawBitmap(mark, w - mark.getWidth(), 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (logoGravity == Gravity.BOTTOM) {
                c.drawBitmap(mark, w - mark.getWidth(), h - mark.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (logoGravity == Gravity.LEFT) {
                mark = rotateBitmap(mark, 90);
                c.drawBitmap(mark, 0, h - mark.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            } else if (logoGravity == Gravity.RIGHT) {
                mark = rotateBitmap(mark, 270);
                c.drawBitmap(mark, w - mark.getWidth(), 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            }
        }


        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onReady(SharingImage.this, b, System.currentTimeMillis());
            }
        });
    }

    /**
     * Decodes the launcher icon as a mutable ARGB_8888 bitmap; the caller scales it to ICON_SIZE.
     */
    private Bitmap getSocialBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.outHeight = ICON_SIZE;
        options.outWidth = ICON_SIZE;
        options.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, options);
    }

    /**
     * Decodes the watermark drawable the same way; getLogoBitmap scales it to a WATERMARK_WIDTH
     * square.
     */
    private Bitmap getWatermarkBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.outHeight = ICON_SIZE;
        options.outWidth = 98;
        options.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark, options);
    }

    public long getTag() {
        return tag;
    }



    public static enum Gravity {
        DEFAULT, BOTTOM, LEFT, TOP, RIGHT;
        /**
         * Cycles BOTTOM → LEFT → TOP → RIGHT → BOTTOM, turning a mark a quarter at a time. DEFAULT
         * and null both give DEFAULT, so the cycle only advances from one of the four sides.
         */
        public static Gravity getNextGravity(Gravity g) {
            if (g == Gravity.BOTTOM) {
                return Gravity.LEFT;
            } else if (g == Gravity.LEFT) {
                return Gravity.TOP;
            } else if (g == Gravity.TOP) {
                return Gravity.RIGHT;
            } else if (g == Gravity.RIGHT) {
                return Gravity.BOTTOM;
            }
            return Gravity.DEFAULT;
        }
    }

    /**
     * Called on the UI thread with the finished bitmap; image tells which SharingImage produced
     * it.
     */
    public interface OnSharingReadyListener {
        public void onReady(SharingImage image, Bitmap bitmap, long tag);
    }

}
