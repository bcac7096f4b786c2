/*
 * A LinearLayout that paints a drawable scrim over the system window insets it receives, reading
 * the same ScrimInsetsFrameLayout styleable for its insetForeground drawable. fitSystemWindows
 * stores a copy of the insets, turns drawing on when a scrim exists and schedules a redraw. draw
 * then paints the four inset strips after the children. Attaching and detaching set and clear the
 * drawable's callback.
 */
package com.mivorio.dev183678.app175554;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrim;
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyledAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyledAttributes(context, attrs, defStyle);
	}

	/**
	 * Drawing stays off until fitSystemWindows supplies insets and finds a scrim.
	 */
	private void readStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (typedArray == null) {
			return;
		}

		scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		typedArray.recycle();
		this.setWillNotDraw(true);
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		// The top and bottom strips take the full width, and the side strips fit between them, so
		// no corner is painted twice. Example: width 720 and height 1280 with insets of 48 on top
		// and 0 elsewhere paints only (0,0,720,48).
		if (insets != null && scrim != null) {
			int savedCount = canvas.save();
			// Offsets by the scroll position so the scrim stays on the visible edges;
			// restoreToCount removes the offset.
			canvas.translate(getScrollX(), getScrollY());
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			canvas.restoreToCount(savedCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Lets an animated drawable invalidate this view; the callback is cleared on detach so
			// the drawable no longer refers to the view.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public interface OnInsetsCallback {
	}
}
