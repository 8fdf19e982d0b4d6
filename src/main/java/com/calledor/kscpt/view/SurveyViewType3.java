/*
 * Renders a five-step rating question: a question label above a row of five square buttons, each
 * with its own step background. Tapping a button makes it the only selected step. setQuestion
 * builds the buttons and their click handlers, setOptionOn keeps a single selection, and getAnswer
 * turns the selected position into a rating from 1 to 5.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.util.ImageUtil;

import java.util.ArrayList;

/**
 * 설문조사 - 설문조사 5단계별(만족도)
 * 
 */
public class SurveyViewType3 extends LinearLayout {

  private TextView mTxtQuestion = null;
  private TextView mTxtHint = null;
  private LinearLayout mBaseContent = null;
  /**
   * Side length in pixels of each square step button, computed once in init from 40.
   */
  private int TAB_HEIGHT = 0;

  private ArrayList<View> mViewList = null;

  public SurveyViewType3(Context context) {
    super(context);
    init();
  }

  public SurveyViewType3(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SurveyViewType3(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    mViewList = new ArrayList<>();
    TAB_HEIGHT = (int) ImageUtil.dipToPixel(getContext(), 40);
    inflate(getContext(), R.layout.item_survey_type3, this);
    mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);
    mBaseContent = (LinearLayout) findViewById(R.id.baseContent);
  }

  /**
   * 질문과 5단계 선택 항목 설정
   * 
   * @param title
   * @param hint
   */
  public void setQuestion(String title, String hint) {
    mTxtQuestion.setText(title);

    // The loop always runs five times, and the switch maps positions 0 to 4 onto the step1 to
    // step5 backgrounds in that order.
    for (int i = 0; i < 5; i++) {
      View base = addOption("", i);
      mViewList.add(base);
      switch (i) {
        case 0:
          base.setBackgroundResource(R.drawable.s_bg_step1);
          break;
        case 1:
          base.setBackgroundResource(R.drawable.s_bg_step2);
          break;
        case 2:
          base.setBackgroundResource(R.drawable.s_bg_step3);
          break;
        case 3:
          base.setBackgroundResource(R.drawable.s_bg_step4);
          break;
        case 4:
          base.setBackgroundResource(R.drawable.s_bg_step5);
          break;
      }
    }

    for (int i = 0; i < mViewList.size(); i++) {
      final int idx = i;
      mViewList.get(i).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          setOptionOn(idx);
        }
      });
    }
  }

  private View addOption(String title, int idx) {
    LinearLayout base = (LinearLayout) inflate(getContext(), R.layout.row_survey_type3, null);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(TAB_HEIGHT, TAB_HEIGHT);
    // Only buttons after the first get a left margin, so the gaps fall between buttons and there
    // is none before the first.
    if (idx > 0) {
      layoutParams.leftMargin = (int) ImageUtil.dipToPixel(getContext(), 20);
    }
    mBaseContent.addView(base, layoutParams);

    setOption(base, title);

    return base;
  }

  private void setOption(final LinearLayout base, String title) {
    TextView txtTitle = (TextView) base.findViewById(R.id.txtTitle);
    txtTitle.setText(title);
  }

  /**
   * Selecting one step deselects the other four, so getAnswer finds at most one selected button.
   */
  private void setOptionOn(final int idx) {
    for (int i = 0; i < mViewList.size(); i++) {
      mViewList.get(i).setSelected(i == idx);
    }
  }

  /**
   * Adds one to the zero-based position so answers read 1 to 5. Selecting the fourth button gives
   * 4. With nothing selected, -1 becomes 0, so 0 means no answer.
   */
  public int getAnswer() {
    int selectIdx = -1;
    for (int i = 0; i < mViewList.size(); i++) {
      if (mViewList.get(i).isSelected()) {
        selectIdx = i;
        break;
      }
    }
    return selectIdx+1;
  }

}
