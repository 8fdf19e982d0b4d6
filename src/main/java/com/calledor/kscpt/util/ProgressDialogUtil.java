/*
 * Builds, shows and hides full-screen translucent loading dialogs: one with a plain ProgressBar,
 * the other with a frame animation from a drawable. Callers keep the returned Dialog and pass it
 * back in on later calls. When they pass null, a new dialog is built, configured and shown. When
 * they pass an existing dialog, it is only shown again if hidden, so listeners given on that call
 * are ignored. Every method prints and swallows exceptions, so a caller may get back null or a
 * dialog that is not showing.
 */
package com.calledor.kscpt.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calledor.kscpt.R;

public class ProgressDialogUtil {

	/**
	 * The shorter overloads pass null for whichever listener they omit.
	 */
	public static Dialog show(Context mContext, Dialog mProgressDialog) {
		
		return show(mContext, mProgressDialog, null, null);
	}
	
	public static Dialog show(Context mContext, Dialog mProgressDialog, OnDismissListener onDismissListener) {
	
		return show(mContext, mProgressDialog, onDismissListener, null);
	}
	
	public static Dialog show(Context mContext, Dialog mProgressDialog, OnCancelListener onCancelListener) {

		return show(mContext, mProgressDialog, null, onCancelListener);
	}

	/**
	 * Listeners are attached only when a new dialog is built here.
	 */
	public static Dialog show(Context mContext, Dialog mProgressDialog, OnDismissListener onDismissListener, OnCancelListener onCancelListener) {
		try {

			if (mProgressDialog == null) {
				mProgressDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
				LinearLayout layout=new LinearLayout(mContext);
				final ProgressBar progressBar = new ProgressBar(mContext);
				progressBar.setProgress(R.drawable.progress_circle);
							
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				layout.setBackgroundColor(Color.TRANSPARENT);

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				layout.addView(progressBar, params);

				ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				mProgressDialog.addContentView(layout, params2);

				// Being cancelable lets the back key close the dialog, which runs the cancel
				// listener and then the dismiss listener.
				mProgressDialog.setCancelable(true);

				if (onCancelListener != null) {
					mProgressDialog.setOnCancelListener(onCancelListener);
				}

				if (onDismissListener != null) {
					mProgressDialog.setOnDismissListener(onDismissListener);
				}

				mProgressDialog.show();
			} else {
				
				// An existing dialog keeps whatever listeners it was built with.
				if (!mProgressDialog.isShowing()){
					mProgressDialog.show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mProgressDialog;
	}
	
	public static void dismiss(Dialog mProgressDialog) {
		try {
			// The guard skips null or already hidden dialogs, so repeated calls are harmless.
			if(mProgressDialog!= null && mProgressDialog.isShowing()==true) {
				mProgressDialog.dismiss();
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static Dialog showCustom(Context mContext, Dialog mProgressDialog) {
		try {

			if (mProgressDialog == null) {

				mProgressDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
				LinearLayout layout = new LinearLayout(mContext);
				
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				// This ARGB value is black with alpha 0x90 (144 of 255, about 56% opaque), dimming
				// the screen behind the animation.
				layout.setBackgroundColor(0x90000000);
				
				
				final ImageView progressBar = new ImageView(mContext);
			    
				// This background must be an AnimationDrawable, because both listeners below cast
				// getBackground() to that type.
				progressBar.setBackgroundResource(R.drawable.progress_download);

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.addView(progressBar, params);
				
				// The frames start only once the dialog is on screen, and the dismiss listener
				// below stops them.
				mProgressDialog.setOnShowListener(new OnShowListener() {
			    	@Override
			    	public void onShow(DialogInterface dialog) {
			    		AnimationDrawable frameAnimation = (AnimationDrawable)progressBar.getBackground();
				        frameAnimation.start();              
			    	}
			    });
				// Passing -1 for both sizes equals MATCH_PARENT, so the dim layer fills the
				// window.
				mProgressDialog.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
				
				// Not cancelable, so the back key cannot close it and only dismiss() does.
				mProgressDialog.setCancelable(false);
	
				
				mProgressDialog.setOnDismissListener(new OnDismissListener() {

	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                
	                	AnimationDrawable frameAnimation = (AnimationDrawable)progressBar.getBackground();
	                	frameAnimation.stop();
	                }
	            });

				mProgressDialog.show();
			} else {

				if (!mProgressDialog.isShowing()){
					mProgressDialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mProgressDialog;
	}
}
