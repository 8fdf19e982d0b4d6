/*
 * Keeps a TabStrip of TextView tabs in step with a ViewPager. setViewPager rebuilds the tabs from
 * the adapter. The InternalPageListener registered on the pager moves the strip's indicator,
 * scrolls the strip and marks the selected tab, then passes each event on to the listener given to
 * setOnPageChangeListener. TabStrip holds the position and fraction where the indicator is drawn;
 * colours come from an optional TabColorizer. Tabs are built only in setViewPager, so a changed
 * adapter needs setViewPager to be called again.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal strip of tabs for a ViewPager: one TextView per page, titled by the adapter's
 * getPageTitle, with an indicator under the current page that follows the pager's scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Colours of the indicator under, and the divider after, the tab at a position. */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
	private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

	private final TabStrip mTabStrip;
	private ViewPager mViewPager = null;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener = null;
	/**
	 * One listener object, so setViewPager can detach it from the previous pager before attaching
	 * it to the next.
	 */
	private final InternalPageListener mPageListener = new InternalPageListener();

	public SlidingTabLayout(Context context) {
		super(context);
		mTabStrip = init(context);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTabStrip = init(context);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTabStrip = init(context);
	}

	private TabStrip init(Context context) {
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport lets the weighted tabs stretch across the full width when they fit.
		setFillViewport(true);
		TabStrip strip = new TabStrip(context);
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return strip;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		mTabStrip.mColorizer = colorizer;
		mTabStrip.invalidate();
	}

	/** Listener that gets the pager's page events through this layout. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	/** Builds one tab per page of the pager's current adapter and follows its page changes. */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		// Old tabs are dropped even when the new pager is null, which leaves an empty strip.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(mPageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = mViewPager.getAdapter();
		// A pager with no adapter gives no tabs, and the indicator is then not drawn because
		// TabStrip needs at least one child.
		int count = adapter != null ? adapter.getCount() : 0;
		int padding = dp(14);
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(padding, padding, padding, padding);
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title != null ? title : "");
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the strip width equally among the tabs.
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		int current = mViewPager.getCurrentItem();
		// Places the indicator and the selection for the pager's current page at once, before any
		// page event arrives.
		mTabStrip.onViewPagerPageChanged(current, 0f);
		updateSelected(current);
	}

	private void updateSelected(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	private void scrollToTab(int position, float offset) {
		View tab = mTabStrip.getChildAt(position);
		if (tab != null) {
			// Aims at the point part way across the tab: at offset 0.5, a tab with left edge 300
			// and width 200 gives x = 400.
			int x = tab.getLeft() + (int) (offset * tab.getWidth());
			// Backs off by 24 dp so part of the previous tab stays in view, except at the very
			// first tab where nothing comes before it.
			if (position > 0 || offset > 0) {
				x -= dp(24);
			}
			scrollTo(x, 0);
		}
	}

	private int dp(float value) {
		// Rounds to the nearest pixel: 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private class InternalPageListener implements ViewPager.OnPageChangeListener {
		private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position >= 0 && position < mTabStrip.getChildCount()) {
				mTabStrip.onViewPagerPageChanged(position, positionOffset);
				scrollToTab(position, positionOffset);
			}
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Remembered so that onPageSelected moves the indicator itself only when no scroll is
			// under way; during a drag or a settle, onPageScrolled already moves it.
			mScrollState = state;
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0f);
			}
			updateSelected(position);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	/** The row of tabs; draws the bottom line, the selection indicator and the dividers. */
	private static class TabStrip extends LinearLayout {
		private final Paint mPaint = new Paint();
		private final float mDensity;
		private TabColorizer mColorizer = null;
		private int mSelectedPosition = 0;
		private float mSelectionOffset = 0f;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
			mDensity = getResources().getDisplayMetrics().density;
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		private int indicatorColor(int position) {
			return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
		}

		private int dividerColor(int position) {
			return mColorizer != null ? mColorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			int count = getChildCount();
			int borderHeight = (int) (2 * mDensity);
			int indicatorHeight = (int) (4 * mDensity);

			mPaint.setColor(0x26000000);
			canvas.drawRect(0, height - borderHeight, getWidth(), height, mPaint);

			// The bound check keeps a position left over from a larger set of tabs away from
			// getChildAt.
			if (count > 0 && mSelectedPosition < count) {
				View selected = getChildAt(mSelectedPosition);
				int left = selected.getLeft();
				int right = selected.getRight();
				int color = indicatorColor(mSelectedPosition);
				if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
					View next = getChildAt(mSelectedPosition + 1);
					// Interpolates between this tab and the next by the scroll fraction: at offset
					// 0.25, with left edges at 0 and 200, left = 0.25 * 200 + 0.75 * 0 = 50.
					left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
					right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
					// Gives the next tab's colour at offset 1 and this tab's colour at 0.
					color = blend(indicatorColor(mSelectedPosition + 1), color, mSelectionOffset);
				}
				mPaint.setColor(color);
				canvas.drawRect(left, height - indicatorHeight, right, height, mPaint);
			}

			// Dividers cover the middle half of the strip height. One is drawn after each tab but
			// the last, at least 1 px wide.
			int dividerHeight = (int) (height * 0.5f);
			int top = (height - dividerHeight) / 2;
			mPaint.setStrokeWidth(Math.max(1, (int) mDensity));
			for (int i = 0; i < count - 1; i++) {
				View child = getChildAt(i);
				mPaint.setColor(dividerColor(i));
				canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, mPaint);
			}
		}

		/** Mixes two colours; ratio 1 gives color1, 0 gives color2. */
		private static int blend(int color1, int color2, float ratio) {
			float inverse = 1f - ratio;
			// Each channel is taken out with a shift and a 0xff mask, mixed, and packed back; a
			// mix of two values in 0 to 255 stays in that range, so no channel spills into the
			// next.
			int a = (int) (((color1 >>> 24) & 0xff) * ratio + ((color2 >>> 24) & 0xff) * inverse);
			int r = (int) (((color1 >> 16) & 0xff) * ratio + ((color2 >> 16) & 0xff) * inverse);
			int g = (int) (((color1 >> 8) & 0xff) * ratio + ((color2 >> 8) & 0xff) * inverse);
			int b = (int) ((color1 & 0xff) * ratio + (color2 & 0xff) * inverse);
			return (a << 24) | (r << 16) | (g << 8) | b;
		}
	}
}
