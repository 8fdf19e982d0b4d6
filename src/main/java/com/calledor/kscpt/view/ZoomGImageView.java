/*
 * Draws its image through the Matrix in mMatrix. resetZoom fits and centres the image at zoom 1,
 * and zoomBy scales around a focus point. After each change, fixTranslation pulls the image back
 * so it fills the view or stays centred. mZoom is the zoom relative to the fitted size, and the
 * gesture detectors fed from onTouchEvent drive these calls; a new image or view size goes back
 * through resetZoom.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A GImageView whose picture is fitted to the view and can be zoomed (pinch or double tap, 1x to
 * 4x) and dragged while zoomed. While zoomed, a drag keeps the touch from the parent pager until the
 * picture's edge is reached.
 */
public class ZoomGImageView extends GImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private float mZoom = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ZoomGImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomGImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is needed for GestureDetector to report the scroll
				// and double-tap events that follow.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap on a zoomed image returns to the fitted view; at zoom 1 it zooms 2x
				// around the tap point.
				if (mZoom > 1f) {
					resetZoom();
				}
				else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mZoom <= 1f) {
					return false;
				}
				float before = currentRect().left;
				mMatrix.postTranslate(-dx, -dy);
				fixTranslation();
				// At the edge the drag moves nothing sideways, so the pager may take it.
				boolean moved = Math.abs(currentRect().left - before) > 0.5f;
				if (getParent() != null) {
					// The parent is also held off when the drag is mostly vertical, so a vertical
					// pan is not taken as a page swipe.
					getParent().requestDisallowInterceptTouchEvent(moved || Math.abs(dx) < Math.abs(dy));
				}
				return true;
			}
		});
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an image, or while the super constructor is still running, touches go to the
		// normal handling.
		if (getDrawable() == null || mScaleDetector == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	/** Fits the whole picture in the view, centred, at zoom 1. */
	private void resetZoom() {
		if (mScaleDetector == null) {
			return; // called from the super constructor, before this view is set up
		}
		mZoom = 1f;
		mMatrix.reset();
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			// Scales by the smaller ratio so the whole image fits: 1000x500 in a 400x400 view
			// gives 0.4, and the 400x200 result is moved down by 100.
			float scale = Math.min(vw / dw, vh / dh);
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamps to 1 to 4 and applies only the factor that reaches the clamp: at zoom 3 a factor
		// of 2 gives target 4 and a post-scale of 4/3.
		float target = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		float applied = target / mZoom;
		mZoom = target;
		mMatrix.postScale(applied, applied, focusX, focusY);
		fixTranslation();
	}

	private RectF currentRect() {
		Drawable d = getDrawable();
		// Maps the image's own bounds through the matrix to give where it sits on screen. The same
		// RectF is reused, so a caller must read it before the next call.
		mRect.set(0, 0, d != null ? d.getIntrinsicWidth() : 0, d != null ? d.getIntrinsicHeight() : 0);
		mMatrix.mapRect(mRect);
		return mRect;
	}

	/** Keeps the picture covering the view, or centred on an axis where it is smaller. */
	private void fixTranslation() {
		RectF r = currentRect();
		float dx = shift(r.left, r.right, getWidth());
		float dy = shift(r.top, r.bottom, getHeight());
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	private static float shift(float start, float end, int size) {
		float length = end - start;
		// When the image is smaller than the view it is centred: length 300 in 400 starting at 20
		// shifts by 30. When it is larger, a gap at either edge is closed: start 10 shifts by -10,
		// and end 350 in 400 shifts by 50.
		if (length <= size) {
			return (size - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0f;
	}
}
