/*
 * Shows a bitmap fitted into the view and lets the user zoom and pan it, draw pen strokes, place
 * emoji and text layers, and choose a horizontal crop band. onTouchEvent sets gesture flags on
 * ACTION_DOWN and ACTION_POINTER_DOWN according to the current EditState. ACTION_MOVE reads those
 * flags and changes focusPoint, mScaleFactor, cropPivot and cropRatio, or the touched layer.
 * onDraw scales the canvas about the focus, and X and Y map view pixels back into that unscaled
 * canvas space, where layers live. setImageBitmap and onSizeChanged both run
 * adjustBackgroundForSize, which reads mBitmapOrigin, so a bitmap must be set before the view is
 * sized. doCrop pushes a CropImageLayer holding the pre-crop bitmap so that undo can reverse it.
 */
package com.elvaren.view.editimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Pair;

import com.elvaren.app.ShareApp;
import com.elvaren.view.TypefaceStorage;

import java.util.ArrayList;

public class EditView extends View {
  private static final int INVALID_POINTER_ID = -1;

  /**
   * Bounds for cropRatio, the band height as a fraction of the view width, enforced by
   * adjustCropRatio. On a 1080 px wide view the band stays between about 605 and 1350 px tall.
   */
  private float MAX_CROP_RATIO = 1.25f;
  private float MIN_CROP_RATIO = 0.56f;
  /**
   * Touch zone height in pixels centred on each crop edge: 48dp converted in
   * adjustBackgroundForSize, and zero until then.
   */
  private float CROP_HANDLE;

  /**
   * Size of the bitmap after fitting into the view, rounded to whole pixels.
   */
  private float presentWidth;
  private float presentHeight;
  private float viewWidth;
  private float viewHeight;

  /**
   * mBitmap is the fitted copy drawn on screen; mBitmapOrigin is the full-resolution source used
   * for cropping and export.
   */
  private Bitmap mBitmap;
  private Bitmap mBitmapOrigin;

  /**
   * Drawn in list order, so the last entry is topmost. getTouchLayer searches from the end so the
   * topmost hit wins, and undo acts on the last entry.
   */
  private ArrayList<EditImageLayer> layers = new ArrayList<>();

  private Typeface emojiTypeface;
  private Typeface textTypeface;

  private EditState state = EditState.ZOOM;
  private PenType penType = PenType.SIMPLE;
  /**
   * Canvas zoom, held between 1 and 3 by zoom gestures and reset to 1 after a crop.
   */
  private float mScaleFactor = 1.f;
  private Paint penSizeIndicator;
  private Paint cropPaint;
  private Paint cropBorderPaint;
  private Paint fillPaint;
  private Integer color;
  private Float size;
  private boolean showSizeIndicator = false;
  /**
   * focusPoint is the pivot, in view pixels, that onDraw scales about and X and Y invert. oldFocus
   * is the previous two-finger midpoint while a layer is scaled or rotated.
   */
  private PointF focusPoint = new PointF(0.0f, 0.0f);
  private PointF oldFocus = new PointF(0.0f, 0.0f);
  private boolean isZoom = false;
  private boolean isPan = false;
  private boolean isMove = false;
  private boolean isScaleRotate = false;
  private boolean isDraw = false;
  private boolean isCrop = false;
  private boolean topCropHandle = false;
  private boolean bottomCropHandle = false;

  /**
   * cropPivot is the band's vertical centre in view pixels; cropRatio is band height divided by
   * viewWidth.
   */
  private float cropPivot;
  private float cropRatio;

  private int ptrID1 = INVALID_POINTER_ID;
  private int ptrID2 = INVALID_POINTER_ID;

  private EditImageLayer touchLayer;
  private float leftMargin;
  private float topMargin;
  private float rightMargin;
  private float bottomMargin;

  /**
   * Last positions of the first and second pointers in view pixels. Each move measures deltas
   * against them, then overwrites them.
   */
  private float p1x;
  private float p1y;
  private float p2x;
  private float p2y;

  /**
   * firstTouchTime is used to detect a quick tap on a text layer and is cleared as soon as a
   * second finger goes down.
   */
  private boolean ignoreEvents = false;
  private Long firstTouchTime = null;

  private OnLayerChangedListener onLayerChangedListener;
  private OnEditTextListener onEditTextListener;

  public EditView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EditView(Context context) {
    this(context, null);
  }

  public EditView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


  public void setOnLayerChangedListener(OnLayerChangedListener onLayerChangedListener) {
    this.onLayerChangedListener = onLayerChangedListener;
  }

  public void setPenType(PenType penType) {
    this.penType = penType;
  }

  public void setState(EditState state) {
    this.state = state;
    invalidate();
  }

  public EditState getState() {
    return state;
  }

  public void setColor(Integer color) {
    this.color = color;
    penSizeIndicator.setColor(color != null ? color : Color.WHITE);
  }

  /**
   * Without forced, the new size is used by the next stroke or the next redraw.
   */
  public void setSize(Float size, boolean forced) {
    this.size = size;
    if (forced) {
      invalidate();
    }
  }

  public void setShowSizeIndicator(boolean showSizeIndicator) {
    this.showSizeIndicator = showSizeIndicator;
    invalidate();
  }

  private void init() {
    // The shadow layer on the size-indicator paint is drawn around a circle, which older
    // hardware-accelerated rendering supports only for text.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    setupPaints();
    emojiTypeface = TypefaceStorage.getCustomTypeface(getContext(), "NotoColorEmoji.ttf");
    textTypeface = TypefaceStorage.getCustomTypeface(getContext(), "RobotoBlack.ttf");
  }

  /**
   * Refits the image and resets the margins and crop band; layers and zoom are left as they are.
   */
  public void setImageBitmap(Bitmap bitmap) {
    mBitmapOrigin = bitmap;
    adjustBackgroundForSize();
    invalidate();
  }

  private void setupPaints() {
    penSizeIndicator = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    penSizeIndicator.setStyle(Paint.Style.FILL);
    penSizeIndicator.setColor(color != null ? color : Color.WHITE);
    penSizeIndicator.setShadowLayer(10.0f, 0.0f, 0.0f, Color.parseColor("#88000000"));

    cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    cropPaint.setStyle(Paint.Style.FILL);
    cropPaint.setColor(Color.parseColor("#EE242424"));

    cropBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    cropBorderPaint.setStyle(Paint.Style.STROKE);
    cropBorderPaint.setColor(0xBBFFFFFF);

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(0xFF242424);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Band edges in view pixels, computed from the band as it is currently drawn. Example: width
    // 1080, ratio 1 and pivot 960 give edges at 420 and 1500.
    float height = viewWidth * cropRatio;
    float topPivot = cropPivot - (height / 2);
    float bottomPivot = cropPivot + (height / 2);

    final int action = ev.getActionMasked();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        ptrID1 = ev.getPointerId(ev.getActionIndex());
        p1x = ev.getX(ev.findPointerIndex(ptrID1));
        p1y = ev.getY(ev.findPointerIndex(ptrID1));
        firstTouchTime = System.currentTimeMillis();

        touchLayer = getTouchLayer(p1x, p1y);

        isMove = touchLayer != null && state == EditState.ZOOM;

        // In CROP a touch more than half a handle beyond either edge pans. A touch inside the band
        // and away from the handles only sets isCrop, so a vertical drag there moves the band.
        // Example: with CROP_HANDLE 144 and topPivot 420, y below 348 pans and y from 348 to 492
        // grabs the top handle.
        isPan = (touchLayer == null && state == EditState.ZOOM) || state == EditState.CROP && (p1y < topPivot - CROP_HANDLE / 2 || p1y > bottomPivot + CROP_HANDLE / 2);
        isCrop = state == EditState.CROP;
        topCropHandle = state == EditState.CROP && (p1y < topPivot + CROP_HANDLE / 2 && p1y > topPivot - CROP_HANDLE / 2);
        bottomCropHandle = state == EditState.CROP && (p1y < bottomPivot + CROP_HANDLE / 2 && p1y > bottomPivot - CROP_HANDLE / 2);
        isDraw = state == EditState.DRAW;

        // Each stroke is a new PenImageLayer starting at the touch point mapped into canvas space;
        // later moves extend the last layer.
        if (isDraw) {
          PenImageLayer penImageLayer = PenImageLayer.forType(penType, color, size);
          penImageLayer.getPath().moveTo(X(p1x), Y(p1y));
          addLayer(penImageLayer);
        }

        if (isMove) {
          touchLayer.save();
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Once a second finger lifts, moves are dropped until a pointer goes down again or the
        // gesture ends. If the first finger lifted, a finger still down takes its place.
        ignoreEvents = true;
        if (ev.getPointerId(ev.getActionIndex()) == ptrID1) {
          // Takes whichever of indices 0 and 1 did not lift as the remaining pointer.
          int index = ev.getActionIndex() == 0 ? 1 : 0;
          ptrID1 = ev.getPointerId(index);
          p1x = ev.getX(index);
          p1y = ev.getY(index);
        }
        clearEvent();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // A second finger resumes move handling and cancels tap detection, so lifting then will
        // not open the text editor.
        ignoreEvents = false;
        firstTouchTime = null;
        ptrID2 = ev.getPointerId(ev.getActionIndex());
        p2x = ev.getX(ev.findPointerIndex(ptrID2));
        p2y = ev.getY(ev.findPointerIndex(ptrID2));
        PointF focus = findFocus(p1x, p1y, p2x, p2y);
        // In DRAW the second pointer is recorded, but the stroke keeps following the first finger.
        if (isDraw) {
          break;
        }
        // While cropping, two fingers always zoom the image and never move the band.
        if (isCrop) {
          focusPoint = focus;
          isZoom = true;
          isPan = false;
          break;
        }
        // If the first finger missed every layer, a layer under the second finger or under the
        // midpoint is scaled and rotated instead. A layer under the first finger keeps priority.
        EditImageLayer secondLayer = getTouchLayer(p2x, p2y);
        if (secondLayer == null) {
          secondLayer = getTouchLayer(focus.x, focus.y);
        }

        if (secondLayer != null && this.touchLayer == null) {
          this.touchLayer = secondLayer;
        }

        if (this.touchLayer != null) {
          this.touchLayer.save();
          isMove = isScaleRotate = true;
          // Seeds the midpoint so the first move translates the layer only by how far the midpoint
          // shifts from here.
          oldFocus = focus;
          isPan = isZoom = false;

        } else {
          isScaleRotate = isMove = isPan = false;
          isZoom = true;
          focusPoint = focus;
        }

        break;

      case MotionEvent.ACTION_UP:
        // A quick single-finger tap on a text layer, in any state, opens the editor. Example: down
        // at t and up at t+80 ms fires; up at t+150 ms does not.
        if (firstTouchTime != null && touchLayer != null && touchLayer.getLayerType() == EditImageLayerType.TEXT && System.currentTimeMillis() - firstTouchTime < 100) {
          if (onEditTextListener != null) {
            onEditTextListener.onEditText((TextImageLayer) touchLayer);
          }
        }
        firstTouchTime = null;
        ignoreEvents = false;
        ptrID1 = INVALID_POINTER_ID;
        clearEvent();
        break;

      case MotionEvent.ACTION_CANCEL:
        firstTouchTime = null;
        ignoreEvents = false;
        ptrID1 = INVALID_POINTER_ID;
        clearEvent();
        break;

      case MotionEvent.ACTION_MOVE:
        if (ignoreEvents) {
          break;
        }
        // After a POINTER_UP, ptrID1 has been remapped to the remaining pointer, so it still
        // resolves here.
        final float x1 = ev.getX(ev.findPointerIndex(ptrID1)), y1 = ev.getY(ev.findPointerIndex(ptrID1));
        float dx = Math.abs(x1 - p1x);
        float dy = Math.abs(y1 - p1y);
        float x2, y2;
        float rotation = 0.0f;
        float scaleStep = 1.0f;
        PointF newfocus = new PointF(0, 0);

        // scaleStep is the new finger distance over the previous one, and rotation is the change
        // in angle of the line between the fingers. Example: fingers going from 200 to 250 px
        // apart give 1.25. p2x and p2y update here; p1x and p1y update at the end of the move.
        if (ptrID2 != INVALID_POINTER_ID) {
          x2 = ev.getX(ev.findPointerIndex(ptrID2));
          y2 = ev.getY(ev.findPointerIndex(ptrID2));
          newfocus = findFocus(x1, y1, x2, y2);
          float d1 = p1x - p2x;
          float d2 = p1y - p2y;
          float d3 = x1 - x2;
          float d4 = y1 - y2;
          float dist = (float) Math.hypot(d1, d2);
          float distNew = (float) Math.hypot(d3, d4);
          scaleStep = distNew / dist;
          rotation = findAngle(p1x, p1y, p2x, p2y, x1, y1, x2, y2);
          p2x = x2;
          p2y = y2;
        }
        if (isDraw) {
          // Uses the previous point as the control point and the midpoint of the previous and
          // current points as the end, which keeps the path smooth.
          if (dx >= 4 || dy >= 4) {
            ((PenImageLayer) layers.get(layers.size() - 1)).getPath().quadTo(X(p1x), Y(p1y), (X(x1) + X(p1x)) / 2, (Y(y1) + Y(p1y)) / 2);
          }
        } else if (isPan || (isCrop && dx > dy && !isZoom)) {
          // Panning, also a mostly horizontal one-finger drag while cropping
          if (dx >= 1 || dy >= 1) {
            // Moving the scaling pivot by d shifts the content by d times (zoom minus 1), so
            // panning has no visible effect at zoom 1. Keeping x within 0..viewWidth stops the
            // image edges from leaving the view's sides.
            focusPoint.x -= x1 - p1x;
            focusPoint.x = Math.max(0, Math.min(focusPoint.x, viewWidth));

            // Vertical panning applies only while the zoomed image is taller than the view.
            if (presentHeight * mScaleFactor > viewHeight) {
              focusPoint.y -= y1 - p1y;
              Pair<Float, Float> focusRange = getFocusRange();
              focusPoint.y = Math.max(focusRange.first, Math.min(focusPoint.y, focusRange.second));
            }
          }
        } else if (isCrop) {
          if (isZoom) {
            focusPoint = newfocus;
            mScaleFactor *= scaleStep;
            // Zoom is limited to 1x..3x before the focus range is taken for it, and the crop band
            // is then refitted to the new image bounds.
            mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 3.0f));
            if (presentHeight * mScaleFactor > viewHeight) {
              Pair<Float, Float> focusRange = getFocusRange();
              focusPoint.y = Math.max(focusRange.first, Math.min(focusPoint.y, focusRange.second));
            } else {
              // focusPoint is this same object, so this centres the focus at viewHeight / 2 while
              // the image fits the height.
              newfocus.y = Math.max(0, Math.min(viewHeight / 2, viewHeight));
            }

            adjustCropRatio();
            adjustCropPivot();

          } else if (topCropHandle) {
            if (dy >= 1) {
              // Top handle: the pivot moves by half the drag and the bottom edge stays fixed, so
              // the band height changes by the full drag. Example: bottomPivot 1500, pivot 960,
              // drag down 40 gives pivot 980 and ratio (1500 - 980) * 2 / 1080 ≈ 0.963, before
              // clamping.
              float pivotSpacing = (y1 - p1y) / 2;
              cropPivot += pivotSpacing;
              cropRatio = ((bottomPivot - cropPivot) * 2) / viewWidth;

              adjustCropRatio();
              adjustCropPivot();
            }
          } else if (bottomCropHandle) {
            if (dy >= 1) {
              float pivotSpacing = (y1 - p1y) / 2;
              cropPivot += pivotSpacing;
              // Bottom handle: the mirror case, where the top edge stays fixed.
              cropRatio = ((cropPivot - topPivot) * 2) / viewWidth;

              adjustCropRatio();
              adjustCropPivot();
            }
          } else if (dy >= 2) {
            // A drag inside the band moves it by the full vertical delta, clamped to the image and
            // the view.
            float pivotSpacing = y1 - p1y;
            cropPivot += pivotSpacing;
            adjustCropPivot();
          }
        } else if (isMove) {
          if (isScaleRotate) {
            // Dividing by the zoom turns view pixels into canvas pixels. Example: a 30 px midpoint
            // shift at zoom 1.5 moves the layer 20 px.
            float dmx = Math.abs(newfocus.x - oldFocus.x);
            float dmy = Math.abs(newfocus.y - oldFocus.y);
            if (touchLayer.getLayerType() == EditImageLayerType.STICKER) {
              EmojiImageLayer emojiImageLayer = (EmojiImageLayer) touchLayer;
              emojiImageLayer.setScaleFactor(scaleStep);
              emojiImageLayer.setRotation(rotation);
              if (dmx >= 2 || dmy >= 2) {
                emojiImageLayer.setPosition(
                  emojiImageLayer.getPositionX() + ((newfocus.x - oldFocus.x) / mScaleFactor),
                  emojiImageLayer.getPositionY() + ((newfocus.y - oldFocus.y) / mScaleFactor));
              }
            } else if (touchLayer.getLayerType() == EditImageLayerType.TEXT) {
              TextImageLayer textImageLayer = (TextImageLayer) touchLayer;
              textImageLayer.setScaleFactor(scaleStep);
              textImageLayer.setRotation(rotation);
              if (dmx >= 2 || dmy >= 2) {
                textImageLayer.setPosition(
                  textImageLayer.getPositionX() + ((newfocus.x - oldFocus.x) / mScaleFactor),
                  textImageLayer.getPositionY() + ((newfocus.y - oldFocus.y) / mScaleFactor));
              }
            }
            oldFocus = newfocus;
          } else if (dx >= 2 || dy >= 2) {
            if (touchLayer.getLayerType() == EditImageLayerType.STICKER) {
              EmojiImageLayer emojiImageLayer = (EmojiImageLayer) touchLayer;
              emojiImageLayer.setPosition(
                emojiImageLayer.getPositionX() + ((x1 - p1x) / mScaleFactor),
                emojiImageLayer.getPositionY() + ((y1 - p1y) / mScaleFactor));
            } else if (touchLayer.getLayerType() == EditImageLayerType.TEXT) {
              TextImageLayer textImageLayer = (TextImageLayer) touchLayer;
              textImageLayer.setPosition(
                textImageLayer.getPositionX() + ((x1 - p1x) / mScaleFactor),
                textImageLayer.getPositionY() + ((y1 - p1y) / mScaleFactor));
            }
          }
        } else if (isZoom) {
          // Zooming outside crop mode still refits the band, so the band is consistent when CROP
          // is entered.
          focusPoint = newfocus;
          mScaleFactor *= scaleStep;
          mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 3.0f));

          if (presentHeight * mScaleFactor > viewHeight) {
            Pair<Float, Float> focusRange = getFocusRange();
            focusPoint.y = Math.max(focusRange.first, Math.min(focusPoint.y, focusRange.second));
          } else {
            newfocus.y = Math.max(0, Math.min(viewHeight / 2, viewHeight));
          }

          adjustCropRatio();
          adjustCropPivot();
        }

        p1x = x1;
        p1y = y1;

        invalidate();
        break;
    }

    // Every event is consumed, so the view receives the whole gesture.
    return true;
  }

  /**
   * Ends every gesture mode; ptrID1 is left for the caller to set.
   */
  private void clearEvent() {
    touchLayer = null;
    ptrID2 = INVALID_POINTER_ID;
    isDraw = false;
    isZoom = false;
    isPan = false;
    isMove = false;
    isScaleRotate = false;
    isCrop = false;
    bottomCropHandle = false;
    topCropHandle = false;
  }

  /**
   * Gives the range of focus y that keeps the zoomed image covering the view vertically. At zoom
   * s, the image top maps to f + s(topMargin - f), which is at most 0 when f ≥ topMargin +
   * topMargin / (s - 1); the bottom is symmetric. Example: viewHeight 1920, topMargin 420 and s 2
   * give 840..1080.
   */
  private Pair<Float, Float> getFocusRange() {
    if (mScaleFactor == 1.0f) {
      return new Pair<>(0.0f, viewHeight);
    } else {
      float top = topMargin + (topMargin / (mScaleFactor - 1.0f));
      float bottom = viewHeight - top;

      return new Pair<>(top, bottom);
    }
  }

  /**
   * Layers hold canvas coordinates, so the view point is mapped through X and Y before testing.
   */
  private EditImageLayer getTouchLayer(float x, float y) {
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (layers.get(i).contains(X(x), Y(y))) {
        return layers.get(i);
      }
    }
    return null;
  }

  /**
   * Returns the old angle minus the new one, in degrees, wrapped into -180..180. Example: a finger
   * line turning from 0° to 10° gives -10.
   */
  private float findAngle(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY) {
    float angle1 = (float) Math.atan2(fY - sY, fX - sX);
    float angle2 = (float) Math.atan2(nfY - nsY, nfX - nsX);

    float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
    if (angle < -180.f) angle += 360.0f;
    if (angle > 180.f) angle -= 360.0f;
    return angle;
  }

  private PointF findFocus(float x1, float y1, float x2, float y2) {
    return new PointF((x1 + x2) / 2, (y1 + y2) / 2);
  }

  /**
   * The band cannot be taller than the zoomed image or MAX_CROP_RATIO, and not shorter than
   * MIN_CROP_RATIO, which wins if they conflict. Example: a 1080x540 image at zoom 1 gives
   * maxRatio 0.5, so the ratio becomes 0.56.
   */
  private void adjustCropRatio() {
    float newTopMargin = ((topMargin - focusPoint.y) * mScaleFactor) + focusPoint.y;
    float newBottomMargin = ((bottomMargin - focusPoint.y) * mScaleFactor) + focusPoint.y;
    float maxRatio = (newBottomMargin - newTopMargin) / viewWidth;

    cropRatio = Math.max(MIN_CROP_RATIO, Math.min(cropRatio, Math.min(maxRatio, MAX_CROP_RATIO)));
  }

  /**
   * Keeps the band inside both the zoomed image and the view. If the band is taller than that
   * span, min wins and the band's top aligns with the image top.
   */
  private void adjustCropPivot() {
    float cropSize = viewWidth * cropRatio;
    float newTopMargin = ((topMargin - focusPoint.y) * mScaleFactor) + focusPoint.y;
    float newBottomMargin = ((bottomMargin - focusPoint.y) * mScaleFactor) + focusPoint.y;

    newTopMargin = Math.max(0, newTopMargin);
    newBottomMargin = Math.min(viewHeight, newBottomMargin);
    float min = newTopMargin + (cropSize / 2);
    float max = newBottomMargin - (cropSize / 2);

    cropPivot = Math.max(min, Math.min(cropPivot, max));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
    adjustBackgroundForSize();
    invalidate();
  }

  /**
   * Fits to the view width unless that would be too tall, then to the height. Example: 2160x2160
   * into 1080x1920 gives 1080x1080 with margins 420 and 1500. A zero presented size, as before
   * layout, returns before any bitmap or margin is set.
   */
  private void adjustBackgroundForSize() {
    float scaleFactorX = viewWidth / mBitmapOrigin.getWidth();
    float scaledImageHeight = mBitmapOrigin.getHeight() * scaleFactorX;

    float scaleFactor;

    if (scaledImageHeight > viewHeight) {
      scaleFactor = viewHeight / mBitmapOrigin.getHeight();
    } else {
      scaleFactor = scaleFactorX;
    }

    presentWidth = Math.round(mBitmapOrigin.getWidth() * scaleFactor);
    presentHeight = Math.round(mBitmapOrigin.getHeight() * scaleFactor);

    if (presentWidth == 0 || presentHeight == 0) {
      return;
    }

    mBitmap = Bitmap.createScaledBitmap(mBitmapOrigin, (int) presentWidth, (int) presentHeight, true);

    leftMargin = (viewWidth / 2) - (presentWidth / 2);
    rightMargin = (viewWidth / 2) + (presentWidth / 2);
    topMargin = (viewHeight / 2) - (presentHeight / 2);
    bottomMargin = (viewHeight / 2) + (presentHeight / 2);

    // Resets the band to cover the whole presented image, centred.
    cropPivot = viewHeight / 2;
    cropRatio = presentHeight / viewWidth;

    CROP_HANDLE = ShareApp.dp2px(getContext(), 48.0f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();

    float px = (focusPoint.x);
    // While the zoomed image fits the height, scaling about the vertical centre keeps it centred.
    float py = (presentHeight * mScaleFactor) > viewHeight ? focusPoint.y : (viewHeight / 2);

    canvas.scale(mScaleFactor, mScaleFactor, px, py);

    drawBackground(canvas);
    drawLayers(canvas);

    if (showSizeIndicator) {
      // The view centre is mapped into canvas space so the circle sits at the screen centre; its
      // radius is in canvas units, so on screen it grows with the zoom.
      float x = canvas.getWidth() / 2;
      float y = canvas.getHeight() / 2;

      if (mScaleFactor > 1) {
        x = ((x - focusPoint.x) / mScaleFactor) + focusPoint.x;
        y = ((y - focusPoint.y) / mScaleFactor) + focusPoint.y;
      }

      canvas.drawCircle(x, y, size, penSizeIndicator);
    }

    // Draw order: the crop shade, then the fill that hides anything outside the image, then the
    // text-mode tint on top.
    drawCrop(canvas);
    drawFill(canvas);
    drawTint(canvas);

    canvas.restore();
  }

  private void drawTint(Canvas canvas) {
    if (state == EditState.TEXT) {
      canvas.drawRect(new RectF(0.0f, 0.0f, viewWidth, viewHeight), cropPaint);
    }
  }

  private void drawFill(Canvas canvas) {
    // Covers the regions above and below the image, across the visible width at the current zoom,
    // hiding strokes and layers that extend past it.
    canvas.drawRect(X(0), Y(0), X(viewWidth), topMargin, fillPaint);
    canvas.drawRect(X(0), bottomMargin, X(viewWidth), Y(viewHeight), fillPaint);
  }

  private void drawCrop(Canvas canvas) {
    if (state != EditState.CROP) {
      return;
    }

    // Dividing by the zoom keeps the border 4 px wide on screen.
    cropBorderPaint.setStrokeWidth(4 / mScaleFactor);

    float cropSpacing = viewWidth * cropRatio;
    // The band edges are mapped into canvas space because the canvas is scaled.
    float top = Y(cropPivot - cropSpacing / 2);
    float bottom = Y(cropPivot + cropSpacing / 2);

    canvas.drawRect(X(0), topMargin, X(viewWidth), top, cropPaint);
    canvas.drawRect(X(0), bottom, X(viewWidth), bottomMargin, cropPaint);
    canvas.drawLine(X(0), top, X(viewWidth), top, cropBorderPaint);
    canvas.drawLine(X(0), bottom, X(viewWidth), bottom, cropBorderPaint);
  }

  private void drawBackground(Canvas canvas) {
    if (mBitmap == null) {
      return;
    }
    // A tall bitmap that reaches the view height is drawn at the top and centred horizontally; any
    // other bitmap is drawn from x 0 and centred vertically.
    if (mBitmap.getWidth() < mBitmap.getHeight() &&
      !(mBitmap.getHeight() < viewHeight)) {
      canvas.drawBitmap(mBitmap, (viewWidth / 2) - (mBitmap.getWidth() / 2), 0, null);
    } else {
      canvas.drawBitmap(mBitmap, 0, (viewHeight / 2) - (mBitmap.getHeight() / 2), null);
    }
  }

  private void drawLayers(Canvas canvas) {
    for (EditImageLayer layer : layers) {
      layer.draw(canvas);
    }
  }

  public void doCrop() {
    // The negated offset of the band centre from the view centre.
    float translation = -(cropPivot - (viewHeight / 2));

    // Holds the pre-crop bitmap together with the zoom, focus and shift, which removeLayer reads
    // back to reverse the crop. It is added before the loop, so it also receives onCrop.
    addLayer(new CropImageLayer(mBitmapOrigin, mScaleFactor, focusPoint.x, focusPoint.y, translation));
    for (EditImageLayer layer : layers) {
      layer.onCrop(mScaleFactor, focusPoint.x, focusPoint.y, translation);
    }

    // The band is measured in presented-bitmap pixels relative to the image's top left, kept to
    // the image's width, then divided by this factor to get original-bitmap pixels. Example:
    // present 1080 wide, origin 2160 wide gives 0.5, so a 540 px tall band becomes 1080 rows.
    float scaleFactor = presentWidth / mBitmapOrigin.getWidth();
    // x is where the visible left edge falls relative to the image, never below 0; width runs to
    // the visible right edge or the image edge.
    float x = Math.max(X(0), leftMargin) - leftMargin;
    float y = Y(cropPivot - (viewWidth * cropRatio / 2)) - topMargin;
    float width = Math.min(X(viewWidth), rightMargin) - leftMargin - x;
    float height = Y(cropPivot + (viewWidth * cropRatio / 2)) - topMargin - y;

    Log.e("Crop Image",
      "Origin: " + mBitmapOrigin.getWidth() + "x" + mBitmapOrigin.getHeight() +
        "\n Present: " + presentWidth + "x" + presentHeight +
        "\nY: " + y + " HEIGHT: " + height
    );

    setImageBitmap(Bitmap.createBitmap(mBitmapOrigin,
      (int) (x / scaleFactor),
      (int) (y / scaleFactor),
      (int) (width / scaleFactor),
      (int) (height / scaleFactor))
    );

    // The zoom and focus are reset here; setImageBitmap has already reset the band.
    mScaleFactor = 1.f;
    focusPoint.y = viewHeight / 2;
    focusPoint.x = viewWidth / 2;
  }

  /**
   * X and Y invert canvas.scale about focusPoint, mapping view to canvas. Example: focus 540, zoom
   * 2, view x 1080 gives 810.
   */
  private float X(float x) {
    return (x - focusPoint.x) / mScaleFactor + focusPoint.x;
  }

  private float Y(float y) {
    return (y - focusPoint.y) / mScaleFactor + focusPoint.y;
  }

  private void addLayer(EditImageLayer layer) {
    layers.add(layer);
    if (onLayerChangedListener != null) {
      onLayerChangedListener.onLayerChanged(layers.size());
    }
    invalidate();
  }

  /**
   * If the top layer is a crop, every layer is first told to reverse it using the inverse zoom and
   * negated shift, and the pre-crop bitmap is restored. Layers reporting canUndo are stepped back
   * instead of removed.
   */
  private void removeLayer() {
    if (layers.size() == 0) {
      return;
    }
    EditImageLayer layer = layers.get(layers.size() - 1);

    if (layer.getLayerType() == EditImageLayerType.CROP) {
      CropImageLayer cropImageLayer = (CropImageLayer) layer;
      for (EditImageLayer item : layers) {
        item.onWide(1.0f / cropImageLayer.getScaleFactor(), cropImageLayer.getFocusX(), cropImageLayer.getFocusY(), -cropImageLayer.getTranslation());
      }
      setImageBitmap(cropImageLayer.getBitmap());
    }

    if (layer.canUndo()) {
      layer.undo();
    } else {
      layers.remove(layer);
    }
    if (onLayerChangedListener != null) {
      onLayerChangedListener.onLayerChanged(layers.size());
    }
    invalidate();
  }

  public void undo() {
    removeLayer();
  }

  /**
   * Unlike undo, this does not reverse a crop.
   */
  public void remove(EditImageLayer layer) {
    layers.remove(layer);
    if (onLayerChangedListener != null) {
      onLayerChangedListener.onLayerChanged(layers.size());
    }
    invalidate();
  }

  public void addEmoji(Emoji emoji, int version) {
    EmojiImageLayer layer = new EmojiImageLayer(emojiTypeface, emoji, version);
    // A new layer is placed at the canvas point under the view centre.
    layer.setPosition(X(viewWidth / 2), Y(viewHeight / 2));
    addLayer(layer);
  }

  public void addText(String text, int color, TextImageLayer.Align align, TextImageLayer.Style style) {
    TextImageLayer layer = new TextImageLayer(textTypeface, text, color, align, style);
    layer.setPosition(X(viewWidth / 2), Y(viewHeight / 2));
    addLayer(layer);
  }

  public int getLayerCount() {
    return layers.size();
  }

  public void setOnEditTextListener(OnEditTextListener onEditTextListener) {
    this.onEditTextListener = onEditTextListener;
  }

  /**
   * Returns null with no layers. Layers are drawn at zoom 1 onto a view-sized bitmap and scaled by
   * origin width over present width to match the original resolution. The original is drawn
   * underneath unless mask is set, in which case only the layers appear, on transparency.
   */
  public Bitmap getEditedBitmap(boolean mask) {
    if (layers.isEmpty()) {
      return null;
    }
    float scaleFactor = (float) mBitmapOrigin.getWidth() / mBitmap.getWidth();
    Bitmap layersBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
    Canvas layersCanvas = new Canvas(layersBitmap);
    drawLayers(layersCanvas);

    Bitmap scaledLayers = Bitmap.createScaledBitmap(layersBitmap, (int) (viewWidth * scaleFactor), (int) (viewHeight * scaleFactor), true);
    Bitmap finalBitmap = Bitmap.createBitmap((int) (viewWidth * scaleFactor), (int) (viewHeight * scaleFactor), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(finalBitmap);

    if (!mask) {
      if (mBitmapOrigin != null) {
        // Uses the same placement rule as drawBackground, at full resolution.
        if (mBitmapOrigin.getWidth() < mBitmapOrigin.getHeight() &&
          !(mBitmapOrigin.getHeight() < finalBitmap.getHeight())) {
          canvas.drawBitmap(mBitmapOrigin, (finalBitmap.getWidth() / 2.0f) - (mBitmapOrigin.getWidth() / 2.0f), 0, null);
        } else {
          canvas.drawBitmap(mBitmapOrigin, 0, (finalBitmap.getHeight() / 2.0f) - (mBitmapOrigin.getHeight() / 2.0f), null);
        }
      } else {
        return null;
      }
    }
    canvas.drawBitmap(scaledLayers, 0, 0, null);

    // Keeps only the original bitmap's area, centred: its height and, for a tall bitmap drawn
    // centred above, its width. The canvas, scaled by the rounded presented width, can fall a
    // pixel short of it. Example: view 1080x1920, origin 2160x2160 gives a 2160x3840 canvas and
    // keeps rows 840 to 3000.
    int x = Math.max(0, (int) ((finalBitmap.getWidth() / 2.0f) - (mBitmapOrigin.getWidth() / 2.0f)));
    int y = Math.max(0, (int) ((finalBitmap.getHeight() / 2.0f) - (mBitmapOrigin.getHeight() / 2.0f)));
    return Bitmap.createBitmap(finalBitmap, x, y, Math.min(mBitmapOrigin.getWidth(), finalBitmap.getWidth() - x), Math.min(mBitmapOrigin.getHeight(), finalBitmap.getHeight() - y));
  }

  /**
   * One-finger drags act only in ZOOM, DRAW and CROP. In the other states, two fingers still zoom
   * the view or transform a layer, and TEXT also tints the view.
   */
  public enum EditState {
    ZOOM, DRAW, STICKER, TEXT, CROP,
  }

  /**
   * Called with the new layer count after each add, remove and undo.
   */
  public interface OnLayerChangedListener {
    void onLayerChanged(int layers);
  }

  public interface OnEditTextListener {
    void onEditText(TextImageLayer textImageLayer);
  }
}
