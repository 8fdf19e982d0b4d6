/*
 * Renders a free-text survey question: a question label and an input box whose hint is loaded from
 * the string resources in init. getAnswer returns whatever the user has typed, or an empty string
 * if nothing has been entered.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.util.LangUtil;

/**
 * 설문조사 - 주관식
 * 
 */
public class SurveyViewType2 extends LinearLayout {

  private TextView mTxtQuestion = null;
  private EditText mEdtContent = null;

  public SurveyViewType2(Context context) {
    super(context);
    init();
  }

  public SurveyViewType2(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SurveyViewType2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.item_survey_type2, this);
    mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);
    mEdtContent = (EditText) findViewById(R.id.edtContent);
    // The hint is set once at construction and shows only while the box is empty.
    mEdtContent.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_input));
  }

  /**
   * 질문 설정
   * 
   * @param title
   */
  public void setQuestion(String title) {
    mTxtQuestion.setText(title);
  }

  public String getAnswer() {
    return mEdtContent.getText().toString();
  }

}
