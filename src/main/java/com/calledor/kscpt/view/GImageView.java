/*
 * Shows images in an ImageView that are fetched over HTTP on a background thread, optionally
 * cached as PNG files in the app cache directory. Worker threads post COMPLETE, CANCEL or FAIL
 * messages to mBitmapHandler, which runs on the thread that created the view. The handler binds
 * the bitmap when mIsBind is set and then reports the flag, tag and bitmap to the single
 * registered Callback. setImageURLCache first looks for the file in the cache and downloads only
 * on a miss, while the HashMap overload of setImageURL serves from an in-memory map keyed by URL.
 * Each download calls cancel() first and then replaces the one ImageLoader held in loader.
 * mResize, mIsSave and mCallback are written by the setters and read by the worker threads.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GImageView extends ImageView {
    
    /**
     * Used both as Message.what values and as the flag passed to Callback.callback.
     */
    public static final int     COMPLETE      = 1;
    public static final int     CANCEL        = 2;
    public static final int     FAIL          = 3;
    
	private ImageLoader         loader        = null;
	
	/**
	 * When true the handler sets the bitmap itself; when false, displaying the result is left to
	 * the Callback.
	 */
	private boolean             mIsBind       = true;
	/**
	 * Makes ImageLoader write the downloaded bitmap to its save path. setImageURLCache turns it
	 * on, and only setSaved(false) turns it off again.
	 */
	private boolean             mIsSave       = false;
    private boolean             mIsRound      = false;
    /**
     * -1 means no placeholder; setNoImage uses the ID only when it is greater than 0.
     */
    private int                 mNoImgResId   = -1;
	
    /**
     * Size limit used to downsample large images; -1 or any value of 0 or less turns resizing off.
     * It is set by setImageURLCache and read later by worker threads.
     */
    private int                 mResize       = -1;
	
	private OnCancelLoadListener mCancelListener = null;
	private Callback			 mCallback		 = null;
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs the view, so the callbacks
	 * below run on that thread.
	 */
	private Handler             mBitmapHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case COMPLETE :
					// COMPLETE always carries a map with "tag" and "bmp". A null bitmap (decoding
					// failed) is reported to the callback as FAIL rather than COMPLETE.
					HashMap<String, Object> imgMap = (HashMap<String, Object>)msg.obj;
					
					String tag = "";
					Bitmap bmp = null;
					
					if( imgMap.containsKey("tag") ) {
						tag = (String)imgMap.get("tag");
					}
					
					if( imgMap.containsKey("bmp") ) {
						bmp = (Bitmap)imgMap.get("bmp");
					}
					
					if (bmp != null) {
						if (mIsBind) {
							setImageBitmap(bmp);
						}
						
						if (mCallback != null) {
							mCallback.callback(COMPLETE, tag, bmp);
						}						
					}
					else {
						if (mCallback != null) {
							mCallback.callback(FAIL, tag, null);
						}
					}
					break;
					
				// Posted by ImageLoader.load for an empty URL; the callback gets a null tag.
				case CANCEL :
					if (mCancelListener != null) {
						mCancelListener.onCancel();
					}
					
					if (mCallback != null) {
						mCallback.callback(CANCEL, null, null);
					}
					break;
					
				case FAIL :
					if (mCallback != null) {
						Object failTag = null;
						
						// FAIL messages from setImageURLCache carry a map with the tag, while
						// those from the worker threads carry null, so the tag is read only when a
						// map is present.
						if (msg.obj instanceof HashMap) {
							failTag = ((HashMap<String, Object>)msg.obj).get("tag");
						}
						
						mCallback.callback(FAIL, failTag, null);
					}
					break;
					
			}
		}
	};
    
    public GImageView(Context context) {
		super(context);
	}
	
	public GImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * No tag and no save path, so the download is neither identified nor cached.
	 */
	public void setImageURL(String url) {
		this.setImageURL(url, "");
	}

    public void setSaved(boolean isSave) {
        mIsSave = isSave;
    }
    
    public void setRound(boolean isRound) {
        mIsRound = isRound;
    }
	
	public void setBind(boolean isBind) {
		mIsBind = isBind;
	}
	
	/**
	 * 캐쉬 이미지를 불러옵니다.
	 * 
	 * @param  imgUrl        패치할 이미지 Url
	 * @param  cacheImgName  APP Cach에 사용될 이미지 이름
	 */
	public void setImageURLCache(String imgUrl, String cacheImgName) {
	    // -1 turns resizing off.
	    this.setImageURLCache(imgUrl, cacheImgName, -1);
	}	
	
	/**
	 * 캐쉬 이미지를 불러옵니다.
	 * 
	 * @param  imgUrl        패치할 이미지 Url
	 * @param  cacheImgName  APP Cach에 사용될 이미지 이름
	 * @param  imgLimitSize  이미지 제한 사이즈 (이미지의 width, height가 imgLimitSize * 2 보다 클경우 리사이즈함, 리사이즈 하지 않게 할려면 -1)
	 */
	public void setImageURLCache(String imgUrl, String cacheImgName, int imgLimitSize) {
	    LogUtil.d("setImageURLCache, url : " + imgUrl);
	    LogUtil.d("setImageURLCache, fileName : " + cacheImgName);
	    LogUtil.d("setImageURLCache, size : " + imgLimitSize);
	    
	    // Stored before branching, so the decode thread or ImageLoader started below reads this
	    // call's limit.
	    mResize = imgLimitSize;
	    
	    if(FormatUtil.isNullorEmpty(imgUrl)) {
	        Message msg = new Message();
	        HashMap<String, Object> imgMap = new HashMap<String, Object>();
	        
	        imgMap.put("tag", cacheImgName);
	        imgMap.put("bmp", null);
	        
	        msg.what = FAIL;
	        msg.obj = imgMap;

	        // Posted rather than calling the callback directly, so the callback runs later on the
	        // handler's thread, after this method returns.
	        mBitmapHandler.sendMessage(msg);
	    }
	    else {
	        // Makes the ImageLoader started on a cache miss write the file to imgLocalPath, so the
	        // next call finds it.
	        this.setSaved(true);
	        
	        String imgAbsLocalPath = this.getContext().getCacheDir().getAbsolutePath();
	        // The file is named only by cacheImgName, directly under the cache directory, so two
	        // URLs given the same name share one file.
	        final String imgLocalPath = imgAbsLocalPath + "/" + cacheImgName;
	        
	        // 이미지 로컬 저장소
	        File localImgDir = new File(imgAbsLocalPath);
	        
	        // 이미지 폴더가 없는 경우 폴더를 생성한다.
	        if (!localImgDir.isDirectory()) localImgDir.mkdir();
	        
	        // 이미지 저장 로컬 파일
	        File localImgFile = new File(imgLocalPath);
	        
	        // 로컬에서 이미지가 있는 경우 로컬 이미지 사용
	        if (localImgFile.isFile()) {
	            
	            // With a callback, the file is decoded on a thread so the result can be reported
	            // with its tag; without one, setImageURI decodes the file with no resizing.
	            if(mCallback != null) {
	                Thread loader = new Thread(new Runnable() {
                        public void run() {
                            Message msg = new Message();
                            
                            Bitmap    bmp        = null;
                            
                            try {
                                int[] size = ImageUtil.getImageSize(imgLocalPath);
                                
                                if (mResize > 0) {
                                    int imgSize    = Math.max(size[0], size[1]);
                                    int imgResize  = mResize * 2;

                                    if (imgSize > imgResize) {
                                        // Example: mResize 200 gives imgResize 400; for a 1000x600
                                        // file imgSize is 1000, and 1000/400 + 1 sets inSampleSize
                                        // to 3.
                                        int resize = (imgSize / imgResize) + 1;
                                        
                                        LogUtil.e("이미지 리사이즈 : " + resize);
                                        
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = (int) resize;
                                        
                                        bmp = BitmapFactory.decodeFile(imgLocalPath ,options);
                                    }
                                    else {
                                        bmp = BitmapFactory.decodeFile(imgLocalPath);
                                    }
                                }
                                else {
                                    bmp = BitmapFactory.decodeFile(imgLocalPath);
                                }
                                
                                HashMap<String, Object> imgMap = new HashMap<String, Object>();
                                
                                imgMap.put("tag", cacheImgName);
                                imgMap.put("bmp", bmp);

                                msg.what = COMPLETE;
                                msg.obj = imgMap;

                                mBitmapHandler.sendMessage(msg);
                            }
                            catch(OutOfMemoryError oe) {
                                oe.printStackTrace();
                                
                                msg.what = FAIL;
                                msg.obj = null;

                                mBitmapHandler.sendMessage(msg);
                            }
                            catch(Exception e) {
                                LogUtil.d("imgLocalPath : " + imgLocalPath);
                                e.printStackTrace();
                                
                                msg.what = FAIL;
                                msg.obj = null;

                                mBitmapHandler.sendMessage(msg);
                            }
                        }
                    }); 
	                loader.start();
	            }
	            else {
	                this.setImageURI(Uri.parse(imgLocalPath));
	            }
	        }
	        else {
	            // Cache miss: download and save to imgLocalPath, and tag the result with
	            // cacheImgName.
	            this.setImageURL(imgUrl, cacheImgName, imgLocalPath);
	        }
	    }
	}
	
	public void setImageURL(String imgUrl, String afterLoadedImgName) {
	    try {
            // Stops the previous loader first, so that a COMPLETE from it is not posted over this
            // request.
            cancel();
            
            LogUtil.e(imgUrl);
            
            // A null save path means nothing is written even when mIsSave is true, because run()
            // checks mSaveURI != null.
            loader = new ImageLoader(afterLoadedImgName, null);
            loader.load(imgUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 이미지를 불러옵니다.
	 * 
	 * 
	 * @param  imgUrl             이미지 주소
	 * @param  afterLoadedImgName 이미지 로딩이 완료 후 사용될 이미지 이름
	 * @param  afterSaveImgUrl    이미지 캐쉬를 위한 사용될 이미지 경로
	 */
	public void setImageURL(String imgUrl, String afterLoadedImgName, String afterSaveImgUrl) {
	    try {
	        cancel();
	        
	        LogUtil.e(imgUrl);
	        
	        loader = new ImageLoader(afterLoadedImgName, afterSaveImgUrl);
	        loader.load(imgUrl);
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * stop() marks the loader stopped and shuts down its HTTP connection manager; it only acts
	 * when the loader's thread is still running.
	 */
	public void cancel() {
		try {
			if (loader != null && loader.isAlive()) {
				loader.stop();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * 이미지가 없을 때 표시할 리소스 ID를 설정합니다.
     * 
     * 
     * @param  noImgResId    이미지가 없을 때 표시할 리소스 ID
     */    
    public void setNoImageResID(int noImgResId) {
        mNoImgResId   = noImgResId;
    }
   
    /**
     * 이미지가 없을 때의 이미지를 표시합니다.
     * 
     * 
     */
    private void setNoImage() {
        // Resource IDs are positive, so the default of -1 falls through and clears the image.
        if (mNoImgResId > 0) this.setImageResource(mNoImgResId);
        else                 this.setImageBitmap(null);
    }
	
	/**
     * 이미지를 불러옵니다.
     * 
     * 
     * @param  imgMap      이미 불러온 이미지를 담는 맵 (Url을 키로 사용)
     * @param  imgTag      이미지 로딩 완료 시 확인에 사용될 태그
     * @param  imgUrl      이미지 주소
     */
    public void setImageURL(HashMap<String, Bitmap> imgMap, final String imgTag, final String imgUrl) {
        // Shows the placeholder while the new image loads.
        this.cancel();
        this.setNoImage();
        
        if(FormatUtil.isNullorEmpty(imgUrl)) {
            this.setNoImage();
            this.setCallback(null);
        }
        else {
            // Cache miss: no map was given, or the map has no entry for this URL.
            if(imgMap == null || (imgMap != null && !imgMap.containsKey(imgUrl))) {
                // Replaces any earlier callback, since the view holds only one.
                this.setCallback(new Callback() {
                    @Override
                    public void callback(int flag, Object tag, Bitmap bmp) {
                        // Compares the tag so that only the result for this request is shown;
                        // CANCEL and the worker FAILs carry a null tag and fall to the
                        // placeholder.
                        if(flag == COMPLETE && imgTag.equals((String)tag) && bmp != null) {
                            GImageView.this.setImageBitmap(bmp);
                            GImageView.this.setTag(imgUrl);
                            
                            // Fills the caller's map, so later calls with the same URL take the
                            // cache-hit branch.
                            if(imgMap != null) imgMap.put(imgUrl, bmp);
                        }
                        else {
                            GImageView.this.setNoImage();
                        }
                    }
                });
                
                // Downloads with imgTag as the tag and no save path.
                this.setImageURL(imgUrl, imgTag);
            }
            else {
                this.setImageBitmap(imgMap.get(imgUrl));
                // Cleared so that a message from an earlier request no longer reaches the old
                // callback.
                this.setCallback(null);
            }
        }
    }
	
	private void trace(Object msg) {
		LogUtil.d((String) msg);
	}
	
	public void setOnCancelLoadListener(OnCancelLoadListener l) {
		mCancelListener = l;
	}
	
	public void setCallback(Callback l) {
		mCallback = l;
	}
	
	public interface OnCancelLoadListener {
		void onCancel();
	}
	
	public interface Callback {
		void callback(int flag, Object tag, Bitmap bmp);
	}
	
	/**
	 * One-shot loader whose state goes from INIT to STARTED to STOPPED. load() works only in INIT,
	 * so each request gets a fresh instance. stateCode and mClient are guarded by synchronizing on
	 * the instance.
	 */
	private class ImageLoader implements Runnable {
		
		private final static int    STATE_INIT         = 0x0001;
		private final static int    STATE_STARTED      = 0x0002;
		private final static int    STATE_STOPPED      = 0x0008;

		private Thread              mThisThread        = null;
		private String              mThreadName        = "Genius Image Loader";
		
		private String              mLoadUrl           = "";
		/**
		 * Milliseconds, applied to both the connection timeout and the socket read timeout.
		 */
		private int                 mTimeout           = 10000;
		
		private String              mTag               = "";
		
	    /**
	     * Target file path for the downloaded image; null means it is not saved.
	     */
	    private String              mSaveURI           = "";
		
		private HttpClient          mClient            = null;
		
		private int                 stateCode          = STATE_INIT;
		
		public ImageLoader(String tag, String saveURI) {
			mTag      = tag;
			mSaveURI  = saveURI;
		}
		
		/**
		 * False until load() has started a thread.
		 */
		public boolean isAlive() {
			return mThisThread != null && mThisThread.isAlive();
		}
		
		public void load(String url) {
			synchronized(this) {
				// A second call on the same instance is only logged.
				if(stateCode != STATE_INIT) {
					trace("이미지 로더가 이미 시작되었습니다.");
				}
				else if("".equals(url)) {
					trace("URL이 유효하지 않습니다.");
					
					Message msg = new Message();
					msg.what = CANCEL;
					msg.obj = null;
					mBitmapHandler.sendMessage(msg);
				}
				else {
					mLoadUrl     = url;
					
					mThisThread = new Thread(this);
					
					if(mThreadName != null) {
						mThisThread.setName(mThreadName);
					}
					
					// stateCode is set after start() but still inside the lock, so run() waits at
					// its own synchronized block and then sees STARTED.
					mThisThread.start();
					
					stateCode    = STATE_STARTED;
				}
			}
		}
		
		/**
		 * Repeated calls are only logged. Shutting down the connection manager makes a request
		 * that is still in flight fail.
		 */
		public void stop() {
			synchronized(this) {
				if(stateCode == STATE_STOPPED) {
					trace("이미지 로더가 이미 중지되었습니다.");
				}
				else {
					stateCode = STATE_STOPPED;
					
					if(mClient != null) {
						mClient.getConnectionManager().shutdown();
					}
				}
			}
		}
		
		public void run() {
			InputStream is = null;
			Message     msg = new Message();
			
			try {
				trace("이미지를 로딩합니다.");
				
				synchronized(this) {
					// Stopped before the thread got here: return without posting anything.
					if(stateCode == STATE_STOPPED) {
						return;
					}
					
					// Created under the lock, so stop() either sees the client and shuts it down,
					// or runs first and this thread returns above.
					mClient = new DefaultHttpClient();
				}

				HttpParams params = mClient.getParams();

				HttpConnectionParams.setConnectionTimeout(params, mTimeout);
				HttpConnectionParams.setSoTimeout(params, mTimeout);
				HttpConnectionParams.setSocketBufferSize(params, 8192);
				
				// Spaces become %20 before toURI(); other characters that are illegal in a URI
				// make it throw, which ends in the FAIL path.
				URL url = new URL(com.calledor.kscpt.net.http.GPClient.wrapUrl(mLoadUrl).replaceAll(" ", "%20"));
				HttpGet            httpRequest     = new HttpGet(url.toURI());
				HttpResponse       response        = mClient.execute(httpRequest);
				HttpEntity         entity          = response.getEntity();
				// Reads the whole body into memory, which gives the decoder a complete stream.
				BufferedHttpEntity bufHttpEntity   = new BufferedHttpEntity(entity);
				
				is = bufHttpEntity.getContent();
				
				if(is != null) {
				    Bitmap bmp = BitmapFactory.decodeStream(is);
				    
				    if (mIsRound) {
				        
				    }
				    
				    // Saving requires both mIsSave and a path; the image is written as PNG before
				    // any resize.
				    if (mIsSave && mSaveURI != null) {
				       ImageUtil.SaveBitmapToFileCache(bmp, mSaveURI, Bitmap.CompressFormat.PNG);
				       
				       // Resizing happens only when the image was saved, because the smaller copy
				       // is decoded again from the saved file.
				       if (mResize > 0) {
				           int imgSize    = Math.max(bmp.getWidth(), bmp.getHeight());
                           int imgResize  = mResize * 2;

                           if (imgSize > imgResize) {
                               // Example: mResize 150 gives imgResize 300; for a 900x500 bitmap,
                               // 900/300 + 1 sets inSampleSize to 4.
                               int resize = (imgSize / imgResize) + 1;
                               
                               LogUtil.e("이미지 리사이즈 : " + resize);
                               
                               // Frees the full-size bitmap before decoding the smaller copy, to
                               // keep memory use down.
                               bmp.recycle();
                               System.gc();
                               
                               BitmapFactory.Options options = new BitmapFactory.Options();
                               options.inSampleSize = (int)resize;
                               
                               bmp = BitmapFactory.decodeFile(mSaveURI, options);
                           }
        	       }
				    }
					
					HashMap<String, Object> imgMap = new HashMap<String, Object>();
			        
					imgMap.put("tag", mTag);
					imgMap.put("bmp", bmp);
					
					msg.what = COMPLETE;
					msg.obj = imgMap;
					
					// Checked under the lock, so a cancel that arrives just before this point
					// stops the COMPLETE from being posted.
					synchronized(this) {
						if(stateCode != STATE_STOPPED) {
							mBitmapHandler.sendMessage(msg);
						}
					}
					
					trace("이미지를 로드를 완료했습니다.");
				}
			}
	        catch(OutOfMemoryError oe) {
	            oe.printStackTrace();
	            
	            msg.what = FAIL;
                msg.obj = null;
                mBitmapHandler.sendMessage(msg);
	        }
			catch(Exception ex) {
                ex.printStackTrace();
				
				msg.what = FAIL;
				msg.obj = null;
				mBitmapHandler.sendMessage(msg);
			}
			finally {
			    // Closed on every path, including after errors.
			    if(is != null) {
			        try {
                        is.close();
                    }
                    catch (Exception exIs) {
                        exIs.printStackTrace();
                    }
			    }
			}
		}
	}
}
