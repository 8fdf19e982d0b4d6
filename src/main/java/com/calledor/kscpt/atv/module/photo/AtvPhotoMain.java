/*
 * Shows one module's photos as a grid of thumbnails, four to a row, and lets the user open a photo
 * or add a new one. After the event and module IDs are read from the intent, init sizes the cells
 * and binds the row maker. It then sends a photo-list request and a module-info request, in that
 * order. The list response fills the grid or shows the no-data panel. The module response sets the
 * title, stores the module JSON, and repeats the sizing and add-button rules using it. A RESULT_OK
 * from the detail or write screen reloads the list.
 */
package com.calledor.kscpt.atv.module.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.module.talk.AtvTalkDetail;
import com.calledor.kscpt.atv.module.talk.AtvTalkWrite;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GMultiListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 *
 *  사진첩 모듈 메인
 *
 */
public class AtvPhotoMain extends AtvBase {


    /**
     * Both IDs come from the intent and are passed on to the detail and write screens. The module
     * ID also selects which documents and which module info are fetched.
     */
    private int mEventID = 0;
    private int mModuleID = 0;

    /**
     * Only the module-info response sets this. Init runs before that response arrives, so init's
     * first read of properties happens while this is still unset.
     */
    private JSONObject mJsonModule = null;

    // 셀 UI 관련
    private GMultiListView mList = null;
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;
    private View mLine = null;
    private LinearLayout mBaseBtn = null;
    private LinearLayout mBaseAdd = null;

    /**
     * One layout object is shared by all four image cells of every row. Init and the module
     * response both replace it, and rows bound after that use the new one.
     */
    private LinearLayout.LayoutParams mImgParams = null;


    @Override
    protected boolean getBundle() {
        getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        // Both IDs must be at least 1. A missing extra reads as 0, which makes this return false.
        if(mEventID >=1 && mModuleID >= 1){
            return true;
        }else{
            return false;
        }
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_photo_main);
    }

    @Override
    protected void findView() {
        mList = (GMultiListView) findViewById(R.id.list);
        mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
        mTxtNoData = (TextView) findViewById(R.id.txtNoData);
        mLine = (View) findViewById(R.id.line);
        mBaseBtn = (LinearLayout) findViewById(R.id.baseBtn);
        mBaseAdd = (LinearLayout) findViewById(R.id.baseAdd);

    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mImgTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        // The flag is fixed at 1, so the button's default background is always kept.
        int back_button_bg_yn = 1;
        if(back_button_bg_yn == 0){
            mBtnTopLeftImg.setBackground(null);
        }

        getDisplaySize();
        // The cell side is a quarter of the first mDeviceSize entry after 30 dp is subtracted. For
        // example, 1080 px minus 30 dp at 90 px gives (1080-90)/4 = 247.5, and the int cast
        // truncates it to 247 px.
        int dwidth  = (int) ((mDeviceSize[0] - ImageUtil.dipToPixel(this, 30))/4.0);
        mImgParams = new LinearLayout.LayoutParams(dwidth, dwidth);
        // Each cell gets 3 dp of margin on the left and right and 4 dp on the top and bottom.
        mImgParams.setMargins((int) ImageUtil.dipToPixel(this, 3), (int) ImageUtil.dipToPixel(this, 4), (int) ImageUtil.dipToPixel(this, 3), (int) ImageUtil.dipToPixel(this, 4));

        mList.setRowPerCount(4);
        // ui setting
        String propertiesString = JSONUtil.getString(this.mJsonModule, "properties", "", false);
        LogUtil.d("propertiesString : " + propertiesString);
        JSONObject jsonProperties = JSONUtil.createObject(propertiesString);
        int user_level = SPUtil.getInstance().getUserLevel(this);
        // Authority defaults to 1 when the key is absent. With authority 1, only a user of level
        // 20 sees the add-button bar; any other authority value shows the bar to everyone.
        int authority = JSONUtil.getInteger(jsonProperties, "authority", 1);
        if(authority == 1){
            if(user_level == 20){
                mBaseBtn.setVisibility(View.VISIBLE);
            }else{
                mBaseBtn.setVisibility(View.GONE);
            }
        }else{
            mBaseBtn.setVisibility(View.VISIBLE);
        }

        // The row maker must be set before the list response arrives and calls addItems and
        // refresh.
        setData();
        callApi_getPhotoInfo();
        callApi_getModuleInfo();

    }

    private void setData(){
        // Because of setRowPerCount(4), each adapter item is a list of up to four photo objects
        // that make up one row.
        mList.setViewMaker(R.layout.row_photo_main, new GMultiListView.IMakeView() {
            @Override
            public View makeView(GMultiListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
                ArrayList<JSONObject> array = (ArrayList<JSONObject>) adapter.getItem(position);
                GImageView img0 = (GImageView) convertView.findViewById(R.id.img0);
                GImageView img1 = (GImageView) convertView.findViewById(R.id.img1);
                GImageView img2 = (GImageView) convertView.findViewById(R.id.img2);
                GImageView img3 = (GImageView) convertView.findViewById(R.id.img3);

                // A recycled row can still hold images and click listeners from an earlier row, so
                // every cell is first hidden and unhooked. setImageData then makes only the filled
                // cells visible again.
                img0.setVisibility(View.INVISIBLE);
                img1.setVisibility(View.INVISIBLE);
                img2.setVisibility(View.INVISIBLE);
                img3.setVisibility(View.INVISIBLE);

                img0.setLayoutParams(mImgParams);
                img1.setLayoutParams(mImgParams);
                img2.setLayoutParams(mImgParams);
                img3.setLayoutParams(mImgParams);

                img0.setOnClickListener(null);
                img1.setOnClickListener(null);
                img2.setOnClickListener(null);
                img3.setOnClickListener(null);

                // The cases fall through on purpose, so a row of n items fills cells n-1 down to
                // 0. For example, size 3 fills img2, img1 and img0 and leaves img3 invisible. A
                // size of 0 or above 4 fills nothing.
                int size = array.size();
                switch(size){
                    case 4:
                        setImageData(array.get(3), img3);
                    case 3:
                        setImageData(array.get(2), img2 );
                    case 2:
                        setImageData(array.get(1), img1);
                    case 1:
                        setImageData(array.get(0), img0 );
                    default:break;
                }
                return convertView;
            }
        });
    }

    /**
     * Shows a thumbnail in a cell and links the cell to the detail screen. The view's tag holds
     * the file name of the bitmap it currently shows, so a recycled view can skip reloading the
     * same image.
     */
    private void setImageData(final JSONObject json, final GImageView v){
        v.setVisibility(View.VISIBLE);
        // Drops any callback left from an earlier binding, so a late load meant for another photo
        // does not land in this cell.
        v.setCallback(null);
        // Falls back to the full photo_1 URL when no thumbnail is given.
        String url = JSONUtil.getString(json, "photo_1_thumb", "", false);
        if(FormatUtil.isNullorEmpty(url)){
            url = JSONUtil.getString(json, "photo_1", "", false);
        }
        String fileName = FileUtil.getFileName(url);
        // With no URL at all, the cell shows the launcher icon and the tag is cleared, so a later
        // bind with a real URL will still load.
        if(FormatUtil.isNullorEmpty(url)){
            v.setTag(null);
            v.setAdjustViewBounds(true);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setImageResource(R.drawable.ic_launcher);
        }else if(!fileName.equals((String) v.getTag())){
            v.setTag(null);
            v.setImageResource(R.drawable.ic_launcher);
            v.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int flag, Object tag, Bitmap bmp) {
                    // The callback runs once and then removes itself. The tag is set only when a
                    // bitmap arrived, so a failed load is tried again on the next bind.
                    v.setCallback(null);
                    if (bmp != null) {
                        v.setAdjustViewBounds(true);
                        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        v.setImageBitmap(bmp);
                        v.setTag((String) tag);
                    }
                }
            });
            // The file name is passed along with the URL and comes back as the tag in the
            // callback.
            v.setImageURLCache("http://203.0.113.10" + url, fileName);
        }

        // Every visible cell gets this listener, including cells without a URL. It carries the
        // whole photo JSON plus both IDs.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPUtil.getInstance().getUserLevel(AtvPhotoMain.this);
                Intent intent = new Intent(view.getContext(), AtvTalkDetail.class);
                intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_TYPE", 1);
                // Uses request code 2004. onActivityResult ignores the code and reloads on
                // RESULT_OK.
                startActivityForResult(intent, 2004);
            }
        });


    }


    @Override
    protected void configureListener() {
        // 좌측 상단 버튼 clicked
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mBaseAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    // Opens the write screen with component ID 0, an empty component type and an
                    // image count of 1, using request code 1004.
                    Intent intent = new Intent(v.getContext(), AtvTalkWrite.class);
                    intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                    intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                    intent.putExtra("EXTRAS_COMPONENT_ID", 0);
                    intent.putExtra("EXTRAS_COMPONENT_TYPE", "");
                    intent.putExtra("EXTRAS_IMG_COUNT", 1);
                    startActivityForResult(intent, 1004);

            }
        });
    }


    /**
     * 사진 List API
     */
    private void callApi_getPhotoInfo(){
        // Fetches the module's documents as the grid's data. Unlike the module request, this one
        // shows a progress indicator and is run through cancelAndExecute.
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10" + "/api/v1/document");
        // The HTTP method is sent as a _method parameter.
        client.addParameter("_method", "GET");
        client.addParameter("module_id", mModuleID);
        client.addProgress();
        client.setDecoder(new GJSONDecoder(2));
        // Every failure closes the screen after a status-specific step. A 400 or 500 is only
        // logged, while a 401 or any other code shows a toast.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d( "failedExecute bean : " + bean.toString());
                LogUtil.d( "failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if(bean.getHttpStatus() == 401){
                    Alert.toastLong(getContext(),"등록된 모듈이  없습니다.");
                }else if (bean.getHttpStatus() == 400){
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }else if (bean.getHttpStatus() == 500){
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }else{
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
                finish();
            }
        });

        // Success
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The entity array replaces the whole list, so reloading after returning from
                // another screen does not duplicate rows.
                JSONArray jsonArray = (JSONArray) bean.get("entity");

                mList.removeAll();
                mList.addItems(jsonArray);
                mList.refresh();

                int count = mList.getCountAll();
                // With zero items the list is hidden and the no-data panel is shown.
                setNodata(count == 0);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    private void callApi_getModuleInfo(){
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID));

        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        // Failures of the module request are ignored, so the title and the add-button rule stay as
        // init left them.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONObject jsonObj = (JSONObject)bean.get("entity");
                // If reading the module fails, mJsonModule keeps its earlier value and the rest of
                // the handler still runs with that value.
                try {
                    Log.i("게시판 모듈 데이터 ", jsonObj.toString());
                    mJsonModule =JSONUtil.getJSONObject(jsonObj, "module");
                } catch (Exception e) {
                    Log.e("게시판  모듈 데이터 에러", e.toString());
                }
                mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name", ""));
                mBtnTopLeftImg.setVisibility(View.VISIBLE);
                mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
                int back_button_bg_yn = 1;
                if(back_button_bg_yn == 0){
                    mBtnTopLeftImg.setBackground(null);
                }

                // Repeats the init setup, this time applying the authority rule with the loaded
                // module's properties.
                getDisplaySize();
                int dwidth  = (int) ((mDeviceSize[0] - ImageUtil.dipToPixel(AtvPhotoMain.this, 30))/4.0);
                mImgParams = new LinearLayout.LayoutParams(dwidth, dwidth);
                mImgParams.setMargins((int) ImageUtil.dipToPixel(AtvPhotoMain.this, 3), (int) ImageUtil.dipToPixel(AtvPhotoMain.this, 4), (int) ImageUtil.dipToPixel(AtvPhotoMain.this, 3), (int) ImageUtil.dipToPixel(AtvPhotoMain.this, 4));

                mList.setRowPerCount(4);
                // ui setting
                String propertiesString = JSONUtil.getString(mJsonModule, "properties", "", false);
                LogUtil.d("propertiesString : " + propertiesString);
                JSONObject jsonProperties = JSONUtil.createObject(propertiesString);
                int user_level = SPUtil.getInstance().getUserLevel(AtvPhotoMain.this);
                int authority = JSONUtil.getInteger(jsonProperties, "authority", 1);
                if(authority == 1){
                    if(user_level == 20){
                        mBaseBtn.setVisibility(View.VISIBLE);
                    }else{
                        mBaseBtn.setVisibility(View.GONE);
                    }
                }else{
                    mBaseBtn.setVisibility(View.VISIBLE);
                }
                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }




    /**
     *
     * etc methods
     */
    private void setNodata(boolean is){
        // When true, fills the no-data text from nodata_photo and swaps the list out for the
        // panel.
        if(is){
            mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_photo));
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        }else{
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reloads the photo list, whether it comes from the detail screen (2004) or
        // the write screen (1004). Other result codes leave the list unchanged.
        switch(resultCode){
            case RESULT_OK :
                callApi_getPhotoInfo();
                break;
        }
    }

}
