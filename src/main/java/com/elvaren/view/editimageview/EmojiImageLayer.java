/*
 * Renders one emoji glyph as a movable sticker layer. The constructor draws the glyph into a
 * bitmap once. Both draw and contains then rebuild the same translate, scale and rotate sequence
 * from the position, rotation, scale factor, crop base scale and base Y translation fields, so
 * drawing and hit testing stay aligned. save pushes a snapshot of position, rotation and scale,
 * and undo pops it. onCrop and onWide keep a separate stack of base scale and position and must be
 * used in last-in, first-out pairs.
 */
package com.elvaren.view.editimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Stack;

public class EmojiImageLayer extends EditImageLayer
{
   /**
    * Text size in pixels used to draw the glyph; the bitmap is sized from the glyph's bounds at
    * this size.
    */
   private static float DEFAULT_SIZE = 200f;

   private android.graphics.RectF bounds = new android.graphics.RectF();

   /**
    * Snapshots pushed by save and popped by undo; base scale is not recorded, so undo never
    * reverts a crop.
    */
   private Stack<EmojiState> history = new Stack<EmojiState>();

   private float positionX = 0f;
   private float positionY = 0f;

   private float rotation = 0f;
   /**
    * Cumulative user scale, kept within 0.5 to 3 by setScaleFactor.
    */
   private float scaleFactor = 1f;
   private float baseScale = 1f; // used with cropping
   private float baseFocusX = 0f;
   private float baseFocusY = 0f;

   /**
    * Added to the Y position in both draw and contains, so drawing and hit testing stay consistent
    * if it changes.
    */
   private float baseTranslationY = 0f;

   /* Used for drawing */
   private Bitmap bitmap;
   private Matrix bitMatrix = new Matrix();

   /* Used for 'contains' check */
   private Matrix containerMatrix = new Matrix();

   /**
    * Crop snapshots of base scale and position: onCrop pushes one, and onWide pops the most
    * recent.
    */
   private Stack<CropHistory> cropHistoryStack = new Stack<CropHistory>();

   private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

   public EmojiImageLayer(Typeface typeface, Emoji emoji, int type)
   {
      android.graphics.Paint textPaint = new android.text.TextPaint(
            android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.DITHER_FLAG);

      textPaint.setTypeface(typeface);
      textPaint.setTextSize(DEFAULT_SIZE);

      android.graphics.Rect boundsRect = new android.graphics.Rect();
      textPaint.getTextBounds(emoji.icons[type], 0, emoji.icons[type].length(), boundsRect);

      // The bitmap is exactly the glyph's bounds; a glyph with empty bounds gives zero width or
      // height, which Bitmap.createBitmap rejects with an exception.
      bitmap = Bitmap.createBitmap(boundsRect.width(), boundsRect.height(), android.graphics.Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      // Centers the glyph: x is half the leftover width, and the baseline is placed so the
      // ascent-to-descent span sits centered, then moved down by the negative ascent.
      canvas.drawText(emoji.icons[type], (canvas.getWidth() - textPaint.measureText(
            emoji.icons[type])) / 2f, ((canvas.getHeight() - (textPaint.descent() - textPaint.ascent())) / 2f) - textPaint.ascent(), textPaint);
   }

   public EmojiImageLayer setPosition(float positionX, float positionY)
   {
      // Stored divided by the crop base scale; with baseScale 2, setPosition(400, 300) stores
      // (200, 150).
      this.positionX = positionX / baseScale;
      this.positionY = positionY / baseScale;

      return this;
   }

   public float getPositionX()
   {
      return positionX;
   }

   public float getPositionY()
   {
      return positionY;
   }

   public EmojiImageLayer setRotation(float rotation)
   {
      // Subtracts rather than sets, so the argument acts as a delta with the opposite sign:
      // rotation 10 followed by setRotation(15) leaves -5.
      this.rotation -= rotation;

      return this;
   }

   public float getRotation()
   {
      return rotation;
   }

   public EmojiImageLayer setScaleFactor(float scaleFactor)
   {
      // Multiplies into the running scale, then clamps: 2.5 times 1.5 gives 3.75, which is stored
      // as 3.0; the lower limit is 0.5.
      this.scaleFactor *= scaleFactor;
      this.scaleFactor = Math.max(0.5f, Math.min(this.scaleFactor, 3.0f));

      return this;
   }

   @Override
   public boolean contains(float x, float y)
   {
      /* Transform x,y coordinates into the positioned bitmap */

      /* Get location of the layer */
      bounds.left = 0;
      bounds.top = 0;
      bounds.right = bitmap.getWidth();
      bounds.bottom = bitmap.getHeight();

      containerMatrix.reset();
      // Places the unscaled bitmap so its center sits at the position, then adds the base Y
      // translation, matching the first steps of draw.
      containerMatrix.postTranslate(positionX - (bitmap.getWidth() / 2f), positionY - (bitmap.getHeight() / 2f));
      containerMatrix.postTranslate(0, baseTranslationY);
      containerMatrix.mapRect(bounds, bounds);

      /* Apply base scale and current scale */
      containerMatrix.reset();
      // Scales the rect about its own center, so the center does not move.
      containerMatrix.postScale((scaleFactor * baseScale), (scaleFactor * baseScale), bounds.centerX(), bounds.centerY());
      containerMatrix.mapRect(bounds, bounds);

      /* Apply the inverse rotation */
      containerMatrix.reset();
      // Rotating the touch point by the opposite angle about the same center lets an axis-aligned
      // rect test stand in for the rotated sticker.
      containerMatrix.postRotate(-rotation, bounds.centerX(), bounds.centerY());

      /* Apply the transformation to the point coordinates */
      float[] pts = {x, y};

      containerMatrix.mapPoints(pts, pts);

      return bounds.contains(pts[0], pts[1]);
   }

   @Override
   public EditImageLayerType getLayerType()
   {
      return EditImageLayerType.STICKER;
   }

   @Override
   public void draw(android.graphics.Canvas canvas)
   {
      bitMatrix.reset();

      RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

      /* Add base translation and move to position */

      /* Apply transformations */
      bitMatrix.postTranslate(positionX - (bitmap.getWidth() / 2f), positionY - (bitmap.getHeight() / 2f));
      bitMatrix.postTranslate(0, baseTranslationY);
      // Mapping rect here gives the translated but unscaled bitmap rect, whose center is the pivot
      // for the scale and rotation that follow; contains uses the same pivot.
      bitMatrix.mapRect(rect, rect);

      bitMatrix.postScale((scaleFactor * baseScale), (scaleFactor * baseScale), rect.centerX(), rect.centerY());
      bitMatrix.postRotate(rotation, rect.centerX(), rect.centerY());

      canvas.drawBitmap(bitmap, bitMatrix, paint);
   }

   @Override
   public void onCrop(float scaleFactor, float focusX, float focusY, float heightChange)
   {
      // Saves the state before the crop so onWide can restore it exactly instead of inverting the
      // math.
      cropHistoryStack.push(new CropHistory(baseScale, positionX, positionY));
      // Scales the position about the focus point: with position (300, 200), focus (100, 100),
      // factor 2 and heightChange 50, the result is (500, 450) and baseScale doubles.
      positionX = ((positionX - focusX) * scaleFactor) + focusX;
      positionY = ((positionY - focusY) * scaleFactor) + focusY + heightChange;
      baseScale *= scaleFactor;
   }

   @Override
   public void onWide(float scaleFactor, float focusX, float focusY, float heightChange)
   {
      // Ignores its arguments and restores the latest onCrop snapshot; Stack.pop throws
      // EmptyStackException if no crop was pushed.
      CropHistory cropState = cropHistoryStack.pop();
      positionX = cropState.x;
      positionY = cropState.y;
      baseScale = cropState.scale;
   }

   @Override
   public boolean canUndo()
   {
      return history.size() > 0;
   }

   @Override
   public void undo()
   {
      // Requires a prior save, since Stack.pop on an empty stack throws EmptyStackException;
      // canUndo reports whether one exists.
      EmojiState emojiState = history.pop();
      positionX = emojiState.x;
      positionY = emojiState.y;
      scaleFactor = emojiState.scale;
      rotation = emojiState.rotation;
   }

   @Override
   public EmojiImageLayer save()
   {
      // Records the current user transform so that a following gesture can be undone, and returns
      // this for chaining.
      history.push(new EmojiState(positionX, positionY, rotation, scaleFactor));

      return this;
   }

   class EmojiState
   {
      float x;
      float y;
      float rotation;
      float scale;

      EmojiState(float x, float y, float rotation, float scale)
      {
         this.x = x;
         this.y = y;
         this.rotation = rotation;
         this.scale = scale;
      }
   }
}
