/*
 * Shows one talk document with its comments and handles replies, deletes and edits. The document
 * id comes either from a notification action or from JSON passed by the caller. That JSON fills
 * the header while a fetch runs. callApi_getDocument loads the document and flattens its comments
 * and nested replies into one list. Every change (a new reply, a delete, or a return from the edit
 * screen) runs that fetch again with the list cleared. mReplayId holds the shared reply target:
 * empty means the reply goes to the document, otherwise it is a comment id.
 */
package com.calledor.kscpt.atv.module.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvShowPhotoLike;
import com.calledor.kscpt.atv.user.AtvUserProfile;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * The list's adapter calls back into makeView, because setViewMaker registers this activity as the
 * view maker for each reply row.
 */
public class AtvTalkDetail extends AtvBase implements GListView.IMakeView {

    /**
     * mHeader is a plain LinearLayout added as the list header, and the inflated header_talk
     * layout (mHeaderBase) sits inside it.
     */
    private GListView mList = null;
    private LinearLayout mHeader = null;
    private LinearLayout mHeaderBase = null;
    private View mBaseHeaderContent = null;

    private TextView mTxtReplyNickName = null;
    private EditText mEdtInput = null;
    private Button mBtnSend = null;

    /**
     * Stays 0 until a fetch succeeds and reads module_id. Until then, the getBundle log, an edit
     * request or a reply request carries 0.
     */
    private int mModuleID = 0;
    private String mDocumentID = "";
    /**
     * Filled from the stored user info with a default of -100. Author ids elsewhere default to -1,
     * so a missing own id never matches a missing author id.
     */
    private int mMyUserId = -1;

    /**
     * Null on the notification path until the first fetch. After a successful fetch it holds the
     * server's entity, not the caller's JSON.
     */
    private JSONObject mTalkInfo = null;
    private int mType = 0;
    /**
     * Empty means a new reply targets the document. Otherwise it holds the id of the comment
     * chosen with a row's reply button, and the nickname label shows which one.
     */
    private String mReplayId = "";

    /**
     * Returns true only when a non-empty document id was found, so an intent without one is
     * reported as unusable.
     */
    @Override
    protected boolean getBundle() {
        boolean result = false;
        LogUtil.intent(getIntent());

        JSONObject userInfo = SPUtil.getInstance().getUserInfo(this);
        mMyUserId = JSONUtil.getInteger(userInfo, "id", -100);

        // A notification intent carries only document_id, so mType stays 0 and mTalkInfo stays
        // null until the fetch fills it.
        if("ACTION_NOTIFY".equals(getIntent().getAction())) {
            mDocumentID = getIntent().getStringExtra("document_id");
        }else {
            mType = getIntent().getIntExtra("EXTRAS_TYPE", 0);
            mTalkInfo = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
            mDocumentID = JSONUtil.getString(mTalkInfo, "id", "");
        }

        LogUtil.d("mModuleID : " + mModuleID);
        LogUtil.d("mDocumentID : " + mDocumentID);

        // An empty string and a null extra both count as missing here.
        result = !FormatUtil.isNullorEmpty(mDocumentID);
        return result;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_talk_detail);
    }

    @Override
    protected void findView() {
        mList = (GListView) findViewById(R.id.list);
        // The header is added to the list before the header layout is inflated into it, and later
        // code looks up its child views through mHeaderBase.
        mHeader = new LinearLayout(this);
        mList.addHeaderView(mHeader);
        mHeaderBase = (LinearLayout) InflateUtil.inflate(this, R.layout.header_talk, null);
        mHeader.addView(mHeaderBase, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mBaseHeaderContent = mHeaderBase.findViewById(R.id.baseContent);

        mTxtReplyNickName = (TextView) findViewById(R.id.txtReplyNickName);
        mEdtInput = (EditText) findViewById(R.id.edtInput);
        mBtnSend = (Button) findViewById(R.id.btnSend);
    }

    /**
     * Uses the views found in findView. It binds the header from the caller's JSON when present,
     * then always starts a fresh fetch with the list cleared and no scroll to the end.
     */
    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        int back_button_bg_yn = 1;
        if(back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));
        mEdtInput.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_reply));
        mBtnSend.setText(LangUtil.getStringFromRes(getContext(), R.string.finish));

        // Each reply row is inflated from row_talk_reply and then filled by makeView.
        mList.setViewMaker(R.layout.row_talk_reply, this);

        if(mType == 1) {
            mBaseHeaderContent.setVisibility(View.VISIBLE);
        }else {
            mBaseHeaderContent.setVisibility(View.VISIBLE);
        }

        // On the notification path there is no JSON to show yet, so the list stays hidden until
        // the fetch's success handler makes it visible.
        if("ACTION_NOTIFY".equals(getIntent().getAction())) {
            mList.setVisibility(View.GONE);
        }else {
            setDataHeader(mTalkInfo);
        }

        callApi_getDocument(true, false);
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sends mEdtInput's text as a reply to the current target. An empty or null string shows
        // an alert and sends nothing.
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FormatUtil.isNullorEmpty(mEdtInput.getText().toString())) {
                    (new Alert()).showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_reply_empty));
                }else {
                    callApi_insertReply(mReplayId, mEdtInput.getText().toString());
                }
            }
        });

        // Tapping the reply nickname cancels a comment target. The next reply then goes to the
        // document itself.
        mTxtReplyNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTxtReplyNickName.setText("");
                mReplayId = "";
                mTxtReplyNickName.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds the post header from a document JSON, and is called both with the caller's JSON and
     * with each fetched entity. Setting RESULT_OK here marks the caller's result as changed once a
     * header has been shown. The content image height is the first display dimension times 0.5625;
     * for example, 1080 gives 607.5, cast down to 607.
     */
    private void setDataHeader(final JSONObject json) {
        setResult(RESULT_OK);

        JSONObject userInfo = JSONUtil.getJSONObject(json, "user");
        JSONArray commentArray = JSONUtil.getJSONArray(json, "comments");

        GImageView imgProfile = (GImageView) mHeaderBase.findViewById(R.id.imgProfile);
        TextView txtName = (TextView) mHeaderBase.findViewById(R.id.txtName);
        final ImageButton btnEdit = (ImageButton) mHeaderBase.findViewById(R.id.btnEdit);
        final ImageButton btnDelete = (ImageButton) mHeaderBase.findViewById(R.id.btnDelete);
        TextView txtContent = (TextView) mHeaderBase.findViewById(R.id.txtContent);
        TextView txtContent2 = (TextView) mHeaderBase.findViewById(R.id.txtContent2);
        View baseImgContet = mHeaderBase.findViewById(R.id.baseImgContent);
        GImageView imgContent = (GImageView) mHeaderBase.findViewById(R.id.imgContent);
        TextView txtImgCount = (TextView) mHeaderBase.findViewById(R.id.txtImgCount);
        TextView txtReplyCount = (TextView) mHeaderBase.findViewById(R.id.txtReplyCount);
        TextView txtViewCount = (TextView) mHeaderBase.findViewById(R.id.txtViewCount);
        TextView txtDate = (TextView) mHeaderBase.findViewById(R.id.txtDate);
        final ImageButton btnDelete2 = (ImageButton) mHeaderBase.findViewById(R.id.btnDelete2);

        // 16:9 비율
        imgContent.getLayoutParams().height = (int) (ImageUtil.getDisplaySize(this)[0]*0.5625);

        int id = JSONUtil.getInteger(userInfo, "id", -1);
        String contents = JSONUtil.getString(json, "contents", "");
        contents = contents.replaceAll("album", "");

        if(mType == 1) {
            txtContent2.setVisibility(View.GONE);
        }else {
            txtContent2.setVisibility(View.GONE);
        }

        // Edit and delete controls appear only when the author id equals the logged-in id. init
        // always sets mBaseHeaderContent visible, so this takes the edit and delete branch unless
        // that view is hidden elsewhere.
        if(mMyUserId == id) {
            if (mBaseHeaderContent.getVisibility() == View.VISIBLE) {
                btnEdit.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete2.setVisibility(View.GONE);
            }else {
                btnEdit.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
                btnDelete2.setVisibility(View.VISIBLE);
            }

            // Opens the write screen with the current module id and mTalkInfo. Request code 1004
            // comes back through onActivityResult, which refreshes the document when the result is
            // RESULT_OK.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), AtvTalkWrite.class);
                    i.putExtra("EXTRAS_MODULE_ID", mModuleID);
                    i.putExtra("EXTRAS_JSON_STRING", mTalkInfo.toString());
                    startActivityForResult(i, 1004);
                }
            });
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            // Only a close reported with which equal to 1 sends the delete
                            // request; any other value just closes the dialog.
                            if (1 == which) {
                                callApi_deleteDocumentList(JSONUtil.getString(json, "id", "", false));
                            }
                        }
                    });
                    alert.showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.write_delete), true, new String[]{LangUtil.getStringFromRes(getContext(), R.string.delete), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
                }
            });
            btnDelete2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            if (1 == which) {
                                callApi_deleteDocumentList(JSONUtil.getString(json, "id", "", false));
                            }
                        }
                    });
                    alert.showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.write_delete), true, new String[]{LangUtil.getStringFromRes(getContext(), R.string.delete), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
                }
            });
        }else {
            btnEdit.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            btnDelete2.setVisibility(View.GONE);
        }

        txtName.setText(JSONUtil.getString(userInfo, "name", ""));
        txtContent.setText(JSONUtil.getString(json, "contents", ""));
        txtContent2.setText(JSONUtil.getString(json, "contents", ""));
        // The count is the length of the top-level comments array only. For comments [A with
        // replies a1 and a2, B], the header reads 2 even though the list shows four rows.
        txtReplyCount.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.reply_count), FormatUtil.toPriceFormat(commentArray.length())));
        txtViewCount.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.view_count), FormatUtil.toPriceFormat(JSONUtil.getInteger(json, "view", 0))));
        txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at", "", false)));

        String user_photo_1 = JSONUtil.getString(userInfo, "photo_1", "", false);

        // With no profile photo path, any pending image callback is detached and the launcher icon
        // is shown instead.
        if(!FormatUtil.isNullorEmpty(user_photo_1)) {
            setImageView(imgProfile, user_photo_1);
        }else {
            imgProfile.setCallback(null);
            imgProfile.setImageResource(R.drawable.ic_launcher);
        }

        final String photo_1 = JSONUtil.getString(json, "photo_1", "", false);
        final int finalID = id;
        LogUtil.d("id : " + id);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), AtvUserProfile.class);
                i.putExtra("EXTRAS_ID", finalID);
                startActivity(i);
            }
        });
        // The main image is shown only when photo_1 is non-empty. Otherwise its callback and tag
        // are cleared so a later bind starts fresh.
        if(!FormatUtil.isNullorEmpty(photo_1)) {
            baseImgContet.setVisibility(View.VISIBLE);
            setImageView(imgContent, photo_1);

            // Starting at -1 makes count the number of photos beyond the first. With photo_1 to
            // photo_3 set and photo_4 and photo_5 empty, count ends at 2 and the badge reads +2.
            int count = -1;
            for(int i=1; i<=5; i++) {
                String url = JSONUtil.getString(json, "photo_" + i, "", false);
                if(!FormatUtil.isNullorEmpty(url)) {
                    count++;
                }
            }

            // With only one photo, count is 0 and the badge is hidden.
            if(count > 0) {
                txtImgCount.setVisibility(View.VISIBLE);
                txtImgCount.setText("+" + count);
            }else {
                txtImgCount.setVisibility(View.GONE);
            }
        }else {
            imgContent.setCallback(null);
            imgContent.setTag(null);
            baseImgContet.setVisibility(View.GONE);
        }

        // Collects the non-empty photo_1 to photo_5 in order and opens a viewer with that list and
        // the whole document JSON. Nothing opens when all five are empty.
        imgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> urlList = new ArrayList<String>();
                for(int i=1; i<=5; i++) {
                    String url = JSONUtil.getString(json, "photo_" + i, "");
                    if (FormatUtil.isNullorEmpty(url)) {
                        url = JSONUtil.getString(json, "photo_" + i, "");
                    }
                    if (!FormatUtil.isNullorEmpty(url)) {
                        urlList.add(url);
                    }
                }

                // The choice of viewer depends only on mType: 1 opens the like variant, and any
                // other value opens the plain viewer.
                if(urlList.size() > 0) {
                    // A photo board's photo opens with its like button (likes are comments on the post).
                    Intent i = new Intent(v.getContext(), mType == 1 ? AtvShowPhotoLike.class : AtvShowPhoto.class);
                    i.putExtra("EXTRAS_DATA", urlList);
                    i.putExtra("EXTRAS_JSON_STRING", json.toString());
                    startActivity(i);
                }
            }
        });
        // The list may still be empty at this point after a clearing fetch. callApi_getDocument
        // calls setNodata again once its rows are added.
        setNodata(mList.getCountAll() > 0);
    }

    /**
     * Loads an image path into a GImageView, using the view's tag to hold the file name of the
     * bitmap already shown. When the tag already matches, nothing is reloaded, so recycled rows
     * that show the same image do not flash the placeholder.
     */
    private void setImageView(final GImageView v, String url) {
        // Detaches any callback left from an earlier request on this view before a new one may be
        // set.
        v.setCallback(null);
        final String fileName = FileUtil.getFileName(url);

        if(FormatUtil.isNullorEmpty(url)) {
            v.setTag(null);
            v.setImageResource(R.drawable.ic_launcher);

        }else if(!fileName.equals((String) v.getTag())) {
            // The tag is cleared while the new load is pending, so a second bind during the load
            // does not treat it as already shown.
            v.setTag(null);
            v.setImageResource(R.drawable.ic_launcher);

            v.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int flag, Object tag, Bitmap bmp) {
                    v.setCallback(null); // 이미지 세팅 후 리스너 해제
                    if (bmp != null) {
                        v.setImageBitmap(bmp);
                        // The tag is set only when a bitmap arrives. After a failed load the
                        // placeholder stays and the next bind tries again.
                        v.setTag((String) tag);
                    }
                }
            });
            v.setImageURLCache("http://203.0.113.10" + url, fileName);
        }
    }

    /**
     * Chooses the header's reply-area background and bottom shadow by whether the list has rows.
     * true gives the center background with the shadow; false gives the foot background without
     * it.
     */
    private void setNodata(boolean visible) {
        View baseReply = (View) mHeaderBase.findViewById(R.id.baseReply);
        View shadowReBot = (View) mHeaderBase.findViewById(R.id.shadowReBot);

        if(visible) {
            shadowReBot.setVisibility(View.VISIBLE);
            baseReply.setBackgroundResource(R.drawable.bg_re_center_gray);
        }else {
            shadowReBot.setVisibility(View.GONE);
            baseReply.setBackgroundResource(R.drawable.bg_re_foot_gray);
        }
    }



    /**
     * Fills one reply row from the flattened list. base_type decides the row style: 1 is a
     * top-level comment with a profile image and a reply button, and 2 is a nested reply with an
     * indent marker. The last row gets the foot background and bottom spacer.
     */
    @Override
    public View makeView(final GListView.GListAdapter adapter, final int position, View convertView, final ViewGroup parent) {
        final JSONObject json = adapter.getItem(position);
        final JSONObject userInfo = JSONUtil.getJSONObject(json, "user");

        final LinearLayout baseRow = (LinearLayout) convertView.findViewById(R.id.baseRow);
        final GImageView imgProfile = (GImageView) convertView.findViewById(R.id.imgProfile);
        final View imgStroke = (View) convertView.findViewById(R.id.imgStroke);
        final View imgReply = (View) convertView.findViewById(R.id.imgReply);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
        TextView txtContent = (TextView) convertView.findViewById(R.id.txtContent);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
        Button btnReply = (Button) convertView.findViewById(R.id.btnReply);
        View emptyBot = convertView.findViewById(R.id.emptyBot);
        View line = convertView.findViewById(R.id.line);

        final int id = JSONUtil.getInteger(userInfo, "id");

        // Compares against the total item count, so only the final flattened row, top-level or
        // nested, gets the closing style.
        if(position == mList.getCountAll()-1) {
            baseRow.setBackgroundResource(R.drawable.bg_re_foot);
            emptyBot.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
        }else {
            baseRow.setBackgroundResource(R.drawable.bg_re_center);
            emptyBot.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
        }

        txtName.setText(JSONUtil.getString(userInfo, "name", ""));
        txtContent.setText(JSONUtil.getString(json, "contents", ""));
        txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at", "")));

        String user_photo_1 = JSONUtil.getString(userInfo, "photo_1", "", false);
        if(!FormatUtil.isNullorEmpty(user_photo_1)) {
            setImageView(imgProfile, user_photo_1);
        }else {
            imgProfile.setCallback(null);
            imgProfile.setImageResource(R.drawable.ic_launcher);
        }
        
        
        // Rows without base_type default to 1. The reply button also stays hidden when mType is 1,
        // so in that mode comments cannot be replied to.
        if(JSONUtil.getInteger(json, "base_type", 1) == 1) {
            imgProfile.setVisibility(View.VISIBLE);
            imgStroke.setVisibility(View.VISIBLE);
            imgReply.setVisibility(View.GONE);

            if(mType == 1) {
                btnReply.setVisibility(View.GONE);
            }else {
                btnReply.setVisibility(View.VISIBLE);
            }

        }else {
            imgProfile.setVisibility(View.GONE);
            imgStroke.setVisibility(View.GONE);
            imgReply.setVisibility(View.VISIBLE);

            btnReply.setVisibility(View.GONE);
        }

        // Uses -1 as the missing-author default, which can never equal the -100 fallback for the
        // logged-in id.
        if(mMyUserId == JSONUtil.getInteger(userInfo, "id", -1)) {
            btnDelete.setVisibility(View.VISIBLE);
        }else {
            btnDelete.setVisibility(View.GONE);
        }

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), AtvUserProfile.class);
                i.putExtra("EXTRAS_ID", id);
                startActivity(i);
            }
        });

        // Picks this comment as the reply target. It shows its author as "@name" and scrolls the
        // list to this row after 300 ms, giving the keypad change time to resize the layout first.
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int id = JSONUtil.getInteger(json, "id", -1);
                // A missing or non-positive comment id leaves the current target unchanged.
                if(id > 0) {
                    mReplayId = String.valueOf(id);
                    mTxtReplyNickName.setText("@" + JSONUtil.getString(JSONUtil.getJSONObject(json, "user"), "name", ""));
                    mTxtReplyNickName.setVisibility(View.VISIBLE);

                    CommonUtil.hideKeyPad(mEdtInput, false);

                    // The delayed selection uses position as captured when this row was bound.
                    v.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mList.setSelection(position);
                        }
                    }, 300);
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        // As with the header deletes, only which equal to 1 sends the request.
                        if(1 == which) {
                            callApi_deleteReply(JSONUtil.getString(json, "id", "", false));
                        }
                    }
                });
                alert.showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_reply_delete), true, new String[] {LangUtil.getStringFromRes(getContext(), R.string.delete), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
            }
        });

        return convertView;
    }

    /**
     * Fetches the document and rebuilds the header and the list. isClear empties the list first,
     * so rows are never duplicated on a refresh. isLastSelection scrolls to the last row after 400
     * ms once the rows are in place.
     */
    private void callApi_getDocument(boolean isClear, final boolean isLastSelection) {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/document/" + mDocumentID);
        client.addParameter("_method", "GET");
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        // Every failure status ends the screen with finish(). Only 401 and statuses other than 400
        // and 500 show a toast first.
        client.addHandler(new GFailedHandler(){
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if(bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                }else if(bean.getHttpStatus() == 400){
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }else if(bean.getHttpStatus() == 500){
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }

                finish();
            }
        });
        client.addHandler(new IHttpHandler(){
            @Override
            public GBean handle(GBean bean) {
                if(isClear) {
                    mList.removeAll();
                }

                // Replaces mTalkInfo and mModuleID with server data, so later edits and replies
                // use the fetched values.
                mTalkInfo = (JSONObject) bean.get("entity");
                mModuleID = JSONUtil.getInteger(mTalkInfo, "module_id", 0);

                mList.setVisibility(View.VISIBLE);
                setDataHeader(mTalkInfo);

                // Flattens two levels: each top-level comment (base_type 1) is followed directly
                // by its own nested comments (base_type 2). For [A with replies a1 and a2, B], the
                // rows are A, a1, a2, B.
                JSONArray commentArray = JSONUtil.getJSONArray(mTalkInfo, "comments");
                for(int i1=0; i1<commentArray.length(); i1++) {
                    JSONObject json = JSONUtil.getJSONObject(commentArray, i1);
                    JSONUtil.put(json, "base_type", 1);
                    mList.addItem(json);

                    JSONArray comments = JSONUtil.getJSONArray(json, "comments");
                    for(int j=0; j<comments.length(); j++) {
                        JSONObject rejson = JSONUtil.getJSONObject(comments, j);
                        JSONUtil.put(rejson, "base_type", 2);
                        mList.addItem(rejson);
                    }
                }
                setNodata(mList.getCountAll() > 0);

                // The Handler is created inside the success callback. The delay lets the list lay
                // out the new rows before the selection jumps to the end.
                new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        if(isLastSelection && mList.getCountAll() > 0) {
                            mList.setSelection(mList.getCountAll() - 1);
                        }
                    }
                }.sendEmptyMessageDelayed(0, 400);

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Posts a reply with the current module id. An empty commentId attaches it to the document
     * using mTalkInfo's id (default 0); otherwise it attaches to that comment.
     */
    private void callApi_insertReply(String commentId, String contents) {
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/comment");
        client.addParameter("_method", "POST");
        client.addParameter("module_id", mModuleID);
        client.addParameter("contents", contents);

        // Only replies to the document ask the refresh to scroll to the last row; replies to a
        // comment keep the list position.
        final boolean isDocument = FormatUtil.isNullorEmpty(commentId);
        if(FormatUtil.isNullorEmpty(commentId)) {
            client.addParameter("component_type", "document");
            client.addParameter("component_id", JSONUtil.getInteger(mTalkInfo, "id", 0));
        }else {
            client.addParameter("component_type", "comment");
            client.addParameter("component_id", commentId);
        }

        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        // Every failure shows the system toast. The 400 and 500 branches only add a log line, and
        // the input is left unchanged so the text can be sent again.
        client.addHandler(new GFailedHandler(){
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if(bean.getHttpStatus() != 401) {
                    if(bean.getHttpStatus() == 400){
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    }else if(bean.getHttpStatus() == 500){
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    }
                }
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
            }
        });
        client.addHandler(new IHttpHandler(){
            @Override
            public GBean handle(GBean bean) {
                resetCommentInputAndRefresh(isDocument);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Clears the input and the reply target before refetching, so the next send goes to the
     * document unless a new comment is chosen.
     */
    private void resetCommentInputAndRefresh(boolean isDocument) {
        mEdtInput.setText("");
        mReplayId = "";
        mTxtReplyNickName.setText("");
        mTxtReplyNickName.setVisibility(View.GONE);

        callApi_getDocument(true, isDocument);
        (new Alert()).showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_reply_ok));
    }

    /**
     * Deletes one comment by id. Both success and failure set RESULT_OK and refetch, so the list
     * always reflects the server state afterwards.
     */
    private void callApi_deleteReply(String commentId) {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/comment/" + commentId);
        client.addParameter("_method", "DELETE");
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler(){
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if(bean.getHttpStatus() != 401) {
                    if(bean.getHttpStatus() == 400){
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    }else if(bean.getHttpStatus() == 500){
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    }
                }
                // The refetch on failure lets a comment that is already gone disappear from the
                // list.
                setResult(RESULT_OK);
                callApi_getDocument(true, false);
            }
        });
        client.addHandler(new IHttpHandler(){
            @Override
            public GBean handle(GBean bean) {
                setResult(RESULT_OK);
                callApi_getDocument(true, false);
                (new Alert()).showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_reply_delete_ok));

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }


    /**
     * Deletes the whole document. Success closes the screen with RESULT_OK, so the caller can
     * refresh.
     */
    private void callApi_deleteDocumentList(String id) {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/document/" + id);
        client.addParameter("_method", "DELETE");
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // A 401 refetches the document and leaves the screen open. 400 and 500 are only
                // logged, and other statuses show the system toast.
                if (bean.getHttpStatus() == 401) {
                    callApi_getDocument(true, false);
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Any returning screen with RESULT_OK, including the edit screen started with 1004, marks this
     * result as changed and refetches with a scroll to the last row. The request code is not
     * checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            callApi_getDocument(true, true);
        }
    }

}
