/*
 * Renders a multiple-choice survey question: a question label plus one inflated row per option.
 * Tapping a row makes it the single selected option. setQuestion must run before the answer
 * getters, because it fills mViewList. setOptionOn and both getAnswer methods walk that list to
 * set or read each row's selected state. The choice is held only in the views' selected flags, so
 * answers are read back from the rows themselves.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 설문조사 - 객관식
 * 
 */
public class SurveyViewType1 extends LinearLayout {

  private TextView mTxtQuestion = null;
  private LinearLayout mBaseContent = null;
  private int[] mDeviceSize = null;
  private int TAB_MARGIN = 5;
  private int TAB_WIDTH = 0;
  private ColorStateList mTabColorList = null;
  private InterfaceSet.OnClickJsonListener mOnClickJsonListener = null;

  private int mSelcetTabIdx = 0;

  /**
   * Option rows in display order. A row's position in this list is the index that getAnswer
   * returns.
   */
  private ArrayList<View> mViewList = null;

  public SurveyViewType1(Context context) {
    super(context);
    init();
  }

  public SurveyViewType1(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SurveyViewType1(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    mViewList = new ArrayList<>();
    mDeviceSize = ImageUtil.getDisplaySize(getContext());
    TAB_MARGIN = (int) ImageUtil.dipToPixel(getContext(), 3);
    TAB_WIDTH = (mDeviceSize[0] - TAB_MARGIN * 6) / 3;

    int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, // 1번
        new int[] { android.R.attr.state_selected }, // 2번
        new int[] { 0 } // 3번
    };

    int[] colors = new int[] { Color.WHITE, Color.WHITE, 0xFFC8C8C8 };
    mTabColorList = new ColorStateList(states, colors);

    // Inflating with this view as root attaches the layout's content directly, so the findViewById
    // calls below can find its views.
    inflate(getContext(), R.layout.item_survey_type1, this);
    mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);
    mBaseContent = (LinearLayout) findViewById(R.id.baseContent);
  }

  /**
   * 질문과 보기 목록 설정
   * 
   * @param title
   * @param array
   */
  public void setQuestion(String title, JSONArray array) {

    mTxtQuestion.setText(title);

    // A null array shows only the question. With no rows, getAnswer returns -1 and getAnswer2
    // returns an empty string.
    if (array != null) {
      Log.i("객관식 질문이 내용있을경우", "");

      if (array.length() == 1) {
        View base = addOption(JSONUtil.getString(array, 0), 0);
        mViewList.add(base);
        base.setBackgroundResource(R.drawable.bg_textbox);
      } else {

        for (int i = 0; i < array.length(); i++) {
          View base = addOption(JSONUtil.getString(array, i), i);
          mViewList.add(base);

          if (i == 0) {
            base.setBackgroundResource(R.drawable.bg_textbox);
          } else if (i == array.length() - 1) {
            base.setBackgroundResource(R.drawable.bg_textbox);
          } else {
            base.setBackgroundResource(R.drawable.bg_textbox);
          }
        }
      }

      // Handlers are attached once every row exists. idx is copied into a final local so each
      // anonymous listener keeps its own row number.
      for (int i = 0; i < mViewList.size(); i++) {
        final int idx = i;
        mViewList.get(i).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            setOptionOn(idx);
          }
        });
      }

    } else {
      Log.i("객관식질문 항목이 null인 경우", "");
    }

  }

  private View addOption(String title, int idx) {
    // The row is inflated without a parent and then added with explicit params: full width,
    // wrapped height, and a fixed 10-pixel gap below each row.
    LinearLayout base = (LinearLayout) inflate(getContext(), R.layout.row_survey_type1, null);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    layoutParams.bottomMargin = 10;
    mBaseContent.addView(base, layoutParams);

    setOption(base, title);

    return base;
  }

  private void setOption(final LinearLayout base, String title) {
    TextView txtTitle = (TextView) base.findViewById(R.id.txtTitle);
    txtTitle.setText(title);
  }

  /**
   * Selecting one row deselects all others, so the getters never see more than one selected row.
   */
  private void setOptionOn(final int idx) {
    for (int i = 0; i < mViewList.size(); i++) {
      mViewList.get(i).setSelected(i == idx);
    }
  }

  /**
   * Returns the zero-based position of the first selected row, or -1 when none is selected. For
   * example, the third row gives 2.
   */
  public int getAnswer() {
    int selectIdx = -1;
    for (int i = 0; i < mViewList.size(); i++) {
      if (mViewList.get(i).isSelected()) {
        selectIdx = i;
        break;
      }
    }
    return selectIdx;
  }

  /**
   * Returns the text in the selected row's title view, or an empty string when no row is selected.
   */
  public String getAnswer2() {
    String result = "";
    for (int i = 0; i < mViewList.size(); i++) {
      if (mViewList.get(i).isSelected()) {
        result = ((TextView) mViewList.get(i).findViewById(R.id.txtTitle)).getText().toString();
        break;
      }
    }
    return result;
  }

}
