/*
 * Vertical wheel picker that draws a list of strings around a centred selected item, shrinking and
 * fading the others by their distance from the centre. Instead of moving the index while
 * scrolling, it rotates the list itself: a drag past half a row moves an item from one end to the
 * other and shifts the offset by a full row. On release a 10 ms timer posts to a Handler that
 * eases the offset back to zero in 2-pixel steps, then reports the centred item to
 * OnSelectListener. Drawing waits until onMeasure has derived the text sizes from the view height.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerView(Context context) {
        super(context);
        init();
    }

    /**
     * Defaults only; onMeasure replaces both with a quarter and an eighth of the measured height.
     */
    private float maxTextSize = 80;
    private float minTextSize = 40;

    private float maxAlpha = 255;
    private float minAlpha = 120;

    private OnSelectListener listener;
    /**
     * Index in items of the centred entry; the rotations keep it near the middle of the list.
     */
    private int selected;


    public interface OnSelectListener {
        public void onSelect(String text);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private void fireSelected() {
        if (listener != null && !items.isEmpty()) {
            listener.onSelect(items.get(selected));
        }
    }

    public void setData(List<String> data) {
        // The given list is used directly, so later rotations reorder the caller's list. With 7
        // items the centre starts at index 3; an empty list gives 0.
        items = data;
        selected = data.size()/2;
        invalidate();
    }

    public void setSelected(int index) {
        selected = index;
        // Rotates until the wanted item sits at the middle index. Example with 7 items and index
        // 5: d = 3 - 5 = -2, so the first item moves to the end twice and selected goes from 5 to
        // 3, still pointing at the same string. The listener is not notified.
        int d = (items.size() /2)  - selected;
        if (d < 0) {
            for(int i = 0; i < -d; i++){
                moveFirstToEnd();
                selected --;
            }
        } else if(d > 0){
            for(int i = 0; i < d; i++){
                moveLastToFront();
                selected ++;
            }
        }
        invalidate();
    }

    public void setSelected(String selectedItem){
        // Uses the first equal entry; if none matches, nothing changes.
        for(int i = 0; i < items.size(); i++){
            if(items.get(i).equals(selectedItem)){
                setSelected(i);
                break;
            }
        }
    }

    private void moveFirstToEnd(){
      if (items.isEmpty()) {
        return;
      }
      String firstItem = items.get(0);
      items.remove(0);
      items.add(firstItem);
    }

    private void moveLastToFront(){
      if (items.isEmpty()) {
        return;
      }
      String lastItem = items.get(items.size() - 1);
      items.remove(items.size() - 1);
      items.add(0, lastItem);
  }

    private float lastTouchY;

    private int viewWidth;
    private int viewHeight;

    private float scrollOffset = 0;

    private boolean measured = false;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // Example: a height of 200 gives text sizes 50 and 25, and rows 2.8 × 25 = 70 pixels
        // apart.
        maxTextSize = viewHeight/4.0f;
        minTextSize = maxTextSize/2;
        measured = true;
        invalidate();
    }

    private void init() {
        timer = new Timer();
        items = new ArrayList<String>();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL);
        paint.setTextAlign(Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(measured){
            drawCenterItem(canvas);
        }
    }

    private void drawCenterItem(Canvas canvas){
        // Scale falls with the squared offset relative to a quarter of the height. Example with
        // height 200 and offset 25: 1 - (25/50)² = 0.75, text size 25 + 0.75 × 25 = 43.75, alpha
        // 120 + 135 × 0.75 = 221.
        final float rate = computeScale(viewHeight/4.0f , scrollOffset);
        float textSize = minTextSize + rate * (maxTextSize - minTextSize);
        paint.setTextSize(textSize);
        paint.setAlpha((int)(minAlpha + (maxAlpha - minAlpha) * rate));
        float x = (float) (viewWidth/2.0);
        float y = (float) (viewHeight/2.0+scrollOffset);
        FontMetricsInt fmi = paint.getFontMetricsInt();
        // Shifting by half the top and bottom font metrics centres the glyphs on y rather than
        // standing them on it.
        float baseline = (float) (y - (fmi.bottom/2.0 + fmi.top/2.0));

        if(items.size() > 0){
            canvas.drawText(items.get(selected), x, baseline, paint);
        }
        //draw the text that before selected
        for(int i = 1; (selected - i) >= 0; i++) {
            drawOffsetItem(canvas , i , -1);
        }

        // draw the text after current
        for(int i = 1; (selected + i) < items.size(); i++) {
            drawOffsetItem(canvas, i , 1);
        }
    }

    // draw the text before or after center item
    private void drawOffsetItem(Canvas canvas , int position , int direction){
        // Example at height 200 with no scroll: the neighbour is 70 pixels away, beyond 50, so its
        // scale is clamped to 0 and it draws at minimum size and alpha.
        float distance = direction * scrollOffset + position * minTextSize * 2.8f;
        float rate = computeScale(viewHeight/4.0f , distance);
        float textSize = minTextSize + rate * (maxTextSize - minTextSize);
        paint.setTextSize(textSize);
        paint.setAlpha((int)(minAlpha + (maxAlpha - minAlpha) * rate));
        float y = (float) (viewHeight / 2.0 + distance * direction);
        final FontMetricsInt fmi = paint.getFontMetricsInt();
        final float baseline = (float) (y - (fmi.top / 2.0 + fmi.bottom / 2.0));
        canvas.drawText(items.get(selected + direction * position), (float) (viewWidth / 2.0), baseline, paint);
    }

    // compute the compressed value for text offset
    private float computeScale(float defaultDistance , float distance){
        float currentScale = (float) (1 - Math.pow(distance/defaultDistance , 2));
        return currentScale < 0 ? 0 : currentScale;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(ev);
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    private void onTouchDown(MotionEvent ev){
        // Stops any running settle so the finger takes over from the current offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = ev.getY();
    }
  // update the offset in the period of finger touch moving
    private void onTouchMove(MotionEvent ev){
        scrollOffset +=  ev.getY() - lastTouchY;
        // Past half a row the list rotates and the offset moves by a full row, keeping the drawing
        // continuous. Example with rows 70 apart: an offset of 36 becomes -34, and the item above
        // becomes the centre.
        if(scrollOffset > minTextSize * 2.8f/2.0f){
            moveLastToFront();
            scrollOffset -= minTextSize * 2.8f;
        }
        else if(scrollOffset < -2.8f*minTextSize/2.0f){
            moveFirstToEnd();
            scrollOffset += minTextSize * 2.8f;
        }
        lastTouchY = ev.getY();
        invalidate();
    }

    private void onTouchUp(MotionEvent ev){
        // A release with no net offset starts no timer and fires no selection.
        if(Math.abs(scrollOffset) < 0.0001){
            scrollOffset = 0;
        }else{
            if (scrollTask != null) {
                scrollTask.cancel();
                scrollTask = null;
            } scrollTask = new ScrollTask(scrollHandler);

            // The timer thread only posts messages; the offset itself is changed on the Handler's
            // thread.
            timer.schedule(scrollTask, 0, 10);
        }
    }

    //update the offset in the way of timer schedule when the finger touch end
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Within 2 pixels the offset snaps to zero and the selection is reported once; the
            // scrollTask check keeps messages queued after cancellation from firing again.
            if(Math.abs(scrollOffset) < 2){
                scrollOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    fireSelected();
                }
            } else {
              // Steps 2 pixels toward zero each tick, for example 7, 5, 3, 1, then the snap above.
              scrollOffset -= scrollOffset/Math.abs(scrollOffset) * 2;
            }
            PickerView.this.invalidate();
        }
    };

    class ScrollTask extends TimerTask {
        Handler handler;
        public ScrollTask(Handler handler){
            this.handler = handler;
        }
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }


    private List<String> items;

    private Paint paint;

    /**
     * This value has zero alpha bits, but each draw sets the alpha explicitly, so only the colour
     * part matters.
     */
    private int textColor = 0x333333;

    private Timer timer;
    private ScrollTask scrollTask;
}
