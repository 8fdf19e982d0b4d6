/*
 * Shows one image in a fragment and opens a full-photo screen when it is tapped. The image path
 * comes either from a plain string or from the "photo_1" field of a JSON object, and each
 * constructor stores its input in the argument bundle. onCreateView reads both argument keys back,
 * builds the loader options and inflates the layout. It then calls setData, which starts the
 * asynchronous download into ivImage and installs the click handler. mMapInfo and imgInfo are
 * shared by setData and the click handler, and a non-null mMapInfo takes precedence over imgInfo
 * in both.
 */
package com.calledor.kscpt.atv.module.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.ResizableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class FrgSketchMap  extends Fragment {
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	private JSONObject mMapInfo = null;
	private String imgInfo = null;
	
	public FrgSketchMap(){
	}
	/**
	 * Putting the path in the arguments lets onCreateView recover it even when the system
	 * recreates the fragment through the no-argument constructor.
	 */
	public FrgSketchMap(String imgInfo){
		this.imgInfo = imgInfo;
		Bundle args = new Bundle();
		args.putString("imgInfo", imgInfo);
		setArguments(args);
	}
	/**
	 * The object travels as its string form and is parsed again in onCreateView, so the fragment
	 * holds its own copy from that point on.
	 */
	public FrgSketchMap(JSONObject jo){
		mMapInfo = jo;
		Bundle args = new Bundle();
		args.putString("EXTRAS_JSON_STRING", String.valueOf(jo));
		setArguments(args);
	}
	
	private View mBase = null;
	
	private GImageView mImg = null;
	ResizableImageView ivImage = null;
	/**
	 * Holds the display size from ImageUtil; setImaView uses index 0 as the width that scaled
	 * images fill.
	 */
	private int[] mDeviceSize = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("FrgSketchMap", "onCreateView");
		imageLoader = ImageLoader.getInstance();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, and images are cached on
		// disc and in memory. resetViewBeforeLoading(false) keeps any previous image visible while
		// the next one loads.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(false)  // default
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		mDeviceSize = ImageUtil.getDisplaySize(getActivity());
		
		mBase = inflater.inflate(R.layout.atv_img_slide, null);
		mImg = (GImageView)mBase.findViewById(R.id.img);
		ivImage = (ResizableImageView) mBase.findViewById(R.id.ivImage);
		
		// the arguments keep whichever constructor was used, also for a fragment the system recreated
		imgInfo = getArguments().getString("imgInfo");
		// Both keys are read whatever constructor was used, so the key that was never set comes
		// back as null.
		mMapInfo = JSONUtil.createObject(getArguments().getString("EXTRAS_JSON_STRING"));
		setData();
		
		return mBase;
	}
	
	public void setData() {
		String img_url = "";
		if(mMapInfo != null){
			img_url = JSONUtil.getString(mMapInfo, "photo_1", "",false);
		} else {
			img_url = imgInfo;
		}
		
		// The stored path is relative and is appended to a fixed host prefix, so "/a.jpg" becomes
		// the prefix followed by "/a.jpg".
		String real_url = "http://203.0.113.10" + img_url;
		
		
		// Loading runs asynchronously, and the listener only logs failures; start and completion
		// need no handling because the loader sets the bitmap itself.
		imageLoader.displayImage(real_url, ivImage, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				switch (failReason.getType()) {
					case IO_ERROR: 				// 입&출력과 관련된 에러 발생
						message = "Input/Output error"; 
						break;
					case DECODING_ERROR: 		// 다운로드된 이미지를 Decoding 할 수 없는 경우 발생
						message = "Image can't be decoded";
						break;
					case NETWORK_DENIED: 		// 다운로드에 필요한 네트워크 접속이 실패한 경우 발생
						message = "Downloads are denied";
						break;
					case OUT_OF_MEMORY: 		// 메모리와 관련된 에러 발생
						message = "Out Of Memory error";
						break;
					case UNKNOWN: 				// 그 외의 알 수 없는 경우에 발생
						message = "Unknown error";
						break;
				}
				
				Log.i("이미지로딩결과 message", message);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
		});
		
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without JSON the photo screen opens even if the list is empty, while the JSON
				// branch opens it only when a path was found. In both branches the list holds the
				// relative path without the host prefix.
				if(mMapInfo == null){
					ArrayList<String> urlList = new ArrayList<String>();
					if(!FormatUtil.isNullorEmpty(imgInfo)) urlList.add(imgInfo);
					Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
					intent.putExtra("EXTRAS_DATA", urlList);
					startActivity(intent);
				} else {
					ArrayList<String> urlList = new ArrayList<String>();
					String url = JSONUtil.getString(mMapInfo , "photo_1", "");
					if(FormatUtil.isNullorEmpty(url)) url = JSONUtil.getString(mMapInfo , "photo_1", "");
					if(!FormatUtil.isNullorEmpty(url)) urlList.add(url);
					
					//이미지가 있다면
					if(urlList.size() > 0){
						Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
						intent.putExtra("EXTRAS_DATA", urlList);
						startActivity(intent);
					}
				}
				
			}
		});
	}
	
	/**
	 * Sizes the view to the device width while keeping the bitmap's aspect ratio. For example, an
	 * 800×600 bitmap on a 1080-pixel-wide screen gets a height of 600/800×1080 = 810. mDeviceSize
	 * must already be set by onCreateView.
	 */
	private void setImaView(final GImageView v, final String url) {
		if (!FormatUtil.isNullorEmpty(url)) {
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			String fileName = FileUtil.getFileName(url);
			
			v.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int id, Object obj, Bitmap bm) {
					if (bm != null) {
						v.getLayoutParams().height = (int)(((float)bm.getHeight()/bm.getWidth()) * mDeviceSize[0]);
						v.setImageBitmap(bm);
						// The tag records the path of the bitmap now shown, and it is set only
						// once a bitmap has actually arrived.
						v.setTag(url);
					}
				}
			});
			
			// The file name taken from the path serves as the cache key for the downloaded image.
			v.setImageURLCache("http://203.0.113.10" + url, fileName);
		}
	}
	
}
