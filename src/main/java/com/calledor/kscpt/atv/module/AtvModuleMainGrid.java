/*
 * Activity for a single event. getBundle reads the event and stores it as the selected one. init
 * writes it into the local database and places AtvModuleMainFragment in baseGrid. onResume
 * refreshes the unread-message badge from the server. The static moduleMainGridActivity holds the
 * live instance from setView until its own onDestroy. The top-bar buttons open the message list
 * and the event settings.
 */
package com.calledor.kscpt.atv.module;

import android.content.Intent;
import android.view.View;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.atv.event.AtvEventSettingMain;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Home of menu_type 3: one event (EXTRAS_JSON_STRING = the event object, EXTRAS_ID = its id)
 * shown as its module tile grid. The grid, header, banners and module dispatch are those of
 * AtvModuleMainFragment, hosted here alone instead of in AtvModuleMainNew's event pager.
 */
public class AtvModuleMainGrid extends AtvFragmentBase {
    /**
     * Cleared in onDestroy only while it still refers to this instance, so a newer instance set in
     * between keeps its entry.
     */
    public static AtvModuleMainGrid moduleMainGridActivity = null;

    private int mEventID = 0;
    private JSONObject mJson = null;

    private DBHelper mDbHelper = null;
    /**
     * Created on first use, then shared by init and the message handler.
     */
    private DBHelper getDBHelper() {
        if (mDbHelper == null)
            mDbHelper = new DBHelper(this);

        return mDbHelper;
    }

    @Override
    protected boolean getBundle() {
        String strJSON = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_ID", 0);
        // A missing JSON string or an id below 1 returns false before anything is stored.
        if (FormatUtil.isNullorEmpty(strJSON) || mEventID < 1) {
            return false;
        }
        mJson = JSONUtil.createObject(strJSON);
        SPUtil.getInstance().setSelectedEventInfo(getContext(), mJson);
        return true;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_module_main_grid);
        moduleMainGridActivity = this;
    }

    @Override
    protected void findView() {
    }

    @Override
    protected void init() {
        mImgTopTitle.setVisibility(View.GONE);
        mTxtTopTitle.setVisibility(View.VISIBLE);
        // mLanguageType 1 picks name and any other value picks name_en; a missing field gives an
        // empty title.
        mTxtTopTitle.setText(JSONUtil.getString(mJson, mLanguageType == 1 ? "name" : "name_en", ""));

        mBtnTopLeftImg.setVisibility(View.GONE);
        llTopLeftMessage.setVisibility(View.VISIBLE);
        txtTopLeftMessageCount.setVisibility(View.GONE);
        imgTopLeftMessage.setVisibility(View.VISIBLE);
        mBtnTopRightTxt.setVisibility(View.GONE);
        mBtnTopRightImg.setVisibility(View.GONE);
        mBtnTopRightImg3.setVisibility(View.VISIBLE);
        mBtnTopRightImg3.setBackgroundResource(R.drawable.btn_top_setting);

        // The fragment reads the event header from tblEvent and its first tiles from tblEventModule.
        getDBHelper().insertEventList(new JSONArray().put(mJson));
        // The module list is read right after the insert above, so the event must be written
        // first; replace drops any fragment already in baseGrid.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.baseGrid, new AtvModuleMainFragment(mJson, getDBHelper().getEventModuleList(mEventID), mEventID))
                .commit();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first, so the badge is refreshed each time the
        // screen comes back.
        super.onResume();

        // 메시지 카운트 가져오기
        callApi_getMessageInfo();
    }

    @Override
    protected void configureListener() {
        // 메시지 버튼
        imgTopLeftMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtvModuleMainGrid.this, AtvMessage.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing AtvMessage and closes what is
                // above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // 설정 버튼
        mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtvModuleMainGrid.this, AtvEventSettingMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRAS_ID", mEventID);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (moduleMainGridActivity == this) {
            moduleMainGridActivity = null;
        }
        super.onDestroy();
    }

    private void callApi_getMessageInfo() {
        GPClient client = new GPClient(this, 200);

        client.setUri("http://203.0.113.10/api/v1/message");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        // A failed request is only logged; the badge keeps its last state, which stays hidden
        // until a success.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
            }
        });

        // 200 OK 시 처리: 읽지 않은 메시지 수 표시
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The count is read after the insert, so it includes the messages just received.
                getDBHelper().insertMessageList((JSONArray) bean.get("entity"));

                int count = getDBHelper().getMessageUnreadCount();
                txtTopLeftMessageCount.setText(String.valueOf(count));
                // A count of zero hides the badge instead of showing 0.
                txtTopLeftMessageCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }
}
