/*
 * Wraps one ImageView as the dialog's whole content; callers set a drawable with setImage and then
 * show the dialog.
 */
package com.calledor.kscpt.atv.module.talk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Borderless dialog that shows one drawable (a board's notice popup); a tap closes it.
 */
public class ImageDialog extends Dialog {

	private final ImageView mImage;

	public ImageDialog(Context context) {
		super(context);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mImage = new ImageView(context);
		mImage.setAdjustViewBounds(true);
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(mImage);
		setCanceledOnTouchOutside(true);
	}

	public void setImage(int resId) {
		mImage.setImageResource(resId);
	}
}
