/*
 * Shows a horizontally scrolling row of equal-width tab buttons, sized so three fit across the
 * display, and reports each tap with the tab's position and its JSON payload. init builds one
 * inner LinearLayout that holds every tab. addTab appends buttons to it, clearTab empties it, and
 * setTabOn marks one tab selected and scrolls toward it. A tab's index is fixed when the tab is
 * added, so to change the order, clear the strip and add the tabs again.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calledor.kscpt.R;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.util.ImageUtil;

import org.json.JSONObject;

public class SlideTabView extends HorizontalScrollView {

  private LinearLayout mBase = null;
  private int[] mDeviceSize = null;
  /**
   * Pixel margin on every side of each tab. init replaces the starting value of 5.
   */
  private int TAB_MARGIN = 5;
  private int TAB_WIDTH = 0;
  private ColorStateList mTabColorList = null;
  private InterfaceSet.OnClickJsonListener mOnClickJsonListener = null;

  private int mSelcetTabIdx = 0;

  public SlideTabView(Context context) {
    super(context);
    init();
  }

  public SlideTabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SlideTabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setHorizontalScrollBarEnabled(false);

    mDeviceSize = ImageUtil.getDisplaySize(getContext());
    TAB_MARGIN = (int) ImageUtil.dipToPixel(getContext(), 3);
    // Each tab takes its width plus two margins, so three tabs fill entry 0 of the display size.
    // With 1080 and a margin of 9, (1080 - 54) / 3 = 342, and 3 * (342 + 18) = 1080.
    TAB_WIDTH = (mDeviceSize[0] - TAB_MARGIN * 6) / 3;

    // States are checked in order and the first match wins. A spec holding only 0 matches any
    // state, so the third entry is the fallback color.
    int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, // 1번
        new int[] { android.R.attr.state_selected }, // 2번
        new int[] { 0 } // 3번
    };

    int[] colors = new int[] { Color.BLACK, Color.BLACK, 0xFFC8C8C8 };

    mTabColorList = new ColorStateList(states, colors);

    // A HorizontalScrollView takes a single direct child, so every tab lives in this layout and
    // none is added to the scroll view itself.
    mBase = new LinearLayout(getContext());
    addView(mBase, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void clearTab() {
    mSelcetTabIdx = 0;
    mBase.removeAllViews();
  }

  public void addTab(JSONObject json, String title) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(TAB_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(TAB_MARGIN, TAB_MARGIN, TAB_MARGIN, TAB_MARGIN);

    Button button = new Button(getContext());
    // The current child count becomes the tab's index, so indices run 0, 1, 2 in the order tabs
    // are added and start again from 0 after clearTab.
    setTab(button, mBase.getChildCount(), json, title);
    mBase.addView(button, layoutParams);
  }

  private void setTab(Button button, final int idx, final JSONObject json, String title) {
    button.setText(title);
    button.setGravity(Gravity.CENTER);
    button.setTextSize(12);
    button.setBackgroundResource(R.drawable.s_btn_tap);
    button.setTextColor(mTabColorList);
    // The listener field is read at tap time, so a listener set after the tabs were added still
    // receives their clicks.
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mOnClickJsonListener != null) {
          mOnClickJsonListener.onClick(v, idx, json);
        }
      }
    });
  }

  /**
   * 선택되었을자
   * 
   * @param idx
   */
  public void setTabOn(int idx) {
    int childCount = mBase.getChildCount();
    if (childCount > 0 && idx < childCount) {
      mSelcetTabIdx = idx;
      for (int i = 0; i < childCount; i++) {
        mBase.getChildAt(i).setSelected(i == mSelcetTabIdx);
      }
      // Scrolls so the tab before the selected one starts at the left edge. With a step of 342 + 9
      // + 9 = 360, selecting index 2 scrolls to 360.
      this.smoothScrollTo((TAB_WIDTH + TAB_MARGIN + TAB_MARGIN) * (mSelcetTabIdx - 1), 0);
    }
  }

  public void setOnClickJsonListener(InterfaceSet.OnClickJsonListener listener) {
    mOnClickJsonListener = listener;
  }
}
