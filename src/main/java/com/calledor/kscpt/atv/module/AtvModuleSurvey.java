/*
 * Shows a survey screen for one module and posts the user's answers back to the server. Two
 * requests run in a chain: a module request loads the module and sets the title, then a poll
 * request loads the questions and the overview. setData then builds one question view per question
 * inside mBaseSurvey. On submit, callApi_insertPoll walks the questions and the child views
 * together by index and sends one answer per question. Both failure handlers map HTTP statuses to
 * toasts, alerts or log lines, and the success alert closes the activity.
 */
package com.calledor.kscpt.atv.module;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.SurveyViewType1;
import com.calledor.kscpt.view.SurveyViewType2;
import com.calledor.kscpt.view.SurveyViewType3;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleSurvey extends AtvBase {

    /**
     * Exactly one of these two containers is visible after setNodata runs: the survey content or
     * the empty-state panel.
     */
    private View mBaseData = null;
    private View mBaseNodata = null;

    private ScrollView mScroll = null;
    /**
     * Holds the question views in the same order as mJsonArrayQuestion, and callApi_insertPoll
     * relies on child i being the view for question i.
     */
    private LinearLayout mBaseSurvey = null;
    private Button mBtnSend = null;

    private TextView tvOverview = null;

    /**
     * Both IDs default to 0 when the intent extra is absent, and 0 makes getBundle reject the
     * screen.
     */
    private int mEventID = 0;
    private int mModuleID = 0;

    private JSONObject mJsonEvent = null;
    /**
     * Stays null until the module request succeeds.
     */
    private JSONObject mJsonModule = null;


    /**
     * Filled by the poll request; a null or empty array leads to the no-data panel and a hidden
     * send button.
     */
    private JSONArray mJsonArrayQuestion = null;

    /**
     * One shared instance gives every question view full width and its own content height.
     */
    private LinearLayout.LayoutParams mLayoutParams = null;

    @Override
    protected boolean getBundle() {
        getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

        mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());

        return (mEventID >= 1 && mModuleID >= 1);
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_module_survey);
    }

    @Override
    protected void findView() {
        mBaseData = findViewById(R.id.baseData);
        mBaseNodata = findViewById(R.id.baseNodata);
        mScroll = (ScrollView) findViewById(R.id.scroll);
        mBaseSurvey = (LinearLayout) findViewById(R.id.baseSurvey);
        mBtnSend = (Button) findViewById(R.id.btnSend);

        tvOverview = (TextView) findViewById(R.id.tvOverview);

        mBtnSend.setText(LangUtil.getStringFromRes(getContext(), R.string.submit));
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);

        String eventName = JSONUtil.getString(mJsonModule, "name");
        // A language type of 2 makes the title use "name_en" instead of "name".
        if (mLanguageType == 2) {
            eventName = JSONUtil.getString(mJsonModule, "name_en");
        }

        mTxtTopTitle.setText(eventName);

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        int back_button_bg_yn = 1;
        if (back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

        mLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The send button stays hidden until setData finds at least one question.
        mBtnSend.setVisibility(View.GONE);
        // Starts the request chain; the poll request runs only from this request's success
        // handler.
        callApi_getModuleInfo();
    }


    /**
     * Must run after strOverview and mJsonArrayQuestion are assigned, which the poll success
     * handler does just before calling it.
     */
    private void setData() {

        tvOverview.setText(strOverview);

        // The null check in the loop condition means a missing question array builds no views.
        for (int i = 0; mJsonArrayQuestion != null && i < mJsonArrayQuestion.length(); i++) {

            JSONObject json = JSONUtil.getJSONObject(mJsonArrayQuestion, i);
            // A missing type becomes -1, which matches no case, so that question gets no view.
            int type = JSONUtil.getInteger(json, "type", -1);
            String title = JSONUtil.getString(json, "title", "");


            switch (type) {
                case 0: {
                    SurveyViewType3 surveyViewType3 = new SurveyViewType3(this);
                    // Type 0 is shown with SurveyViewType3 and an empty second argument.
                    surveyViewType3.setQuestion(title, "");
                     mBaseSurvey.addView(surveyViewType3, mLayoutParams);
                }
                break;
                case 1: {
                    SurveyViewType1 surveyViewType1 = new SurveyViewType1(this);
                    // Type 1 receives the question's "case" array along with its title.
                    surveyViewType1.setQuestion(title, JSONUtil.getJSONArray(json, "case"));
                     mBaseSurvey.addView(surveyViewType1, mLayoutParams);
                }
                break;
                case 2: {
                    SurveyViewType2 surveyViewType2 = new SurveyViewType2(this);
                    surveyViewType2.setQuestion(title);
                     mBaseSurvey.addView(surveyViewType2, mLayoutParams);
                }
                break;
            }
        }

        // The submit button appears only when at least one question was loaded.
        if (mJsonArrayQuestion != null && mJsonArrayQuestion.length() > 0) {
            mBtnSend.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting does nothing without questions, so callApi_insertPoll can always read
                // mJsonArrayQuestion as non-null.
                if (mJsonArrayQuestion != null && mJsonArrayQuestion.length() > 0) {
                    for (int i = 0; i < mJsonArrayQuestion.length(); i++) {
                        JSONUtil.getJSONObject(mJsonArrayQuestion, i);
                        mBaseSurvey.getChildAt(i);
                    }

                    callApi_insertPoll();
                }
            }
        });
    }


    /**
     * Set by the poll success handler before setData copies it into tvOverview; it stays empty
     * until then.
     */
    String strOverview = "";

    /**
     * Loads the same module endpoint again, but reads the questions and the overview from
     * entity.module.properties.
     */
    private void callApi_getPollInfo() {

        String uri = "http://203.0.113.10/api/v1/module/" + mModuleID;


        GPClient client = new GPClient(this, 200);

        client.setUri(uri);
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addProgress();

        //1.실패
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 401 toasts a no-data message and a 400 or 500 is only logged; every other
                // status, such as 404, shows the generic system toast.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
                } else if(bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
                } else if(bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + bean.getHttpStatus());
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });

        //2.성공
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The response path is entity, then module, then properties, where "question" is
                // the array and "poll_overview" is the text.
                JSONObject jsonEntity = (JSONObject) bean.get("entity");
                JSONObject jsonModule = JSONUtil.getJSONObject(jsonEntity, "module");
                JSONObject jsonProperties = JSONUtil.getJSONObject(jsonModule, "properties");

                mJsonArrayQuestion = JSONUtil.getJSONArray(jsonProperties, "question");
                strOverview = JSONUtil.getString(jsonProperties, "poll_overview");

                setData();
                // The no-data panel is shown when the array is null or has length 0; otherwise the
                // survey content is shown.
                setNodata(mJsonArrayQuestion == null || mJsonArrayQuestion.length() == 0);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }


    /**
     * Sends module_id plus one repeated "answers[]" parameter per question, in question order, so
     * the server can match answers by position.
     */
    private void callApi_insertPoll() {
        String uri = "http://203.0.113.10/api/v1/poll";

        GPClient client = new GPClient(this);
        client.setUri(uri);
        client.addProgress();
        client.addParameter("_method", "POST");
        client.addParameter("module_id", mModuleID);

        for (int i = 0; i < mJsonArrayQuestion.length(); i++) {
            JSONObject json = JSONUtil.getJSONObject(mJsonArrayQuestion, i);
            // Child i is taken as the view setData built for question i, so the two orders must
            // stay the same.
            View base = mBaseSurvey.getChildAt(i);
            int type = JSONUtil.getInteger(json, "type", -1);

            switch (type) {
                case 0: {
                    // The cast relies on setData having built a SurveyViewType3 for every type 0
                    // question.
                    SurveyViewType3 surveyViewType3 = (SurveyViewType3) base;
                    // an unanswered question is sent as 0
                    int answer_no = surveyViewType3.getAnswer() == -1 ? 0 : surveyViewType3.getAnswer();
                    client.addParameter("answers[]", answer_no);
                }
                break;
                case 1: {
                    SurveyViewType1 surveyViewType1 = (SurveyViewType1) base;
                    // Type 1 answers come from getAnswer2, and type 2 answers come from getAnswer.
                    client.addParameter("answers[]", surveyViewType1.getAnswer2());
                }
                break;
                case 2: {
                    SurveyViewType2 surveyViewType2 = (SurveyViewType2) base;
                    client.addParameter("answers[]", surveyViewType2.getAnswer());
                }
                break;
            }
        }

        client.setDecoder(new GJSONDecoder(3));
        client.addProgress();



        //3. 설문 참여 실패 시 동작 설정
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 400 is treated as a repeat submission: an alert opens and the activity
                // finishes when it is closed.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(),  LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
                    Alert alert = new Alert();
                    alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.survey_duplication_join));
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else if(bean.getHttpStatus() == 500) {
                    // A 500 is only logged, so the user stays on the form with their answers in
                    // place.
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + bean.getHttpStatus());
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });


        //4.설문참여 성공 시 동작 설정
        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean bean) {
                // On success the activity finishes only after the user closes the confirmation
                // alert.
                Alert alert = new Alert();
                alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.survey_ok));
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);

    }


    /**
     * Passing true also fills the empty-state text from resources before it becomes visible.
     */
    private void setNodata(boolean isNo) {
        if (isNo) {
            TextView txtNoData = (TextView) findViewById(R.id.txtNoData);
            txtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_survey));

            mBaseData.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mBaseData.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }


    /**
     * First request in the chain; its failure handler is empty, so a failure leaves the title
     * unset and the send button hidden.
     */
    private void callApi_getModuleInfo() {

        String uri = "http://203.0.113.10";
        uri += String.format("/api/v1/module/%s", mModuleID);

        GPClient client = new GPClient(this);

        client.setUri(uri);
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));

        //1.실패 시 동작 설정
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }
        });

        //2.성공
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONObject jsonObj = (JSONObject) bean.get("entity");

                try {
                    // If the entity is missing, the toString call throws inside the try, the error
                    // is logged, and mJsonModule keeps its earlier value.
                    Log.i("설문 모듈 데이터 ", jsonObj.toString());
                    mJsonModule = JSONUtil.getJSONObject(jsonObj, "module");
                } catch (Exception e) {
                    Log.e("설문 모듈 데이터 에러", e.toString());
                }


                // The title is set again here because mJsonModule is available only after this
                // response.
                String eventName = JSONUtil.getString(mJsonModule, "name");
                if (mLanguageType == 2) {
                    eventName = JSONUtil.getString(mJsonModule, "name_en");
                }

                mTxtTopTitle.setText(eventName);

                mBtnTopLeftImg.setVisibility(View.VISIBLE);
                mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

                int back_button_bg_yn = 1;
                if (back_button_bg_yn == 0) {
                    mBtnTopLeftImg.setBackground(null);
                }

                mLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                mBtnSend.setVisibility(View.GONE);
                // The poll request starts only after the module response has been handled.
                callApi_getPollInfo();

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }
}
