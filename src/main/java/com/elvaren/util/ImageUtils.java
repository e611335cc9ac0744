package com.elvaren.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Sets the bitmap through setImageBitmap, so an AvatarView rounds it. A failed load leaves the
     * view as it was.
     */
    public static void loadAvatar(final ImageView imageView, String url) {
        Ion.with(imageView.getContext())
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (e == null) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
    }

    /**
     * Height of the media shown at the full display width, keeping its aspect ratio. Media
     * without a size is shown square.
     */
    public static int getHeight(MainActivity main, Media media) {
        int width = main.getApp().displayWidth;
        if (media.width == 0) {
            return width;
        }
        return (int) ((long) width * media.height / media.width);
    }

    /**
     * With pixels at least half the bitmap's size, the result is a circle (or an ellipse).
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * The picture a pro user may share: the avatar, round, on the accent colour over "VIP" in the
     * pro colour; 720 px square.
     */
    public static Bitmap getVIPImage(Context context, Bitmap avatar) {
        Bitmap image = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(ContextCompat.getColor(context, R.color.Accent));
        Bitmap round = getRoundedCornerBitmap(Bitmap.createScaledBitmap(avatar, 320, 320, true), 160);
        canvas.drawBitmap(round, 200, 120, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.ProGold));
        paint.setTextSize(140);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("VIP", 360, 620, paint);
        return image;
    }

    /**
     * Copies the video to Movies/<app name>/<name>.mp4 in the shared storage and has the media
     * scanner add it to the gallery. Returns the saved path, or null if it could not be written.
     */
    public static String saveVideo(MainActivity main, File video, String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES), ShareApp.appName);
        dir.mkdirs();
        File saved = new File(dir, name + ".mp4");
        try (InputStream in = new FileInputStream(video); OutputStream out = new FileOutputStream(saved)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        MediaScannerConnection.scanFile(main, new String[]{saved.getAbsolutePath()}, null, null);
        return saved.getAbsolutePath();
    }

    /**
     * Tells where the file was saved and offers to open it. A null path (saving failed) shows a
     * toast instead.
     */
    public static void showSaveCompletedDialog(final MainActivity main, final String path, final boolean isImage) {
        if (path == null) {
            Toast.makeText(main, R.string.save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(main)
                .setTitle(isImage ? R.string.image_saved : R.string.video_saved)
                .setMessage(path)
                .setPositiveButton(R.string.open_saved, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(FileProvider.getUriForFile(main, main.getPackageName() + ".provider", new File(path)), isImage ? "image/*" : "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        main.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }
}
