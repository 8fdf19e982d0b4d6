/*
 * Shows the talk posts of one event module as a list. The user can filter to their own posts, open
 * a post, write one, or edit and delete their own. Intent extras read in getBundle set the ids
 * that every request uses, and init then sends both the document request and the module-info
 * request. The document response is filtered by component and by author, sorted newest first in
 * addSortList, and handed to the GListView, which calls makeView for each row. A write, edit,
 * delete or successful return from a child screen reloads the list using the current state of the
 * my-posts toggle button.
 */
package com.calledor.kscpt.atv.module.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Acts as the row builder for its own GListView through IMakeView, so row binding shares the
 * fields below with the request handlers.
 */
public class AtvTalkList extends AtvBase implements GListView.IMakeView {
    // 컨포넌트 inject
    private GListView mList = null;
    private View mBtnWrite = null;
    private View mBtnMyView = null;

    // 넘어온 데이터
    private int mEventID = 0;
    private int mModuleID = 0;
    /**
     * Overwritten in getBundle with the stored user's id, or -100 when that id is absent; compared
     * against post author ids in the filters and in makeView.
     */
    private int mMyUserId = -1;

    private String mTitle = "";
    private String mComponentType = "";
    /**
     * Zero means no component filter, so posts are not narrowed by component_id.
     */
    private int mComponentId = 0;

    // control
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;
    private TextView mTxtWrite = null;
    private TextView mTxtMyread = null;
    /**
     * Fixed pixel height for every row's content image, computed once in init so recycled rows all
     * get the same size.
     */
    private int mImgContentHeight = 0;

    /**
     * Stored user level, read in getBundle and compared with 20 when the module's write authority
     * is "1".
     */
    int user_level = 0;
    
    /**
     * Last unfiltered entity array from the document request; each filter pass starts from this,
     * never from the rows already shown.
     */
    private JSONArray mTalkArray = null;

    @Override
    protected boolean getBundle() {
        LogUtil.intent(getIntent());

        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        user_level = SPUtil.getInstance().getUserLevel(getContext());
        
        mComponentId = getIntent().getIntExtra("EXTRAS_COMPONENT_ID", 0);
        mComponentType = getIntent().getStringExtra("EXTRAS_COMPONENT_TYPE");
        mTitle = getIntent().getStringExtra("EXTRAS_TITLE");
        // The -100 default keeps an unknown user from matching posts that lack an author id,
        // because those read as -1 in the filters and in makeView.
        mMyUserId = JSONUtil.getInteger(SPUtil.getInstance().getUserInfo(this), "id", -100);

        // The empty-string defaults let init call equalsIgnoreCase on the title without a null
        // check.
        if(mTitle == null) {
            mTitle = "";
        }

        if(mComponentType == null) {
            mComponentType = "";
        }

        // Reports false when either id is zero or negative, including when the extra is missing
        // and the default 0 is used.
        return mEventID > 0 && mModuleID > 0;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_talk_list);
    }

    @Override
    protected void findView() {
        mList = (GListView) findViewById(R.id.list);
        // mBaseBottom is inherited from AtvBase; callApi_getModuleInfo decides its visibility
        // later.
        mBaseBottom = (LinearLayout) findViewById(R.id.baseBottom);
        mBtnWrite = findViewById(R.id.btnWrite);
        mBtnMyView = findViewById(R.id.btnMyView);
        mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
        mTxtNoData = (TextView) findViewById(R.id.txtNoData);
        mTxtWrite = (TextView) findViewById(R.id.txtWrite);
        mTxtMyread = (TextView) findViewById(R.id.txtMyread);
    }

    @Override
    protected void init() {
    	LogUtil.e("mComponentType : "+mComponentType);
    	// A fixed image popup is shown only for this one module id, before the list loads.
    	if(mModuleID == 2984){
    		LogUtil.e("mComponentType : 팝업 띄움");
    		ImageDialog log = new ImageDialog(getContext());
    		log.setImage(R.drawable.img_popup); 
    		log.show();
    		
    	}

        // The top bar widgets come from AtvBase; here the left button becomes back and the third
        // right button becomes refresh.
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        int back_button_bg_yn = 1;
        if(back_button_bg_yn == 0){
        	mBtnTopLeftImg.setBackground(null);
        }
        mBtnTopRightImg3.setVisibility(View.VISIBLE);
        mBtnTopRightImg3.setImageResource(R.drawable.btn_top_refresh);
        mBtnTopRightImg3.setBackground(null);

        mTxtTopTitle.setText(mTitle);

        mTxtWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.booth_new_write));
        mTxtMyread.setText(LangUtil.getStringFromRes(getContext(), R.string.myread));

        // The empty-state text depends on the title, compared case-insensitively; any title other
        // than these two gets the network talk message.
        if(mTitle.equalsIgnoreCase("Chatting")) {
            mTxtNoData.setText(LangUtil.getStringFromRes(this, R.string.nodata_booth_talk));
        } else if(mTitle.equalsIgnoreCase("Session Talk")) {
            mTxtNoData.setText(LangUtil.getStringFromRes(this, R.string.nodata_session_talk));
        } else {
            mTxtNoData.setText(LangUtil.getStringFromRes(this, R.string.nodata_network_talk));
        }

        // The height is 0.5625 of the first value from getDisplaySize, truncated; for example,
        // 1080 gives 607.5, which is stored as 607.
        mImgContentHeight = (int)(ImageUtil.getDisplaySize(this)[0] * 0.5625);

        // Registers this activity as the view maker for the row_talk layout before any items
        // arrive, so rows can be built when the first response lands.
        mList.setViewMaker(R.layout.row_talk, this);

        // Passes the toggle's current selection, so the first load follows whatever state the
        // button starts in.
        callApi_getDocumentList(mBtnMyView.isSelected());

        // 쓰기 레벨 체크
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

        // New posts carry the component id and type along with the event and module ids; request
        // code 1004 leads back to onActivityResult.
        mBtnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AtvTalkWrite.class);
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_COMPONENT_ID", mComponentId);
                intent.putExtra("EXTRAS_COMPONENT_TYPE", mComponentType);
                startActivityForResult(intent, 1004);
            }
        });

        mBtnMyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old state is captured before flipping, so !isSelect is the new state.
                // Selecting (false to true) switches the label to whole_write and loads only my
                // posts; deselecting shows my_write and loads all posts.
                boolean isSelect = v.isSelected();

                v.setSelected(!isSelect);

                // Clears rows immediately, so old entries do not stay visible while the new
                // request runs.
                mList.removeAll();

                if(!isSelect == true) {
                    ((TextView) v.findViewById(R.id.txtMyread)).setText(LangUtil.getStringFromRes(getContext(), R.string.whole_write));
                } else {
                    ((TextView) v.findViewById(R.id.txtMyread)).setText(LangUtil.getStringFromRes(getContext(), R.string.my_write));
                }

                callApi_getDocumentList(!isSelect);
            }
        });

        mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reloads with the current filter rather than resetting it.
                callApi_getDocumentList(mBtnMyView.isSelected());
            }
        });
    }

    @Override
    public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
        // The item is final because the click listeners below capture it; each bind attaches fresh
        // listeners, replacing any left on a recycled convertView.
        final JSONObject json = adapter.getItem(position);

        JSONObject userInfo = JSONUtil.getJSONObject(json, "user");
        JSONArray commentArray = JSONUtil.getJSONArray(json, "comments");
        GImageView imgProfile = (GImageView) convertView.findViewById(R.id.imgProfile);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        ImageButton btnEdit = (ImageButton) convertView.findViewById(R.id.btnEdit);
        ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
        TextView txtContent = (TextView) convertView.findViewById(R.id.txtContent);
        View baseImgContet = convertView.findViewById(R.id.baseImgContent);
        GImageView imgContent = (GImageView) convertView.findViewById(R.id.imgContent);
        TextView txtImgCount = (TextView) convertView.findViewById(R.id.txtImgCount);
        TextView txtViewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
        TextView txtReplyCount = (TextView) convertView.findViewById(R.id.txtReplyCount);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);


        txtName.setText(JSONUtil.getString(userInfo, "name", ""));
        txtContent.setText(JSONUtil.getString(json, "contents", ""));
        // The reply count is the length of the comments array, formatted with toPriceFormat into
        // the reply_count text.
        txtReplyCount.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.reply_count), FormatUtil.toPriceFormat(commentArray.length())));
        txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at", "")));
        txtViewCount.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.view_count), FormatUtil.toPriceFormat(JSONUtil.getInteger(json, "view", 0))));

        // Edit and delete appear only on the signed-in user's own posts; a post with no user id
        // reads as -1, and getBundle's -100 default keeps it from matching an unknown user.
        if(mMyUserId == JSONUtil.getInteger(userInfo, "id", -1)) {
            btnEdit.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), AtvTalkWrite.class);
                    intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                    intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                    // Editing passes the whole post as JSON instead of the component extras used
                    // for new posts; the same request code 1004 triggers a reload.
                    intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                    startActivityForResult(intent, 1004);
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            // Only a close with which equal to 1 sends the delete request, using
                            // the post id read as a string; any other result leaves the post
                            // untouched.
                            if(1 == which) {
                                callApi_deleteDocumentList(JSONUtil.getString(json, "id", ""));
                            }
                        }
                    });
                    alert.showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.write_delete), true, new String[] {LangUtil.getStringFromRes(getContext(), R.string.delete), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
                }
            });
        } else {
            // Hidden explicitly because convertView may be a recycled row that showed them for
            // another post; the old listeners stay but receive no clicks while the buttons are
            // gone.
            btnEdit.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }

        String user_photo_1 = JSONUtil.getString(userInfo, "photo_1_thumb", "", false);
        if(FormatUtil.isNullorEmpty(user_photo_1) == false) {
            setImageView(imgProfile, user_photo_1);

        } else {
            // Clearing the callback and tag stops a pending load for the previous post from
            // replacing the placeholder, and forces a fresh load if this view later gets a photo.
            imgProfile.setCallback(null);
            imgProfile.setTag(null);
            imgProfile.setImageResource(R.drawable.ic_launcher);
        }

        // The height is set on every bind, so recycled rows keep the size computed in init.
        imgContent.getLayoutParams().height = mImgContentHeight;
        String photo_1 = JSONUtil.getString(json, "photo_1_thumb", "", false);
        if(FormatUtil.isNullorEmpty(photo_1) == false) {
            baseImgContet.setVisibility(View.VISIBLE);
            setImageView(imgContent, photo_1);

            // 첫 번째 사진을 제외한 나머지 사진 개수
            int count = -1;

            // Starting at -1 and counting every non-empty photo_1 to photo_5 gives the photos
            // beyond the first. For example, with photo_1, photo_2 and photo_3 set, count ends at
            // 2 and the badge reads "+2".
            for(int i = 1; i <= 5; i++) {
                String url = JSONUtil.getString(json, "photo_" + i, "", false);
                if(FormatUtil.isNullorEmpty(url) == false) {
                    count++;
                }
            }

            // With a single photo the count is 0, and the badge is hidden.
            if(count > 0) {
                txtImgCount.setVisibility(View.VISIBLE);
                txtImgCount.setText("+" + count);
            } else {
                txtImgCount.setVisibility(View.GONE);
            }
        } else {
            // Without a thumbnail the whole image area is hidden, and the callback and tag are
            // cleared so a late download for an earlier post does not land here.
            imgContent.setCallback(null);
            imgContent.setTag(null);
            baseImgContet.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps open the detail screen with the post JSON; request code 2004 also
                // reloads the list on RESULT_OK.
                Intent intent = new Intent(v.getContext(), AtvTalkDetail.class);
                intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                startActivityForResult(intent, 2004);
            }
        });
        return convertView;
    }

    /**
     * Loads a server-relative image path into v, using the view's tag as the file name of the
     * bitmap it currently shows.
     */
    private void setImageView(final GImageView v, String url) {
        // Dropping any earlier callback first means a download started for a previous binding of a
        // recycled view cannot set its bitmap here.
        v.setCallback(null);

        final String fileName = FileUtil.getFileName(url);
        if(FormatUtil.isNullorEmpty(url)) {
            v.setTag(null);
            v.setImageResource(R.drawable.ic_launcher);
        } else {
            // When the tag already equals this file name, the shown bitmap is kept and nothing is
            // fetched; otherwise the placeholder shows until the callback delivers a bitmap.
            if(fileName.equals((String)v.getTag()) == false) {
                v.setTag(null);
                v.setImageResource(R.drawable.ic_launcher);
                v.setCallback(new GImageView.Callback() {
                    @Override
                    public void callback(int flag, Object tag, Bitmap bmp) {
                        // The callback removes itself, and the tag is set only when a bitmap
                        // arrives, so a failed load leaves the tag null and the next bind tries
                        // again.
                        v.setCallback(null);
                        if(bmp != null) {
                            v.setImageBitmap(bmp);
                            v.setTag((String)tag);
                        }
                    }
                });
                // The url is a path appended to the server base, with the file name passed
                // alongside it.
                v.setImageURLCache("http://203.0.113.10" + url, fileName);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Get Documents (요청)
    // method : GET
    // uri : /api/v1/document
    // parameters : module_id
    //--------------------------------------------------------------------------------------------------
    private void callApi_getDocumentList(final boolean isMy) {
        // The request always asks for the whole module; isMy and mComponentId are applied to the
        // response on the client side.
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/document");
        client.addParameter("_method", "GET");
        client.addParameter("module_id", mModuleID);
        client.addProgress();
        client.setDecoder(new GJSONDecoder(2));
        // Any failure on the list request ends with finish(), after a toast for 401 or for
        // statuses not listed here; 400 and 500 are only logged.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if(bean.getHttpStatus() == 401) {
                    Alert.toastLong(AtvTalkList.this.getContext(), "등록된 모듈이  없습니다.");
                } else if(bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if(bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(AtvTalkList.this.getContext(), LangUtil.getStringFromRes(AtvTalkList.this.getContext(), R.string.alert_system));
                }

                finish();
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // Rows are cleared here too, so a response replaces the current list and never
                // appends to it.
                mList.removeAll();
                mTalkArray = (JSONArray) bean.get("entity");

                JSONArray array = new JSONArray();

                // There are four cases. With a component set and my posts on, the filter keeps
                // entries matching both component_id and user_id; with a component set alone, it
                // keeps matching component_id; with no component and my posts on, it keeps
                // matching user_id; otherwise the full array is used. A missing component_id or
                // user_id reads as -1, which matches neither a positive component id nor the -100
                // unknown-user id.
                if(mComponentId > 0) {
                    if(isMy == true) {
                        for(int i = 0; mTalkArray != null && i < mTalkArray.length(); i++) {
                            JSONObject json = JSONUtil.getJSONObject(mTalkArray, i);

                            int id = JSONUtil.getInteger(json, "user_id", -1);
                            int component_id = JSONUtil.getInteger(json, "component_id", -1);
                            if(component_id == mComponentId && mMyUserId == id) {
                                array.put(json);
                            }
                        }
                    } else {
                        for(int i = 0; mTalkArray != null && i < mTalkArray.length(); i++) {
                            JSONObject json = JSONUtil.getJSONObject(mTalkArray, i);

                            int component_id = JSONUtil.getInteger(json, "component_id", -1);
                            if(component_id == mComponentId) {
                                array.put(json);
                            }
                        }
                    }
                } else {
                    if(isMy == true) {
                        for(int i = 0; mTalkArray != null && i < mTalkArray.length(); i++) {
                            JSONObject json = JSONUtil.getJSONObject(mTalkArray, i);

                            int id = JSONUtil.getInteger(json, "user_id", -1);
                            if(mMyUserId == id) {
                                array.put(json);
                            }
                        }
                    } else {
                        // Here array refers to the stored mTalkArray itself, not a copy;
                        // addSortList only reads from it.
                        array = mTalkArray;
                    }
                }

                // Sorting and the empty-state switch both happen in addSortList, including when
                // array ends up empty.
                addSortList(array);

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    //--------------------------------------------------------------------------------------------------
    // Delete Documents (요청)
    // method : DELETE
    // uri : /api/v1/document/{id}
    //--------------------------------------------------------------------------------------------------
    private void callApi_deleteDocumentList(String id) {
        // Unlike the list request, a failed delete only notifies the user and keeps the screen
        // open.
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/document/" + id);
        client.addParameter("_method", "DELETE");
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if(bean.getHttpStatus() == 401) {
                    Alert.toastLong(AtvTalkList.this.getContext(), "등록된 모듈이  없습니다.");
                } else if(bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if(bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(AtvTalkList.this.getContext(), LangUtil.getStringFromRes(AtvTalkList.this.getContext(), R.string.alert_system));
                }
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {

                // After a successful delete, the list is fetched again with the current toggle
                // instead of the row being removed locally.
                callApi_getDocumentList(mBtnMyView.isSelected());

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    //--------------------------------------------------------------------------------------------------
    // Get Module Information (요청)
    // method :   GET
    // uri : /api/v1/module/{module}
    //--------------------------------------------------------------------------------------------------
    private void callApi_getModuleInfo() {
        // This request shows no progress indicator and has an empty failure handler, so a failure
        // leaves the bottom area at its layout visibility.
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
            public GBean result(GBean bean, Object obj, int resultCode, String message, final JSONObject json) {
                // The authority value is read from entity, then module, then properties.
                JSONObject moduleObj = JSONUtil.getJSONObject((JSONObject)bean.get("entity"), "module");
                JSONObject propObj = JSONUtil.getJSONObject(moduleObj, "properties");

                // An authority other than "1" or "0" leaves mBaseBottom unchanged. For example,
                // authority "1" with user_level 25 hides the area, while user_level 20 shows it.
                String write_auth = JSONUtil.getString(propObj,"authority");

                // 권한 "1": 사용자 레벨이 20 이하일 때만 작성 영역 표시, "0": 항상 표시
                if(write_auth.equals("1")){
                	if(user_level > 20) {
                		mBaseBottom.setVisibility(View.GONE);
                	}
                	else{
                		mBaseBottom.setVisibility(View.VISIBLE);
                	}
                }else if(write_auth.equals("0")){
                	mBaseBottom.setVisibility(View.VISIBLE);
                }


                return null;
            }
        });
        // Uses execute, while the document calls use cancelAndExecute.
        GExecutor.getInstance().execute(client);
    }

    /**
     * When isNo is true, the list is swapped for the no-data panel; only addSortList calls this.
     */
    private void setNodata(boolean isNo) {
        if(isNo) {
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the array into a list, sorts it by created_at in descending order and replaces all
     * rows; a null array yields an empty list and the no-data panel.
     */
    private void addSortList(JSONArray array) {
        ArrayList<JSONObject> originList = new ArrayList<JSONObject>();

        for(int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = JSONUtil.getJSONObject(array, i);
            originList.add(json);
        }

        Collections.sort(originList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                // Comparing rhs to lhs reverses the natural string order, so later created_at
                // strings come first. This is plain string comparison, and a post without
                // created_at reads as "" and goes last.
                return JSONUtil.getString(rhs, "created_at", "").compareTo(JSONUtil.getString(lhs, "created_at", ""));
            }
        });

        mList.removeAll();
        mList.addItems(originList);

        // The empty state follows the list's total item count after the replacement.
        setNodata(mList.getCountAll() == 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes are handled alike: any child returning RESULT_OK reloads with the
        // current toggle, and a cancelled return changes nothing.
        if(resultCode == RESULT_OK) {
            callApi_getDocumentList(mBtnMyView.isSelected());
        }
    }
}
