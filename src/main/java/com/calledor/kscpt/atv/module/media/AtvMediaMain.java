/*
 * Shows a module's video links as a list, using the module JSON and ids passed in the launching
 * intent. Loading starts with a request for the module. When its "entities" report a link flag, a
 * second request fetches the links and appends them to the list. Each row shows a thumbnail built
 * from the end of its href, a title and a view count. Tapping a row requests that link, increments
 * the row's cached view count, opens the href and redraws the list. init relies on findView having
 * filled the view fields and on getBundle having set mJsonModule and mModuleID.
 */
package com.calledor.kscpt.atv.module.media;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Implements GListView.IMakeView so the list calls makeView to fill in each row from one JSON item
 * of the links response.
 */
public class AtvMediaMain extends AtvBase implements GListView.IMakeView {

    private GListView mList = null;

    /**
     * Zero is the default when the extra is absent, and getBundle rejects any id below 1.
     */
    private int mEventID = 0;
    private int mModuleID = 0;
    /**
     * Read from shared preferences in getBundle whether or not the extras pass the check.
     */
    private JSONObject mJsonEvent = null;
    /**
     * Stays null unless getBundle succeeds; init reads its "name" for the top title.
     */
    private JSONObject mJsonModule = null;
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;

    @Override
    protected boolean getBundle() {
        // Returns true only when the JSON string is non-empty and both ids are at least 1; for
        // example event 3 with module 0 gives false.
        boolean result = false;

        String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
        if (!FormatUtil.isNullorEmpty(jsonStr) && mEventID >= 1 && mModuleID >= 1) {
            mJsonModule = JSONUtil.createObject(jsonStr);
            LogUtil.d("mEventID : " + mEventID);
            LogUtil.d("mModuleID : " + mModuleID);
            result = true;
        }
        return result;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_list);
    }

    @Override
    protected void findView() {
        mList = (GListView) findViewById(R.id.list);
        mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
        mTxtNoData = (TextView) findViewById(R.id.txtNoData);
    }

    @Override
    protected void init() {
        // makeView calls findViewById on convertView with no null check, so it relies on the list
        // handing it a row view built from this layout.
        mList.setViewMaker(R.layout.row_media_main, this);
        String eventName = JSONUtil.getString(mJsonModule, "name");
        mTxtTopTitle.setText(eventName);
        mTxtTopTitle.setVisibility(View.VISIBLE);

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        boolean back_button_bg_yn = true;
        if (!back_button_bg_yn) {
            mBtnTopLeftImg.setBackground(null);
        }

        // The right button is hidden, and its image is set only so it is ready if it is shown
        // later.
        mBtnTopRightImg.setVisibility(View.GONE);
        mBtnTopRightImg.setImageResource(R.drawable.btn_top_link);

        // This call starts the chain that fills the list; the module-info request below is sent
        // independently of it.
        callApi_getVideo();

        callApi_getModuleInfo();
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void callApi_getVideo() {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/module/" + mModuleID);
        // The HTTP verb is sent as a "_method" parameter rather than chosen by the client call.
        client.addParameter("_method", "GET");
        client.addProgress();

        // The success handler casts "entity" to a JSONObject, so this decoder mode must yield an
        // object; the links request uses mode 2 and reads an array.
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 401 shows a fixed toast and 400 or 500 are only logged; any other failure
                // status shows the generic alert_system message.
                if(bean.getHttpStatus() == 401){
                    Alert.toastLong(getContext(),
                            "등록된 모듈이  없습니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else  {
                    Alert.toastLong(getContext(),
                            LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean bean) {
                JSONObject json = (JSONObject) bean.get("entity");

                JSONObject entityModule = JSONUtil.getJSONObject(json, "module");
                JSONObject entityModuleProperties = JSONUtil.getJSONObject(entityModule, "properties");

                JSONObject entityEntities = JSONUtil.getJSONObject(json, "entities");
                // The link flag gates the second request: when it is false, the list is never
                // filled and the no-data panel is never shown.
                boolean link = JSONUtil.getBoolean(entityEntities, "link");

                LogUtil.d("link : " + link);

                if(link){
                    callApi_getLink();
                }
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    private void callApi_getLink() {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/link");
        client.addParameter("_method", "GET");
        // The module id is sent as a parameter here, whereas the module request puts it in the
        // path.
        client.addParameter("module_id", mModuleID);
        client.addProgress();

        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if(bean.getHttpStatus() == 401){
                    Alert.toastLong(getContext(),
                            "등록된 모듈이  없습니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else  {
                    Alert.toastLong(getContext(),
                            LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean bean) {

                JSONArray jsonArray = (JSONArray) bean.get("entity");
                // Items are appended, and the total count afterwards decides the panel; for
                // example an empty array with an empty list gives 0 and shows the no-data text.
                mList.addItems(jsonArray);
                if (mList.getCountAll() == 0) {
                    setNodata(true);
                } else {
                    setNodata(false);
                }

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    private void callApi_viewLink(final JSONObject json) {
        GPClient client = new GPClient(this, 200);
        // A missing id falls back to an empty string, which gives the bare link path with a
        // trailing slash.
        client.setUri("http://203.0.113.10/api/v1/link/" + JSONUtil.getString(json, "id", "", false));
        client.addParameter("_method", "GET");
        client.addParameter("module_id", mModuleID);
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if(bean.getHttpStatus() == 401){
                    Alert.toastLong(getContext(),
                            "등록된 모듈이  없습니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else  {
                    Alert.toastLong(getContext(),
                            LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean bean) {

                // count the view locally so the list shows it without reloading
                JSONUtil.put(json, "view", JSONUtil.getInteger(json, "view", 0) + 1);

                try {
                    // Any failure to start a viewer for the href is caught, so the list refresh
                    // below still runs.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(JSONUtil.getString(json, "href"))));
                } catch (Exception e) {
                }

                // Redraws the rows so makeView reads the incremented "view" value.
                mList.refresh();
            return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }


    @Override
    public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
        // Declared final because the click listener below captures it and passes it to
        // callApi_viewLink.
        final JSONObject json = adapter.getItem(position);

        GImageView imgVideo = (GImageView) convertView.findViewById(R.id.imgVideo);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
        TextView txtReCount = (TextView) convertView.findViewById(R.id.txtReCount);
        TextView txtTime = (TextView) convertView.findViewById(R.id.txtTime);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);

        // The same href feeds both the thumbnail key and the click check, so a row with an empty
        // href still gets a thumbnail request.
        final String href = JSONUtil.getString(json, "href");
        txtTime.setVisibility(View.GONE);
        txtDate.setVisibility(View.GONE);

        // the YouTube video id is the last 11 characters of the link
        String key = href.length() >= 11 ? href.substring(href.length() - 11, href.length()) : href;
        // When the href is shorter than 11 characters, for example 5, the whole href becomes the
        // key, and an empty href gives an empty key.
        LogUtil.d("key : " + key);
        imgVideo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgVideo.setImageURL(String.format("http://i1.ytimg.com/vi/%s/default.jpg", key));
        txtTitle.setText(JSONUtil.getString(json, "name", ""));
        // A missing "view" value shows as 0; the number is formatted by FormatUtil.toPriceFormat
        // before it is placed in the label.
        txtReCount.setText(String.format("조회수 %s", FormatUtil.toPriceFormat(JSONUtil.getInteger(json, "view", 0))));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows with a null or empty href ignore taps, so no request is sent for them.
                if (!FormatUtil.isNullorEmpty(href)) {
                    callApi_viewLink(json);
                }
            }
        });

        return convertView;
    }

    /**
     * The no-data text is set only when the panel is shown; the list and the panel are always
     * given opposite visibility.
     */
    private void setNodata(boolean isNo) {
        if(isNo){
            mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_media));
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else{
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    private void callApi_getModuleInfo() {

        // Built without the second constructor argument and without addProgress, unlike the other
        // three requests.
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID));
        client.addParameter("_method", "GET");

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
            }
        });
        client.addHandler(new GResultHandler() {

            @Override
            public GBean result(GBean bean, Object code, int returnCode, String returnMessage, JSONObject jsonResponse) {
                return null;
            }
        });

        // Sent with plain execute rather than cancelAndExecute, which the other requests use.
        GExecutor.getInstance().execute(client);
    }
}
