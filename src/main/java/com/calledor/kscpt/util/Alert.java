/*
 * Wraps AlertDialog and Toast in a few shapes: message dialogs with up to two or three buttons,
 * single-choice pickers for photo, video or arbitrary items, and a shared toast. Every dialog
 * reports its outcome through the one OnCloseListener held by the Alert instance. It passes
 * BUTTON1 to BUTTON3 for buttons or fixed menu rows, the raw row index for showSelet, and CANCEL
 * when the dialog is cancelled. The listener is read when the user acts, so it may be set before
 * or after a show call, and a null listener drops the result. The toast helpers are static and
 * reuse one Toast across calls.
 */
package com.calledor.kscpt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.common.Constants;

public class Alert {
	/**
	 * Result codes passed to OnCloseListener.onClose: CANCEL comes from the cancel listener, and
	 * BUTTON1 to BUTTON3 come from buttons and fixed menu rows.
	 */
	public final static int CANCEL	= -1;
	public final static int BUTTON1	= 1;
	public final static int BUTTON2	= 2;
	public final static int BUTTON3	= 3;
	
	public final static int BUTTON_SMS		= 100;
	public final static int BUTTON_FACEBOOK	= 101;
	public final static int BUTTON_TWITTER	= 102;
	public final static int BUTTON_KAKAOTALK= 103;
	public final static int BUTTON_KAKAOSTORY= 104;
	
    /**
     * Shared by every dialog this instance shows, so two dialogs open at once report to the same
     * listener.
     */
    protected OnCloseListener mListener = null;
    protected OnStringListener mStringListener = null;
        
	public interface OnCloseListener {
		void onClose(DialogInterface dialog, int button_type); 
	}

	public interface OnStringListener {
		void onClose(DialogInterface dialog, int button_type, String result); 
	}
    
    /**
     * These convenience overloads default to no title and a single OK button taken from resources,
     * and they are cancelable unless told otherwise.
     */
    public AlertDialog.Builder showAlert(final Context context, final String message) {
    	return showAlert(context, null, message, true, new String[] {LangUtil.getStringFromRes(context, R.string.ok)});
    }

    public AlertDialog.Builder showAlert(final Context context, final String message, final boolean cancelable) {
    	return showAlert(context, null, message, cancelable, new String[] {LangUtil.getStringFromRes(context, R.string.ok)});
    }
    
    public AlertDialog.Builder showAlert(final Context context, final String message, final boolean cancelable, String... btns) {
    	return showAlert(context, null, message, cancelable, btns);
    }
    
    /*
     * btns 인수의 갯수는 최대 두개 
     */
    public AlertDialog.Builder showAlert(final Context context, final String title, final String message, final boolean cancelable, String... btns) {

    	// Builds the dialog, shows it immediately and then returns the builder, so the caller
    	// never has to call show itself.
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(cancelable);
        alertDialog.setTitle(title);
    	alertDialog.setMessage(message);
    		    	
    	// Fires when the user backs out or taps outside, which can only happen when cancelable is
    	// true; pressing a button dismisses the dialog without reaching this listener.
    	alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(mListener != null)
					mListener.onClose(dialog, CANCEL);
			}
		});
    	
        // Exactly two labels give a positive BUTTON1 and a negative BUTTON2. Any other non-null
        // count shows only btns[0] as a positive BUTTON1, so three labels lose the last two, and
        // null shows no buttons at all.
        if(btns == null) {
        } else if (btns.length == 2) {
            alertDialog.setPositiveButton(btns[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON1);
                }
            });

            alertDialog.setNegativeButton(btns[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON2);
                }
            });
        } else {
            alertDialog.setPositiveButton(btns[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON1);
                }
            });
        }
        
        alertDialog.show();
        
        return alertDialog;
    }

    /*
     * btns 인수의 갯수는 최대 세개
     */    
    public AlertDialog.Builder showAlert3(final Context context, final String title, final String message, final boolean cancelable, String... btns) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(cancelable);
        alertDialog.setTitle(title);
    	alertDialog.setMessage(message);
    		    	
    	alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(mListener != null)
					mListener.onClose(dialog, CANCEL);
			}
		});
    	
        // The same rule applies for three labels: positive BUTTON1, neutral BUTTON2 and negative
        // BUTTON3. Two labels here fall to the else branch and show only the first.
        if(btns == null) {
        } else if (btns.length == 3) {
            alertDialog.setPositiveButton(btns[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON1);
                }
            });

            alertDialog.setNeutralButton(btns[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON2);
                }
            });
            
            alertDialog.setNegativeButton(btns[2], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON3);
                }
            });
        } else {
            alertDialog.setPositiveButton(btns[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mListener != null)
                		mListener.onClose(dialog, BUTTON1);
                }
            });
        }
        
        alertDialog.show();
        
        return alertDialog;
    }

    
    public AlertDialog.Builder showSeletPhoto(final Context context, final boolean isExist) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(true);
        final String[] items;
        // LANG_TYPE 1 selects the Korean labels and any other value the English ones. The delete
        // row is added only when isExist is true, so it appears as row 2 and maps to BUTTON3.
        if(Constants.LANG_TYPE == 1) {
        	if(isExist) {
        		items = new String[] {"촬영하기", "사진선택", "삭제"};
        	} else {
        		items = new String[] {"촬영하기", "사진선택"};
        	}
        } else {
        	if(isExist) {
                items = new String[] {"Camera", "Album", "Delete"};            		
        	} else {
                items = new String[] {"Camera", "Album"};
        	}
        }

        alertDialog.create();
        
        // An initial selection of -1 means no row is checked. Tapping a row dismisses the dialog
        // first and then maps rows 0, 1 and 2 to BUTTON1, BUTTON2 and BUTTON3.
        alertDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {						
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
								
				switch(which) {
					case 0:
						if(mListener != null)
                			mListener.onClose(dialog, BUTTON1);
						break;
					case 1:
						if(mListener != null)
            				mListener.onClose(dialog, BUTTON2);						
						break;
					case 2:
						if(mListener != null)
            				mListener.onClose(dialog, BUTTON3);						
						break;
				}
			}
		});
        
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(mListener != null)
					mListener.onClose(dialog, CANCEL);
			}
		});
        
        alertDialog.show();
        
        return alertDialog;
    }

    public AlertDialog.Builder showSelectVideo(final Context context, final boolean isExist) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(true);
        final String[] items;
        // In the video picker, row 0 maps to BUTTON1 and the optional delete row 1 maps to
        // BUTTON2; no other index reports anything.
        if(Constants.LANG_TYPE == 1) {
        	if(isExist) {
        		items = new String[] {"동영상선택", "삭제"};
        	} else {
        		items = new String[] {"동영상선택"};
        	}
        } else {
        	if(isExist) {
                items = new String[] {"Album", "Delete"};            		
        	} else {
                items = new String[] {"Album"};
        	}
        }

        alertDialog.create();
        
        alertDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {						
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
								
				switch(which) {
					case 0:
						if(mListener != null)
                			mListener.onClose(dialog, BUTTON1);
						break;
					case 1:
						if(mListener != null)
            				mListener.onClose(dialog, BUTTON2);						
						break;
				}
			}
		});
        
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(mListener != null)
					mListener.onClose(dialog, CANCEL);
			}
		});
        
        alertDialog.show();
        
        return alertDialog;
    }
    
    public AlertDialog.Builder showSelet(final Context context, final String title, final int selection, final String[] items) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(title);

        alertDialog.create();
        
        // Unlike the fixed menus, the tapped row index is passed straight through: the first row
        // arrives as 0, and the second as 1, which equals BUTTON1, so callers must read it as an
        // index, while -1 still means cancel. selection pre-checks a row, with -1 meaning none.
        alertDialog.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {						
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if(mListener != null)
					mListener.onClose(dialog, which);
			}
		});
        
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(mListener != null)
					mListener.onClose(dialog, CANCEL);
			}
		});
        
        alertDialog.show();
        
        return alertDialog;
    }
    
    /**
     * One Toast is shared by all the static helpers and created on the first call from the
     * application context, so it is not tied to the calling screen's context.
     */
    protected static Toast mToast = null;
    protected static int mToastTime = Toast.LENGTH_SHORT;
    
    public static void toastShort(final Context context, final String msg) {
    	toast(context, msg, 1);
    }

    public static void toastShort(final Context context, final int msgRes) {
    	String msg = context.getString(msgRes);
    	toast(context, msg, 1);
    }
    
    public static void toastLong(final Context context, final String msg) {
    	toast(context, msg, 2);
    }

    public static void toastLong(final Context context, final int msgRes) {
    	String msg = context.getString(msgRes);
    	toast(context, msg, 2);
    }

    // lengthType: 1 = short, 2 = long
    private static void toast(final Context context, final String msg, final int lengthType) {
    	// The duration is chosen only when the toast is first created; later calls reuse it and
    	// just replace the text. For example, toastLong after an earlier toastShort still shows
    	// for the short duration. An unexpected lengthType leaves mToastTime at its previous
    	// value, which starts as LENGTH_SHORT.
    	if(mToast == null) {
    		switch(lengthType) {
	    		case 1:
	    			mToastTime = Toast.LENGTH_SHORT;
	    			break;
	    		case 2:
	    			mToastTime = Toast.LENGTH_LONG;
	    			break;
    		}
    		LogUtil.d("mToastTime : "+mToastTime);
    		mToast = Toast.makeText(context.getApplicationContext(), msg, mToastTime);
        	mToast.show();
    	} else {
    		mToast.setText(msg);
    		mToast.show();
    	}
    }
    
    /**
     * Replaces the listener for every dialog from this instance, including dialogs already on
     * screen, since their callbacks look it up at click time.
     */
    public void setOnCloseListener(OnCloseListener l) {
        mListener = l;
    }

    public OnCloseListener getOnCloseListener() {
        return mListener;
    }
    
    public void setOnStringListener(OnStringListener l) {
        mStringListener = l;
    }

    public OnStringListener getOnStringListener() {
        return mStringListener;
    }    
}
