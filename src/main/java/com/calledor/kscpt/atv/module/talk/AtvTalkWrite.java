/*
 * Editor for one post with a text body and photo slots. A slot tap records in mSelectIvIdx which
 * slot to fill, then starts Crop's picker. The result comes back through onActivityResult, whose
 * callback stores the cached file's path as the slot's tag and shows a scaled copy. The tags are
 * the one record of the photos: the write button counts them, refreshImageView packs them, and
 * addPhotos sends them in slot order. A TextWatcher keeps the body within 2,000 UTF-8 bytes by
 * putting mTempStr back whenever an edit goes over.
 */
package com.calledor.kscpt.atv.module.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calledor.crop.Crop;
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
import com.calledor.kscpt.view.GImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * Writes a new post (POST /api/v1/document) on a board, a session thread or an exhibitor
 * thread (EXTRAS_MODULE_ID, EXTRAS_COMPONENT_ID, EXTRAS_COMPONENT_TYPE), with up to
 * EXTRAS_IMG_COUNT photos (5 by default), or edits the post given as EXTRAS_JSON_STRING
 * (PUT /api/v1/document/{id}). Answers RESULT_OK when saved. Each photo view's tag holds its
 * local path and marks the slot as filled.
 */
public class AtvTalkWrite extends AtvBase {

    private TextView mTxtTitleCounts                                        = null;
    private EditText mEdtContent                                            = null;
    private GImageView[] mImgPhoto                                          = null;
    private Button mBtnWrite                                                = null;

    private Crop mCrop                                                      = null;
    /** Slot a new picture replaces, or -1 for the first empty slot. */
    private int mSelectIvIdx                                                = -1;

    /**
     * Sent unchanged with a new post; getBundle turns an absent component type into the empty
     * string.
     */
    private String mComponentType                                           = "";
    private int mComponentId                                                = 0;

    private JSONObject mTalkInfo                                            = null;
    private int mModuleID                                                   = 0;
    private int mImgMaxCount                                                = 5;
    /** The last content that fit within 2,000 UTF-8 bytes. */
    private String mTempStr                                                 = "";

    @Override
    protected boolean getBundle() {
        mModuleID                       = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        mComponentId                    = getIntent().getIntExtra("EXTRAS_COMPONENT_ID", 0);
        mComponentType                  = getIntent().getStringExtra("EXTRAS_COMPONENT_TYPE");
        // Clamped to 1..5 to match the five layout slots: 0 or a negative value gives 1, 9 gives
        // 5, and an absent extra gives 5.
        mImgMaxCount                    = Math.max(1, Math.min(5, getIntent().getIntExtra("EXTRAS_IMG_COUNT", 5)));
        // A non-null mTalkInfo marks edit mode everywhere below: title, button text and PUT
        // instead of POST.
        mTalkInfo                       = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
        if (mComponentType == null) {
            mComponentType = "";
        }
        LogUtil.d("mModuleID : " + mModuleID);
        LogUtil.d("talk write mComponentId : " + mComponentId);
        LogUtil.d("talk write mComponentType : " + mComponentType);
        // Only the module id is required; component id 0 and an empty type are accepted.
        return mModuleID > 0;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_notice_write);
    }

    @Override
    protected void findView() {
        mTxtTitleCounts                 = (TextView)    findViewById(R.id.txtTitleCounts);
        mEdtContent                     = (EditText)    findViewById(R.id.edtContent);
        mBtnWrite                       = (Button)      findViewById(R.id.btnWrite);

        // A post has no title, summary or video.
        findViewById(R.id.txtTitle1).setVisibility(View.GONE);
        findViewById(R.id.edtContent1).setVisibility(View.GONE);
        findViewById(R.id.txtTitle2).setVisibility(View.GONE);
        findViewById(R.id.edtContent2).setVisibility(View.GONE);
        findViewById(R.id.baseVideo1).setVisibility(View.GONE);

        // Slots beyond mImgMaxCount are hidden with INVISIBLE, which keeps their space in the
        // layout, and get no array entry. The first slot is always used because the count is at
        // least 1, so the placeholder 0 in baseIds is never looked up.
        int[] photoIds = { R.id.imgPhoto1, R.id.imgPhoto2, R.id.imgPhoto3, R.id.imgPhoto4, R.id.imgPhoto5 };
        int[] baseIds = { 0, R.id.basePhoto2, R.id.basePhoto3, R.id.basePhoto4, R.id.basePhoto5 };
        mImgPhoto = new GImageView[mImgMaxCount];
        for (int i = 0; i < photoIds.length; i++) {
            if (i < mImgMaxCount) {
                mImgPhoto[i] = (GImageView) findViewById(photoIds[i]);
            } else {
                findViewById(baseIds[i]).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        if (mTalkInfo != null) {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_edit_document));
            mBtnWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.edit_ok));
        } else {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_write_document));
            mBtnWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.wrtie_finish));
        }
        mEdtContent.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_message));
        // In edit mode the post's contents pre-fill the field; mTempStr starts from them so the
        // byte limit has a valid text to fall back to.
        mEdtContent.setText(JSONUtil.getString(mTalkInfo, "contents", ""));
        mTempStr = mEdtContent.getText().toString();

        // Request code 100 puts this screen's camera results under 100 and its gallery results
        // under 101.
        mCrop = new Crop(this, 100);

        // The counter shows UTF-8 bytes, not characters: a Hangul syllable takes 3 and an ASCII
        // letter 1, so 2,000 bytes hold about 666 Hangul syllables.
        mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) + "(" + FormatUtil.getByteLength(mTempStr, "UTF-8") + "/2,000 bytes)");

        // Photos already on the post fill the first slots.
        for (int i = 1, j = 0; i <= 5 && j < mImgMaxCount; i++) {
            // i walks photo_1..photo_5 while j advances only on non-empty ones, closing gaps: with
            // photo_1 and photo_3 set, they land in slots 0 and 1, and photos beyond mImgMaxCount
            // are not shown.
            String photo = JSONUtil.getString(mTalkInfo, "photo_" + i, "");
            if (!FormatUtil.isNullorEmpty(photo)) {
                setImageViewServer(mImgPhoto[j++], photo);
            }
        }
    }

    @Override
    protected void configureListener() {
        // Back closes the screen without setting a result, so the caller receives RESULT_CANCELED.
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // image 크롭 이벤트
        for (int i = 0; i < mImgPhoto.length; i++) {
            final int idx = i;
            mImgPhoto[idx].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at the moment of the tap. A filled slot is replaced in place, while an
                    // empty one sends the picture to the first empty slot, which keeps filled
                    // slots packed at the front.
                    final boolean isFilled = !FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag());
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            // 1: camera, 2: gallery, 3: delete
                            switch (which) {
                                case 1:
                                    mSelectIvIdx = isFilled ? idx : -1;
                                    mCrop.takeCamera();
                                    break;

                                case 2:
                                    mSelectIvIdx = isFilled ? idx : -1;
                                    mCrop.takeGallery();
                                    break;

                                case 3:
                                    mSelectIvIdx = -1;
                                    setImageViewEmpty(mImgPhoto[idx]);
                                    // Moves the remaining photos forward, so empty slots stay at
                                    // the end.
                                    refreshImageView();
                                    break;
                            }
                        }
                    });
                    alert.showSeletPhoto(getContext(), isFilled);
                }
            });
        }

        mEdtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int bytes = FormatUtil.getByteLength(s.toString(), "UTF-8");
                // Over 2,000 bytes the last valid text comes back; setText re-enters here within the limit.
                if (bytes > 2000) {
                    mEdtContent.setText(mTempStr);
                    // Puts the caret at the end of the restored text, since setText moves it to
                    // the start.
                    mEdtContent.setSelection(mTempStr.length());
                } else {
                    mTempStr = s.toString();
                    mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) + "(" + bytes + "/2,000 bytes)");
                }
            }
        });

        mBtnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int img_size = 0;
                for (int i = 0; i < mImgPhoto.length; i++) {
                    if (!FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag())) {
                        img_size++;
                    }
                }
                // Counts the trimmed text, so whitespace-only content counts as empty.
                int content_size = mEdtContent.getText().toString().trim().length();

                // A one-photo board (the photo board) needs its photo; elsewhere a photo or some
                // text is needed, and "." stands in for the text of a photo-only post.
                if (mImgMaxCount == 1 && img_size < 1) {
                    new Alert().showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.select_photo));
                    return;
                } else if (img_size < 1 && content_size < 1) {
                    new Alert().showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.hint_message));
                    return;
                } else if (content_size < 1) {
                    // This setText runs the TextWatcher, which stores "." in mTempStr, before the
                    // request reads the field.
                    mEdtContent.setText(".");
                }

                // Edit mode is chosen by mTalkInfo alone, the same test init used for the title.
                if (mTalkInfo != null) callApi_updateDocument();
                else callApi_insertDocument();
            }
        });
    }

    /** Moves the filled slots to the front after one was cleared. */
    private void refreshImageView() {
        // Two passes: first collect the non-empty tags in order, then rewrite every slot, so tags
        // [a, empty, c] become [a, c, empty]. Photos are redrawn from their local paths.
        ArrayList<String> tagList = new ArrayList<String>();
        for (int i = 0; i < mImgPhoto.length; i++) {
            if (!FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag())) {
                tagList.add((String) mImgPhoto[i].getTag());
            }
        }
        for (int i = 0; i < mImgPhoto.length; i++) {
            if (i < tagList.size()) {
                setImageViewLocal(mImgPhoto[i], tagList.get(i));
            } else {
                setImageViewEmpty(mImgPhoto[i]);
            }
        }
    }

    /** Downloads a photo of the post into the cache; the tag becomes that file, so an edit re-sends it. */
    private void setImageViewServer(final GImageView v, final String url) {
        final String fileName = FileUtil.getFileName(url);

        v.setCallback(new GImageView.Callback() {
            @Override
            public void callback(int flag, Object tag, Bitmap bmp) {
                // The tag is set only when a bitmap arrives, so a slot whose download failed
                // counts as empty and is skipped by the write check, refreshImageView and
                // addPhotos.
                if (bmp != null) {
                    v.setImageBitmap(bmp);
                    v.setTag(getContext().getCacheDir().getAbsolutePath() + "/" + fileName);
                }
            }
        });
        v.setImageURLCache("http://203.0.113.10" + url, fileName);
    }

    private void setImageViewLocal(final GImageView v, final String path) {
        // The tag keeps the plain file path; it is parsed as a Uri only for display.
        v.setImageURI(Uri.parse(path));
        v.setTag(path);
    }

    private void setImageViewEmpty(GImageView v) {
        // A null tag is what every check treats as an empty slot.
        v.setTag(null);
        v.setImageResource(R.drawable.img_write_addimg);
    }

    /** Adds the filled slots as photo_1..photo_N. */
    private void addPhotos(GPClient client) {
        // count rises only for filled slots, so filled slots 0 and 2 become photo_1 and photo_2.
        int count = 1;
        for (int i = 0; i < mImgPhoto.length; i++) {
            String imagePath = (String) mImgPhoto[i].getTag();
            if (!FormatUtil.isNullorEmpty(imagePath)) {
                client.addParameter("photo_" + count, ImageUtil.toFile(imagePath));
                count++;
            }
        }
    }

    /**
     * Shared by insert and update: 401 and any status other than 400 get a long toast, while 400
     * is only logged.
     */
    private GFailedHandler failedHandler() {
        return new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        };
    }

    /**
     * A new post sends module, component and type with the text; an edit sends only contents and
     * photos, with the id in the path.
     */
    private void callApi_insertDocument() {
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/document");
        client.addProgress();
        client.addParameter("_method",          "POST");
        client.addParameter("module_id",        mModuleID);
        client.addParameter("component_id",     mComponentId);
        client.addParameter("component_type",   mComponentType);
        client.addParameter("contents",         mEdtContent.getText().toString());
        addPhotos(client);

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(failedHandler());
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.regist_ok));
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    private void callApi_updateDocument() {
        GPClient client = new GPClient(this);
        // Uses id 0 when mTalkInfo has no id field.
        client.setUri("http://203.0.113.10/api/v1/document/" + JSONUtil.getInteger(mTalkInfo, "id", 0));
        client.addProgress();
        client.addParameter("_method",          "PUT");
        client.addParameter("contents",         mEdtContent.getText().toString());
        addPhotos(client);

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(failedHandler());
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop drops other request codes and cancelled results, so this callback runs only for a
        // saved picture.
        mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
            @Override
            public void onResult(String imagePath, int width, int height, int degree) {
                // A negative mSelectIvIdx means the first empty slot; the loop stops at the first
                // match because its condition tests idx < 0.
                int idx = mSelectIvIdx;
                for (int i = 0; idx < 0 && i < mImgPhoto.length; i++) {
                    if (FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag())) {
                        idx = i;
                    }
                }
                // Every slot full: the picture is dropped.
                if (idx >= 0) {
                    // The tag gets the cached file path, the same path addPhotos later sends,
                    // while the view shows a copy subsampled to at most 1024 px and rotated by the
                    // EXIF angle.
                    mImgPhoto[idx].setTag(imagePath);
                    mImgPhoto[idx].setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
                }
            }
        });
    }
}
