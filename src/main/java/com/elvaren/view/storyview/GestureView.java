/*
 * Turns touches into hold, release and left or right tap events for an EventListener. A press
 * schedules a hold callback 300 ms later. Lifting before it runs cancels it and counts as a tap;
 * lifting after it reports a release. The holding flag, set by the delayed runnable and cleared on
 * lift, decides which of the two an ACTION_UP is.
 */
package com.elvaren.view.storyview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GestureView extends View {

  private boolean holding = false;

  private Handler handler;
  private Runnable fireHold;
  private EventListener eventListener;

  public GestureView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    init();
  }

  public GestureView(Context context){
    this(context, null);
  }

  public GestureView(Context context, AttributeSet attrs){
    this(context, attrs, 0);
  }

  private void init(){
    handler = new Handler();

    fireHold = new Runnable(){
      @Override
      public void run() {
        if(eventListener != null){
          holding = true;
          eventListener.onHold();
        }
      }
    };

    this.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Without a listener every event is still consumed and nothing is scheduled.
        if(eventListener == null) return true;

        switch (motionEvent.getAction()){
          case MotionEvent.ACTION_DOWN:
            handler.postDelayed(fireHold, 300);
            break;

          case MotionEvent.ACTION_UP:
            if(holding) {
              eventListener.onRelease();
              holding = false;
            }else {
              handler.removeCallbacks(fireHold);

              // Taps at or right of one third of the display width go right; on a 1080 px wide
              // display the cut is 360, so x = 400 is a right tap.
              if (motionEvent.getX() >= (getResources().getDisplayMetrics().widthPixels / 3)) {
                eventListener.onTapRight();
              } else {
                eventListener.onTapLeft();
              }
            }
            break;
        }

        return true;
      }
    });
  }

  public void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }

  interface EventListener{
    void onHold();
    void onRelease();
    void onTapRight();
    void onTapLeft();
  }
}
