/*
 * Wraps the camera and gallery pickers of one Activity. takeCamera or takeGallery starts the
 * picker, and the host passes its onActivityResult back in. The chosen image is then written to a
 * fresh cache file, and that file's bounds and EXIF angle go to the callback. mCameraUri carries
 * the MediaStore entry made in takeCamera over to that result, so one instance tracks only one
 * camera request at a time. getScaleBitmap is the later step: it turns the reported path, size and
 * angle into a display-sized, rotated bitmap.
 */
package com.calledor.crop;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera or picks one from the gallery for the calling screen, copies it
 * into the app's cache and reports its local path, size and EXIF rotation through
 * {@link ICropCallBack}. The int given to the constructor is the request code of the camera;
 * the gallery uses the next one, so the host forwards every onActivityResult here.
 */
public class Crop {

	private static final String TAG = "Crop";

	/** Longest side, in pixels, of the bitmaps getScaleBitmap returns. */
	private static final int MAX_SIDE = 1024;

	/**
	 * Receives the cached copy's absolute path, its pixel size from a bounds-only decode (-1 each
	 * when the file cannot be decoded), and the EXIF angle of 0, 90, 180 or 270.
	 */
	public interface ICropCallBack {
		void onResult(String imagePath, int width, int height, int degree);
	}

	private final Activity mActivity;
	private final int mRequestCamera;
	private final int mRequestGallery;
	/**
	 * Set by takeCamera and read when the camera answers; null when no MediaStore entry could be
	 * made, and then only the thumbnail extra can supply the picture.
	 */
	private Uri mCameraUri = null;

	public Crop(Activity activity, int requestCode) {
		mActivity = activity;
		mRequestCamera = requestCode;
		// The gallery code is one above the camera's, so the host must keep both free for this
		// instance; 100 gives 100 for the camera and 101 for the gallery.
		mRequestGallery = requestCode + 1;
	}

	/** Opens the camera; the picture goes to a new MediaStore entry when one can be made. */
	public void takeCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Cleared first so a failed insert never leaves an earlier request's entry in place.
		mCameraUri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			mCameraUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Log.w(TAG, "no MediaStore entry for the camera: " + e);
		}
		if (mCameraUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
		}
		start(intent, mRequestCamera);
	}

	public void takeGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		start(intent, mRequestGallery);
	}

	/**
	 * Launch failures, such as no app handling the intent, are only logged; the caller then gets
	 * no result and no callback.
	 */
	private void start(Intent intent, int requestCode) {
		try {
			mActivity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.e(TAG, "cannot start " + intent + ": " + e);
		}
	}

	/**
	 * Handles the results of takeCamera/takeGallery; other request codes and cancelled results
	 * are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, ICropCallBack callBack) {
		if (requestCode != mRequestCamera && requestCode != mRequestGallery) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			// A cancelled camera leaves an empty MediaStore entry behind.
			if (requestCode == mRequestCamera && mCameraUri != null) {
				try {
					mActivity.getContentResolver().delete(mCameraUri, null, null);
				} catch (Exception e) {
					Log.w(TAG, "delete " + mCameraUri + ": " + e);
				}
				// Cleared so a later result cannot act on the deleted entry.
				mCameraUri = null;
			}
			return;
		}
		// Each result gets a new millisecond-stamped file in the cache directory; earlier copies
		// are not removed here.
		File file = new File(mActivity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		boolean saved = false;
		// Camera results try the full picture at mCameraUri first and fall back to the thumbnail
		// extra when no entry was made or the copy read nothing; gallery results need the picked
		// Uri in data, else saved stays false.
		if (requestCode == mRequestGallery) {
			saved = data != null && data.getData() != null && copy(data.getData(), file);
		} else if (mCameraUri != null && copy(mCameraUri, file)) {
			saved = true;
		} else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
			// Without EXTRA_OUTPUT the camera only returns a thumbnail.
			saved = save((Bitmap) data.getExtras().get("data"), file);
		}
		if (!saved) {
			Log.e(TAG, "no image received, request " + requestCode);
			return;
		}

		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so even a
		// large photo costs no bitmap memory here.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		if (callBack != null) {
			// With a null callback the file is still written, but nobody learns its path.
			callBack.onResult(file.getAbsolutePath(), opts.outWidth, opts.outHeight, getDegree(file.getAbsolutePath()));
		}
	}

	/**
	 * Decodes the image at path, subsampled so that its longest side is at most MAX_SIDE, and
	 * turned by degree. width/height are the image's own size as reported by onResult.
	 */
	public Bitmap getScaleBitmap(String path, int width, int height, int degree) {
		// Doubles the sample until the longest side fits: for 4000×3000, 4000/1, 4000/2 and
		// 4000/4=1000 are tried, so sample is 4 and the bitmap is about 1000×750.
		int sample = 1;
		while (Math.max(width, height) / sample > MAX_SIDE) {
			sample *= 2;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		// A failed decode is returned as null; angles that are multiples of 360, including 0, skip
		// the extra bitmap.
		if (bmp == null || degree % 360 == 0) {
			return bmp;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// createBitmap can hand back the source itself, so the source is recycled only when a
		// distinct rotated copy exists.
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		if (rotated != bmp) {
			bmp.recycle();
		}
		return rotated;
	}

	/**
	 * Maps the EXIF orientation tag to degrees; mirrored orientations, an absent tag and any read
	 * failure all give 0.
	 */
	private int getDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
				default: return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Streams the Uri's content into the file in 8 KB chunks and reports success only when at
	 * least one byte was written; the finally block closes both streams on every path.
	 */
	private boolean copy(Uri uri, File file) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = mActivity.getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			long total = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				total += n;
			}
			return total > 0;
		} catch (Exception e) {
			Log.e(TAG, "copy " + uri + ": " + e);
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 90 and returns compress's own result.
	 */
	private boolean save(Bitmap bmp, File file) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Log.e(TAG, "save " + file + ": " + e);
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}
}
