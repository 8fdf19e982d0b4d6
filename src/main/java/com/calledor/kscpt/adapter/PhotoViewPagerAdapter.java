/*
 * Builds pages lazily in instantiateItem and tears them down in destroyItem. Each page object is
 * the ZoomGImageView itself, which is why isViewFromObject compares by identity. The url list is
 * copied once in the constructor and never changes, so later edits to the caller's list never
 * reach the pager.
 */
package com.calledor.kscpt.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.view.ZoomGImageView;

import java.util.ArrayList;

/**
 * Pages of zoomable photos, one per image url. A url without a scheme is a path on the app server.
 * Each photo is cached under its file name in the cache directory, where the viewers look for it
 * when sharing.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

    private static final String SERVER = "http://203.0.113.10";

    private Context mContext;
    private ArrayList<String> mUrlList = new ArrayList<String>();

    public PhotoViewPagerAdapter(Context context, ArrayList<String> urlList) {
        mContext = context;
        if (urlList != null) {
            mUrlList.addAll(urlList);
        }
    }

    /**
     * Returns null when the position is outside the list.
     */
    public String getItemUrl(int position) {
        // Checks both ends, so callers may ask about an index that is already out of range.
        return position >= 0 && position < getCount() ? mUrlList.get(position) : null;
    }

    @Override
    public int getCount() {
        return mUrlList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String url = mUrlList.get(position);
        ZoomGImageView v = new ZoomGImageView(mContext);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String fullUrl = url.startsWith("http://") || url.startsWith("https://") ? url : SERVER + url;
        v.setImageURLCache(fullUrl, FileUtil.getFileName(url));
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ZoomGImageView v = (ZoomGImageView) object;
        // Cancels any load still running before the view leaves the container.
        v.cancel();
        container.removeView(v);
    }
}
