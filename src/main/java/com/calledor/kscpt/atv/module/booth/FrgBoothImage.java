/*
 * Shows one booth photo as a fragment page. The photo path is read from a JSON object kept in the
 * fragment arguments and loaded through GImageView with a cache file name. The loaded image is
 * sized to full display width, and tapping it opens AtvShowPhoto with that path. onCreateView must
 * run before setData and the load callback, since it fills in the display size, the view and the
 * JSON they use.
 */
package com.calledor.kscpt.atv.module.booth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FrgBoothImage extends Fragment {
    private JSONObject mMapInfo         = null;
    private View mBase                  = null;
    private GImageView mImg        = null;
    /**
     * Filled in onCreateView; the load callback reads index 0 as the display width.
     */
    private int[] mDeviceSize           = null;

    /**
     * The image JSON comes through this constructor and is kept as text in the arguments, so the
     * fragment recreated by the system through the no-arg constructor shows the same image.
     */
    public FrgBoothImage(JSONObject object) {
        this.mMapInfo = object;
        Bundle args = new Bundle();
        args.putString("EXTRAS_JSON_STRING", String.valueOf(object));
        setArguments(args);
    }

    /**
     * Sets no arguments, so onCreateView needs EXTRAS_JSON_STRING to be in the arguments already.
     */
    public FrgBoothImage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mDeviceSize = ImageUtil.getDisplaySize(getActivity());
        mBase = inflater.inflate(R.layout.atv_img_slide, null);

        mImg = (GImageView) mBase.findViewById(R.id.img);
        // Parses the JSON from the arguments and replaces any object given to the constructor, so
        // a new fragment and a recreated one read the same data.
        mMapInfo = JSONUtil.createObject(getArguments().getString("EXTRAS_JSON_STRING"));
        setData();

        return mBase;
    }

    public void setData() {
        setImaView(mImg, JSONUtil.getString(mMapInfo, "photo_1", "", false));
        mImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<String> url = new ArrayList<String>();
                String photo_s = JSONUtil.getString(mMapInfo, "photo_1", "");
                if(FormatUtil.isNullorEmpty(photo_s))    photo_s = JSONUtil.getString(mMapInfo, "photo_1", "");
                // An empty path leaves the list empty, so the tap opens nothing.
                if(!FormatUtil.isNullorEmpty(photo_s))    url.add(photo_s);

                if(url.size() > 0) {
                    Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
                    // The viewer gets the list of photo paths under EXTRAS_DATA.
                    intent.putExtra("EXTRAS_DATA", url);
                    startActivity(intent);
                }
            }
        });
    }

    private void setImaView(final GImageView v, final String url) {
        // For a null or empty path no callback is set and nothing loads, so the view keeps its
        // layout height.
        if(!FormatUtil.isNullorEmpty(url)) {
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            // The file name taken from the path is the cache name given to setImageURLCache.
            final String fileName = FileUtil.getFileName(url);
            v.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int flag, Object TAG, Bitmap bmp) {
                    // A null bitmap leaves the view unchanged. For example, an 800×600 bitmap on a
                    // 1080-wide display gets height 600/800×1080 = 810.
                    if(bmp != null) {
                        // keep the image's aspect ratio at full display width
                        v.getLayoutParams().height = (int)((float)bmp.getHeight() / (float)bmp.getWidth() * (float)mDeviceSize[0]);
                        v.setImageBitmap(bmp);
                        v.setTag(url);
                    }
                }
            });
            // The stored path is relative, so a fixed server prefix is added to it to form the
            // download URL.
            v.setImageURLCache("http://203.0.113.10" + url, fileName);
        }
    }
}
