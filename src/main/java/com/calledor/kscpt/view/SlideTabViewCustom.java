/*
 * Works like the three-per-screen tab strip, but fits four tabs across the display with no margins
 * and shows white text on pressed or selected tabs. An extra overload gives a tab a caller-chosen
 * background in place of a title. Tabs go into one inner LinearLayout: addTab appends, clearTab
 * empties, and setTabOn selects one tab and scrolls to it. Taps are forwarded with the tab index
 * and its JSON payload.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.content.res.ColorStateList;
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

public class SlideTabViewCustom extends HorizontalScrollView {

  private LinearLayout mBase = null;
  private int[] mDeviceSize = null;
  private int TAB_MARGIN = 0;
  private int TAB_WIDTH = 0;
  private ColorStateList mTabColorList = null;
  private InterfaceSet.OnClickJsonListener mOnClickJsonListener = null;

  private int mSelcetTabIdx = 0;

  public SlideTabViewCustom(Context context) {
    super(context);
    init();
  }

  public SlideTabViewCustom(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SlideTabViewCustom(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setHorizontalScrollBarEnabled(false);

    mDeviceSize = ImageUtil.getDisplaySize(getContext());
    // The margin comes from an input of zero and is then multiplied by zero, so tabs sit edge to
    // edge. Each tab gets a quarter of display entry 0, so 1080 gives 270 pixels per tab.
    TAB_MARGIN = (int) ImageUtil.dipToPixel(getContext(), 0);
    TAB_WIDTH = (mDeviceSize[0] - TAB_MARGIN * 0) / 4;

    // States are checked in order and the first match wins. A spec holding only 0 matches any
    // state, so the third color is the fallback for idle tabs.
    int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, // 1번
            new int[] { android.R.attr.state_selected }, // 2번
            new int[] { 0 } // 3번
    };

    int[] colors = new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFC8C8C8 };

    mTabColorList = new ColorStateList(states, colors);

    // A HorizontalScrollView takes a single direct child, so all tabs are added to this inner
    // layout.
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
    // The current child count becomes the tab's index, so indices follow the order tabs are added
    // and start again from 0 after clearTab.
    setTab(button, mBase.getChildCount(), json, title);
    mBase.addView(button, layoutParams);
  }

  /**
   * Image-tab variant. The title argument is not displayed, and the button's look comes entirely
   * from bg_resource_id.
   */
  public void addTab(JSONObject json, String title, int bg_resource_id) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(TAB_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(TAB_MARGIN, TAB_MARGIN, TAB_MARGIN, TAB_MARGIN);

    Button button = new Button(getContext());
    setTab(button, mBase.getChildCount(), json, title, bg_resource_id);
    mBase.addView(button, layoutParams);
  }

  private void setTab(Button button, final int idx, final JSONObject json, String title) {
    button.setText(title);
    button.setGravity(Gravity.CENTER);
    button.setTextSize(12);
    button.setBackgroundResource(R.drawable.s_btn_tap);
    button.setTextColor(mTabColorList);
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOnClickJsonListener != null) {
          mOnClickJsonListener.onClick(v, idx, json);
        }
      }
    });
  }

  private void setTab(Button button, final int idx, final JSONObject json, String title, int bg_resource_id) {
    // Text is cleared, so only the background resource given by the caller shows on the button.
    button.setText("");
    button.setGravity(Gravity.CENTER);
    button.setTextSize(12);

    button.setBackgroundResource(bg_resource_id);

    button.setTextColor(mTabColorList);
    // The listener field is read at tap time, so a listener set after this tab was added still
    // gets its clicks.
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOnClickJsonListener != null) {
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
      // With zero margins the step is just TAB_WIDTH. Selecting index 2 of 270-pixel tabs scrolls
      // to 270, which leaves the previous tab at the left edge.
      this.smoothScrollTo((TAB_WIDTH + TAB_MARGIN + TAB_MARGIN) * (mSelcetTabIdx - 1), 0);
    }
  }

  public void setOnClickJsonListener(InterfaceSet.OnClickJsonListener listener) {
    mOnClickJsonListener = listener;
  }
}
