/*
 * Draws a drag handle that the user pulls in one of four directions and fires one callback once it
 * has travelled far enough. The direction, read from a layout attribute, also picks the accept or
 * reject image. Touch events pass through onTouchEvent to a GestureDetector, whose onScroll
 * updates the handle offset and redraws; onDraw stretches the image by that offset and checks the
 * trigger threshold. Releasing the finger resets the offset and rearms the trigger.
 */
package it.norbero.ipervoice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import it.norbero.call2u.R;

public class Slider extends View implements GestureDetector.OnGestureListener {
	private GestureDetector mGestures;

	public static final int RIGHT_TO_LEFT = 0;
	public static final int LEFT_TO_RIGHT = 1;
	public static final int TOP_TO_BOTTOM = 2;
	public static final int BOTTOM_TO_TOP = 3;

	/**
	 * Fraction of the view's length that the handle's far edge must reach to trigger.
	 */
	private static final double mCoeff = 0.6;

	/**
	 * One of the four direction constants, or -1 when the attribute is absent, in which case
	 * onDraw neither draws nor triggers.
	 */
	private int side;
	private SliderTriggered mTriggerListener;

	private Drawable sliderImg;
	private int slidersHeight;
	private int slidersWidth;
	private int sliderY;
	/**
	 * Offsets of the handle from rest in pixels; only the one on the sliding axis changes.
	 */
	private int sliderX;
	/**
	 * Set once a scroll has moved the handle; triggering requires it.
	 */
	private boolean slidingHandle;
	/**
	 * Set when the callback fires; keeps later draws from firing again until release.
	 */
	private boolean triggered;

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(this.getContext(), this);
		TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.Slider);
		 
		// Get the side of the start image passed parameter.
		side = array.getInt(R.styleable.Slider_slidingdirection, -1);
	    array.recycle();
	    
		// Left-to-right and top-to-bottom use the accept image; any other value, including -1,
		// uses the reject one.
		if (side == LEFT_TO_RIGHT || side == TOP_TO_BOTTOM) sliderImg = getResources().getDrawable(R.drawable.box_accept);
		else sliderImg = getResources().getDrawable(R.drawable.box_reject);

		slidersHeight = sliderImg.getIntrinsicHeight();
		slidersWidth = sliderImg.getIntrinsicWidth();
		sliderY = 0;
		sliderX = 0;
		slidingHandle = false;
	}

	public Slider(Context context) {
		super(context);
		mGestures = new GestureDetector(this.getContext(), this); 
		// Sliders built in code default to left-to-right and so show the accept image.
		side = LEFT_TO_RIGHT;
		
		if (side == LEFT_TO_RIGHT || side == TOP_TO_BOTTOM) {
			sliderImg = getResources().getDrawable(R.drawable.box_accept);
		}
		else {
			sliderImg = getResources().getDrawable(R.drawable.box_reject);
		}
		slidersHeight = sliderImg.getIntrinsicHeight();
		slidersWidth = sliderImg.getIntrinsicWidth();
		sliderY = 0;
		sliderX = 0;
		slidingHandle = false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width, height;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Without an exact size, the view wraps the image's intrinsic size, capped by the parent's
        // limit.
        if (widthMode == MeasureSpec.EXACTLY) width = widthSize;
        else if (widthMode == MeasureSpec.AT_MOST) width = Math.min(slidersWidth, widthSize);
        else width = slidersWidth;
        
        if (heightMode == MeasureSpec.EXACTLY) height = heightSize;
        else if (heightMode == MeasureSpec.AT_MOST) height = Math.min(slidersHeight, heightSize); 
        else height = slidersHeight;
        
        setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Compute the positions
        if (sliderX < 0) sliderX = 0;
        if (sliderY < 0) sliderY = 0;

        // Draw the appropiate slider
        if (side == RIGHT_TO_LEFT) {
            // Grows the image leftwards from the right edge; e.g. width 500, image 100 and offset
            // 50 give bounds 350 to 500.
            sliderImg.setBounds(getWidth() - slidersWidth - sliderX, getHeight() - slidersHeight, getWidth(), getHeight());
            sliderImg.draw(canvas);
        } else if (side == LEFT_TO_RIGHT) {
            // Anchored at the bottom-left and widened rightwards by the offset.
            sliderImg.setBounds(0, getHeight() - slidersHeight, slidersWidth + sliderX, getHeight());
            sliderImg.draw(canvas);
        } else if (side == TOP_TO_BOTTOM) {
            // Anchored at the top-left and lengthened downwards by the offset.
            sliderImg.setBounds(0, 0, slidersWidth, slidersHeight + sliderY);
            sliderImg.draw(canvas);
        } else if (side == BOTTOM_TO_TOP) {
            // Anchored at the bottom-right and lengthened upwards by the offset.
            sliderImg.setBounds(getWidth() - slidersWidth, getHeight() - slidersHeight - sliderY, getWidth(), getHeight());
            sliderImg.draw(canvas);
        }

        // Raise trigger events, once per drag: later redraws past the threshold are ignored
        // until the handle is released.
        if (triggered) return;
        // Example: width 500 and image 100 give 500 × 0.6 − 100 = 200, so an offset of 200 puts
        // the far edge at 300 and fires.
        if ( (side == LEFT_TO_RIGHT && slidingHandle && Math.abs(sliderX) >= getWidth() * mCoeff - slidersWidth) || 
             (side == TOP_TO_BOTTOM && slidingHandle && Math.abs(sliderY) >= getHeight() * mCoeff - slidersHeight) ) {
            triggered = true;
            if (mTriggerListener != null) mTriggerListener.onHandleTriggered();
        } else if ( (side == RIGHT_TO_LEFT && slidingHandle && sliderX >= getWidth() * mCoeff - slidersWidth) || 
                    (side == BOTTOM_TO_TOP && slidingHandle && sliderY >= getHeight() * mCoeff - slidersHeight) ) {
            triggered = true;
            if (mTriggerListener != null) mTriggerListener.onHandleTriggered();
        }
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Releasing resets the handle, ends the drag and arms the trigger again before the
    	// gesture detector sees the event.
    	if (event.getAction() == MotionEvent.ACTION_UP)  {
            sliderX = 0;
            sliderY = 0;
            slidingHandle = false;
            triggered = false;
            invalidate();
        }

        // The reset above runs before the detector sees the release.
        return mGestures.onTouchEvent(event);
    }
    
    @Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the touch stream, so the following moves reach onScroll.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
		if (side == LEFT_TO_RIGHT || side == RIGHT_TO_LEFT) {
            // Horizontal drags count only if they start in the bottom strip as tall as the image.
            if (e1.getY() < getHeight() - slidersHeight) return false;

            // x is the previous point minus the newest, so a 10 px move right gives x = −10;
            // starting in the left half that raises sliderX by 10, starting in the right half a
            // leftward move does.
            if (e1.getX() < getWidth() / 2) sliderX -= x;
            else sliderX += x;

            slidingHandle = true;
        } else if (side == TOP_TO_BOTTOM || side == BOTTOM_TO_TOP) {
            // A drag only counts if it starts in the handle's strip: along the left edge for
            // top-to-bottom, along the right edge for bottom-to-top.
            if (side == TOP_TO_BOTTOM ? e1.getX() > slidersWidth : e1.getX() < getWidth() - slidersWidth) return false;
            
            // Same rule vertically: starting in the top half, moving down grows the offset; in the
            // bottom half, moving up does.
            if (e1.getY() < getHeight() / 2) sliderY -= y;
            else sliderY += y;

            slidingHandle = true;
        }

		// Every accepted scroll redraws, and the redraw is where the trigger check runs.
		invalidate();
        return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Only one listener is kept; setting another replaces it.
	 */
	public void setOnTriggerListener(SliderTriggered listener) { mTriggerListener = listener; }
	
	public interface LinphoneSliderTriggered {

        /**
         * Triggered if the left hand size has been triggered
         */
        void onLeftHandleTriggered();

        /**
         * Triggered if the right hand size has been triggered
         */
        void onRightHandleTriggered();
    }
}
