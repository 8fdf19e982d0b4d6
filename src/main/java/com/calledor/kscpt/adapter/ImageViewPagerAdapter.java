/*
 * Pager adapter that shows GImageView pages and keeps four parallel lists: views, image URLs,
 * links and optional JSON. Pages are looked up by pager position, which in infinity mode wraps to
 * an index. When a page is instantiated and its view's tag differs from the URL stored for it, the
 * adapter asks the registered listeners to reload that view. The page's view is used both as the
 * pager's key object and as its child.
 */
package com.calledor.kscpt.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ImageViewPagerAdapter extends PagerAdapter {

    /**
     * Views, image URLs and links grow together on each add, so the same index refers to one page
     * in all three; getCount is the view count.
     */
    private ArrayList<View> mViewList = new ArrayList<View>();
    private ArrayList<String> mImageUrlList = new ArrayList<String>();
    private ArrayList<String> mLinkUrlList = new ArrayList<String>();
    /**
     * Grows only when add gets a non-null json.
     */
    private ArrayList<JSONObject> mImageJsonList = new ArrayList<JSONObject>();

    private IReLoadListener mListener = null;
    private IReLoadJsonListener mJsonListener = null;

    /**
     * When true, positions wrap through getPosition.
     */
    private boolean mIsInfinity = false;

    public ImageViewPagerAdapter() {

    }

    public ImageViewPagerAdapter(boolean isInfinity) {
        mIsInfinity = isInfinity;
    }

    public void add(GImageView v, String url) {
        // Single-URL pages get a one-space link by default.
        add(v, url, null, " ");
        notifyDataSetChanged();
    }

    public void add(GImageView v, String url, String link) {
        add(v, url, null, link);
        notifyDataSetChanged();
    }


    public void add(GImageView v, String url, JSONObject json, String link) {
        mViewList.add(v);
        mImageUrlList.add(url);
        if (json != null) {
            mImageJsonList.add(json);
        }
        mLinkUrlList.add(link);
        notifyDataSetChanged();
    }


    /**
     * In infinity mode the index is the position modulo 3, so position 7 maps to index 1;
     * otherwise the position is used as is.
     */
    private int getPosition(int position) {
        return mIsInfinity ? position % 3 : position;
    }


    /**
     * Returns null when the list is empty or the mapped index is past the view count; the three
     * getters below use the same check.
     */
    public View getItem(int position) {
        return getCount() > 0 && getPosition(position) < getCount() ? mViewList.get(getPosition(position)) : null;
    }

    public String getItemUrl(int position) {
        return getCount() > 0 && getPosition(position) < getCount() ? mImageUrlList.get(getPosition(position)) : null;
    }

    public JSONObject getItemJson(int position) {
        return getCount() > 0 && getPosition(position) < getCount() ? mImageJsonList.get(getPosition(position)) : null;
    }

    public String getItemLink(int position) {
        return getCount() > 0 && getPosition(position) < getCount() ? mLinkUrlList.get(getPosition(position)) : null;
    }

    public void clear() {
        mViewList.clear();
        mImageUrlList.clear();
        mLinkUrlList.clear();
        mImageJsonList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(View pager, int position) {

        LogUtil.d("instantiateItem     =     " + position);

        View v = getItem(position);

        // A view whose tag already equals this page's URL is assumed to be loaded, so no reload is
        // requested.
        if(!mImageUrlList.get(position).equals((String) v.getTag())) {
            if(mListener != null) {
                mListener.onReLoad((GImageView)v, getItemUrl(position), getItemLink(position));
            }
            if(mJsonListener != null) {
                mJsonListener.onReLoad((GImageView)v, getItemJson(position));
            }
        }

        ((ViewPager) pager).addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {

        LogUtil.i("destroyItem     =     " + position);

        ((ViewPager) pager).removeView((View) view);
    }

    public void setOnReLoadListener(IReLoadListener listener) {
        mListener = listener;
    }

    public interface IReLoadListener {

        public void onReLoad(GImageView v, String url, String link);

    }

    public void setOnReLoadJsonListener(IReLoadJsonListener listener) {
        mJsonListener = listener;
    }

    public interface IReLoadJsonListener {

        public void onReLoad(GImageView v, JSONObject json);

    }

}
