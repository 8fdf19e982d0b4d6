/*
 * Measures its height from the given width and the drawable's intrinsic proportions, and falls
 * back to ImageView's own measuring when it cannot.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that takes the width it is given and sets its height from the image's aspect
 * ratio, so a loaded picture is shown whole at full width.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Falls back when there is no drawable, when its size is unknown (0 or -1), or when the
		// width is unspecified and so gives no usable size.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			// Rounds up: a 200x150 image at width 300 gives 300 * 150 / 200 = 225.
			int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
