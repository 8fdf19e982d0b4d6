/*
 * Shows the detail screen of one event inside a module. getBundle() reads the event id, module ids
 * and module JSON from the Intent and loads a first copy of the event from the local database.
 * init() sizes the header image and starts two HTTP requests. The module request replaces
 * mJsonEvent with the server's event and then fills the views through initDataBinding(), or closes
 * the screen on failure. The link request inflates one clickable row per link into mBaseLink,
 * while the place and phone rows open AtvMap or the dialer.
 */
package com.calledor.kscpt.atv.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.module.map.AtvMap;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.ResizableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * 모듈 - 이벤트 - 자세히
 */
public class AtvModuleEventInfoNew extends AtvBase {

    /* View 모음 */
    private GImageView mImgModule = null;       // event.photo_1(이미지 url)
    private TextView mTxtTitle = null;          // event.name
    private TextView mTxtDate = null;           // event.begin_at(시작시간) ~ end_at(끝시간, 시작시간 앞 5글자 제거)
    private TextView mTxtPlace = null;          // event.location
    private LinearLayout mBasePlace = null;
    private LinearLayout mBaseTel = null;
    private LinearLayout mBaseLink = null;
    private TextView mTxtTelNumber = null;      // event.phone
    private TextView mTxtEventContent = null;   // event.desc
    /**
     * Shared image loader and options used only for the photo_4 content image; both are set in
     * findView(), before init() starts the requests whose result reaches initDataBinding().
     */
    ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * Body image filled from event.photo_4; hidden when that field is empty or when the download
     * fails.
     */
    private ResizableImageView ivEventContent = null;
    // Declare
    private int mEventID = 0;
    /**
     * Id used by both the module detail and the link requests; getBundle() rejects the screen when
     * it is below 1.
     */
    private int mModuleID_Info = 0;
    /**
     * Passed on unchanged to AtvMap; it is not checked, so it may stay 0.
     */
    private int mModuleID_Map = 0;

    /**
     * Starts as the row read through DBHelper and is replaced by the server's module.event once
     * the module request succeeds; the place and phone handlers read whichever copy is current at
     * click time.
     */
    private JSONObject mJsonEvent = null;
    /**
     * Module JSON from the Intent; only its name is read, as the top title.
     */
    private JSONObject mJsonModule = null;

    private DBHelper mDbHelper = null;

    @Override
    protected void setView() {
        setView(R.layout.atv_module_event_info);
    }

    /**
     * Creates the helper on first use and reuses the same instance afterwards.
     */
    private DBHelper getDBHelper(){
        if(mDbHelper == null){
            mDbHelper = new DBHelper(this);
        }
        return mDbHelper;
    }

    @Override
    protected boolean getBundle() {

        // getIntExtra falls back to 0 for a missing extra, which the check below rejects for the
        // event id and the info module id.
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID",0);
        mModuleID_Info =  getIntent().getIntExtra("EXTRAS_MODULE_ID",0);
        mModuleID_Map = getIntent().getIntExtra("EXTRAS_MODULE_ID_MAP",0);
        mJsonModule = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));

        // The first element of the stored array becomes the initial event; if reading it throws
        // JSONException, the trace is printed and jsonStr keeps its initial value.
        JSONArray mJsonEventArr = getDBHelper().getEventInfo(mEventID);
        String jsonStr = "";
        try {
            jsonStr =  mJsonEventArr.get(0).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonEvent = JSONUtil.createObject(jsonStr);

        // The event is read before this check, so the lookup runs even when the ids are then
        // rejected; the map module id is not part of the check.
        if (mEventID < 1 || mModuleID_Info < 1) {
            return false;
        }

        LogUtil.d("mEventID : " + mEventID);
        LogUtil.d("mModuleID : " + mModuleID_Info);

        return true;
    }

    @Override
    protected void findView() {
        // Find View
        mImgModule = (GImageView) findViewById(R.id.imgModule);
        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mTxtDate = (TextView) findViewById(R.id.txtDate);
        mTxtPlace = (TextView) findViewById(R.id.txtPlace);
        mBasePlace = (LinearLayout) findViewById(R.id.basePlace);
        mBaseTel = (LinearLayout) findViewById(R.id.baseTel);
        mBaseLink = (LinearLayout) findViewById(R.id.baseLink);
        mTxtTelNumber = (TextView) findViewById(R.id.txtTelNumber);
        mTxtEventContent = (TextView) findViewById(R.id.txtEventContent);
        ivEventContent = (ResizableImageView) findViewById(R.id.ivEventContent);

        imageLoader = ImageLoader.getInstance();

        // resetViewBeforeLoading clears the old bitmap, images are cached in memory and on disk,
        // and RGB_565 stores two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    protected void init() {

        // Runs before the height calculation below, which reads mDeviceSize[0].
        getDisplaySize();

        String moduleTitle = "";
        moduleTitle = JSONUtil.getString(mJsonEvent, "name");
        mTxtTopTitle.setVisibility(View.VISIBLE);

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        int back_button_bg_yn = 1;
        if(back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

        // 480 x 267 비율로 높이 맞춤
        mImgModule.getLayoutParams().height = (int) (  mDeviceSize[0] / 480.0 * 267.0 );
        // The header height set above is mDeviceSize[0] * 267 / 480, truncated, so 1080 gives 600.
        // Both requests start here: the module request fills texts and images, and the link
        // request adds link rows.
        callApi_getModuleInfo();
        callApi_viewLink();
    }

    private void initDataBinding(){

        // photo_1
        String photo_1_thumb  = JSONUtil.getString(mJsonEvent, "photo_1");
        // Without photo_1 a bundled placeholder is shown; otherwise the relative path is appended
        // to the server host and the image is cropped to fill the view.
        if(FormatUtil.isNullorEmpty(photo_1_thumb)){
            mImgModule.setImageResource(R.drawable.img_module_no);
        } else {
            mImgModule.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImgModule.setImageURL("http://203.0.113.10" + photo_1_thumb, photo_1_thumb);
        }

        //시작시간 끝 시간 설정
        String begin_at = JSONUtil.getString(mJsonEvent, "begin_at", "", false);
        String end_at = JSONUtil.getString(mJsonEvent, "end_at", "", false);
        // Every occurrence of the first five characters of begin_at is removed from end_at to
        // shorten the range label. For example, begin_at "12345 A" and end_at "12345 B" give
        // "12345 A ~  B". A begin_at shorter than five characters leaves end_at unchanged.
        if (begin_at.length() >= 5) {
            end_at = end_at.replace(begin_at.substring(0,5),"");
        }

        mTxtDate.setText(begin_at + " ~ " + end_at);
        mTxtTitle.setText(JSONUtil.getString(mJsonEvent, "name", ""));
        mTxtPlace.setText(JSONUtil.getString(mJsonEvent, "location", ""));
        mTxtEventContent.setText(JSONUtil.getString(mJsonEvent, "desc", ""));
        mTxtTelNumber.setText(JSONUtil.getString(mJsonEvent, "phone", ""));
        // 타이틀 부분
        mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name", ""));

        // photo_4
        String photo_4_thumb  = JSONUtil.getString(mJsonEvent, "photo_4");
        // Same relative-path rule as photo_1, but a missing photo_4 hides the view instead of
        // showing a placeholder.
        if(FormatUtil.isNullorEmpty(photo_4_thumb)){
            ivEventContent.setVisibility(View.GONE);
        } else {
            ivEventContent.setVisibility(View.VISIBLE);
            String photo4_url = "http://203.0.113.10" + photo_4_thumb;
            Log.i("photo4_url", photo4_url);
            // The download runs through the shared ImageLoader with the options built in
            // findView(); only the failure callback does any work.
            imageLoader.displayImage(photo4_url, ivEventContent, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Maps the failure type to a log message, then hides the image so no empty
                    // area remains below the text.
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Log.i("이미지로딩결과 message", message);
                    ivEventContent.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });
        }
    }

    @Override
    protected void configureListener() {

        // Sets up the inherited top bar buttons. The two rows below read mJsonEvent at click time,
        // so they use the server copy once it has arrived.
        initTopButtonConfigureListener();

        // 지도 정보
        mBasePlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("mJsonEvent", mJsonEvent.toString());
                // AtvMap receives the event id, the map module id and the whole current event
                // JSON.
                Intent intent = new Intent(v.getContext(), AtvMap.class);
                intent.putExtra("EXTRAS_EVENT_ID",mEventID);
                intent.putExtra("EXTRAS_MODULE_ID_MAP", mModuleID_Map);
                intent.putExtra("EXTRAS_JSON_STRING", mJsonEvent.toString());
                startActivity(intent);
            }
        });

        // 전화정보
        mBaseTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, "(012) 345-6789" is passed as tel:0123456789; ACTION_DIAL opens the
                // dialer with the number filled in rather than placing the call.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                // 숫자 이외의 문자는 제거하고 다이얼에 넘김
                intent.setData(Uri.parse("tel:"+JSONUtil.getString(mJsonEvent, "phone", "").replaceAll("\\D","")));
                startActivity(intent);
            }
        });

    }

    /**
     * Does nothing for a null or empty array. Otherwise it adds one container to base and inflates
     * one row per link into it, with every view sharing the same MATCH_PARENT width and
     * WRAP_CONTENT height params.
     */
    private void addLinks(ViewGroup base, JSONArray linkArray){
        if(linkArray != null && linkArray.length() > 0){
            View viewAddLinkBase = InflateUtil.inflate(this, R.layout.item_add_base, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            base.addView(viewAddLinkBase, layoutParams);
            for(int i = 0 ; i < linkArray.length(); i++){
                JSONObject json = JSONUtil.getJSONObject(linkArray, i);
                View viewAddLink = InflateUtil.inflate(this, R.layout.item_add_link, null);
                ((LinearLayout)viewAddLinkBase).addView(viewAddLink, layoutParams);

                LinearLayout baseRow = (LinearLayout) viewAddLink.findViewById(R.id.baseRow);
                TextView txtHomePageTitle = (TextView) viewAddLink.findViewById(R.id.txtHomePageTitle);
                TextView txtHomePage = (TextView) viewAddLink.findViewById(R.id.txtHomePage);

                txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));

                String href = JSONUtil.getString(json, "href", "");

                txtHomePage.setText(href);

                //링크 url 처리
                if(!href.startsWith("http://") && !href.startsWith("https://") ) {
                    href = "http://" + href;
                }
                // Copied into a final local so each row's listener captures its own URL.
                final String link_url = href;

                baseRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from startActivity, such as no app being able to open the
                        // URL, is caught and ignored.
                        try	{
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link_url)));
                        } catch (Exception e) {
                        }
                    }
                });

            }
        }
    }

    /**
     * API 호출 - 모듈 상세정보
     */
    private void callApi_getModuleInfo(){
        GPClient client = new GPClient(this);
        // The module id is placed in the path; the result handler treats the result as a
        // JSONObject holding module.event.
        client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID_Info));

        client.addParameter("_method", "GET");
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        // 401 shows a toast, 400 and 500 are only logged, and other statuses show the generic
        // system alert; in every case the screen is then closed.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                }
                else if (bean.getHttpStatus() == 400) {
                    // 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }
                else if (bean.getHttpStatus() == 500) {
                    // 존재하지 않는 모델을 열람/삭제하거나 반환과정에서 오류 발생 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }

                AtvModuleEventInfoNew.this.finish();
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean beanIn, Object result, int resultCode, String resultMessage, JSONObject jsonResponse) {

                // module > event 정보를 가져온다.
                JSONObject jsonModule = JSONUtil.getJSONObject((JSONObject) result, "module");
                JSONObject jsonEvent = JSONUtil.getJSONObject(jsonModule, "event");
                // The event held before this response is saved to SPUtil first, and only then is
                // mJsonEvent replaced by the server's event. On the first response, that earlier
                // event is the database copy.
                SPUtil.getInstance().setSelectedEventInfo(getContext(), mJsonEvent);
                mJsonEvent = jsonEvent;
                // 화면에 데이터 반영
                initDataBinding();

                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }

    /**
     * API 호출 - 기타정보
     */
    private void callApi_viewLink(){
        // Sends module_id as a parameter; the result handler treats the decoded result as a
        // JSONArray of links.
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/link");

        client.addParameter("_method", "GET");
        client.addParameter("module_id", mModuleID_Info);
        client.addProgress();

        client.setDecoder(new GJSONDecoder(2));
        // Same status handling as the module request, but the screen stays open, so the event
        // details remain visible without the link rows.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                }
                else if (bean.getHttpStatus() == 400) {
                    // 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }
                else if (bean.getHttpStatus() == 500) {
                    // 존재하지 않는 모델을 열람/삭제하거나 반환과정에서 오류 발생 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean beanIn, Object result, int resultCode, String resultMessage, JSONObject jsonResponse) {
                // Each element of the array becomes one clickable row inside mBaseLink.
                JSONArray jsonlinkArray = (JSONArray)result;
                addLinks(mBaseLink, jsonlinkArray);
                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }
}
