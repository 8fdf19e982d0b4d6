/*
 * Android screen for writing a new notice or editing an existing one. It reads a module id and an
 * optional JSON of an existing post from the intent, then fills three text fields, the photo slots
 * and one video slot from it. Each photo view and the video container keeps its current file path
 * or URL in its view tag. The click handlers, the crop and video results, refreshImageView and
 * both API calls all read and write those tags. findView must run before init and
 * configureListener, because both dereference the views it looks up.
 */
package com.calledor.kscpt.atv.module.notice;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * Built on the AtvBase hooks getBundle, setView, findView, init and configureListener, which this
 * class overrides. The choice between insert and update rests only on whether mTalkInfo is null.
 */
public class AtvNoticeWrite extends AtvBase {

    /**
     * Request code for the video picker. onActivityResult sends every other request code to the
     * Crop helper, so it must not clash with the codes Crop uses.
     */
    static int SELECT_VIDEO = 1;
    private TextView mTxtTitleCounts                                        = null;
    private EditText mEdtContent                                            = null;
    private TextView mTxtTitle1                                             = null;
    private EditText mEdtContent1                                           = null;
    private TextView mTxtTitle2                                             = null;
    private EditText mEdtContent2                                           = null;
    /**
     * Photo slots in display order. The tag of each slot is a path or URL string, and a null or
     * empty tag marks the slot as free. When mImgMaxCount is 1, findView shrinks this array to a
     * single element.
     */
    private GImageView[] mImgPhoto                                          = null;
    private Button mBtnWrite                                                = null;
    private LinearLayout baseVideo1                                         = null;
    private TextView tvVideo1                                               = null;
    private ImageView imgVideo1                                             = null;
    /**
     * Set to 1 when the chosen video replaces one already tagged, and to -1 otherwise.
     */
    private int mSelectViedoIdx                                             = -1;

    private Crop mCrop                                                      = null;
    /**
     * Index of the slot that the next crop result overwrites. A value of -1 makes onActivityResult
     * put the result into the first free slot instead.
     */
    private int mSelectIvIdx                                                = -1;

    private String mComponentType                                           = "";
    private int mComponentId                                                = 0;


    /**
     * A null value means insert mode. Otherwise it holds the post being edited, read through the
     * keys contents, title, summary, photo_1 to photo_5, video_1 and id.
     */
    private JSONObject mTalkInfo                                            = null;
    private int mModuleID                                                   = 0;
    /**
     * Fixed at 1 here. setImageView reads only photo_1..photo_mImgMaxCount, and findView hides the
     * extra slots when it is 1.
     */
    private int mImgMaxCount                                                = 1;
    /**
     * Last content text accepted under the 2000-byte limit. The text watcher restores it when an
     * edit goes over the limit.
     */
    private String mTempStr                                                 = "";


    /**
     * Reads the intent extras. It returns false when the module id is missing, because the default
     * of 0 fails the check mModuleID > 0.
     */
    @Override
    protected boolean getBundle() {
        mModuleID                       = getIntent().getIntExtra("EXTRAS_MODULE_ID",0);
        // When the result is non-null, init and the write button switch to edit mode.
        mTalkInfo                       = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
        LogUtil.d("mModuleID : "+mModuleID);
        LogUtil.d("talk write mComponentId : "+mComponentId);
        LogUtil.d("talk wriet mComponentType : "+mComponentType);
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
        mTxtTitle1                      = (TextView)    findViewById(R.id.txtTitle1);
        mEdtContent1                     = (EditText)    findViewById(R.id.edtContent1);
        mTxtTitle2                      = (TextView)    findViewById(R.id.txtTitle2);
        mEdtContent2                     = (EditText)    findViewById(R.id.edtContent2);

        baseVideo1                      = (LinearLayout) findViewById(R.id.baseVideo1);
        tvVideo1                        = (TextView) findViewById(R.id.tvVideo1);
        imgVideo1                        = (ImageView) findViewById(R.id.imgVideo1);

        // All five slots are looked up first so that the full array exists when mImgMaxCount is
        // larger than 1.
        mImgPhoto                       = new GImageView[] {
                (GImageView)    findViewById(R.id.imgPhoto1)
                ,   (GImageView)    findViewById(R.id.imgPhoto2)
                ,   (GImageView)    findViewById(R.id.imgPhoto3)
                ,   (GImageView)    findViewById(R.id.imgPhoto4)
                ,   (GImageView)    findViewById(R.id.imgPhoto5)
        };



        // In single-photo mode only imgPhoto1 stays in the array. The other containers use
        // INVISIBLE, so they still take their layout space.
        if(mImgMaxCount == 1) {
            mImgPhoto   = new GImageView [] {
                    (GImageView)    findViewById(R.id.imgPhoto1)
            };
            ((RelativeLayout) findViewById(R.id.basePhoto2)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.basePhoto3)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.basePhoto4)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.basePhoto5)).setVisibility(View.INVISIBLE);
        }

        mBtnWrite                       = (Button)      findViewById(R.id.btnWrite);

        // The video container starts out as GONE. setVideoView can still tag it from server data.
        baseVideo1.setVisibility(View.GONE);
        tvVideo1.setText(LangUtil.getStringFromRes(getContext(), R.string.video_upload));
    }

    /**
     * Sets the titles, button text and field contents for edit or new mode, then loads any
     * existing photos and video into their slots.
     */
    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);

        mBtnTopLeftImg.setVisibility(View.VISIBLE);

        if(mTalkInfo != null) {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_edit_document));
            mBtnWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.edit_ok));
            mEdtContent.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_message));
            mEdtContent.setText(JSONUtil.getString(mTalkInfo, "contents", ""));
            mEdtContent1.setText(JSONUtil.getString(mTalkInfo, "title", ""));
            mEdtContent2.setText(JSONUtil.getString(mTalkInfo, "summary", ""));

        } else {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_write_document));
            mBtnWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.wrtie_finish));
            mEdtContent.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_message));
            mEdtContent.setText(JSONUtil.getString(mTalkInfo, "contents", ""));
            mEdtContent1.setText(JSONUtil.getString(mTalkInfo, "title", ""));
            mEdtContent2.setText(JSONUtil.getString(mTalkInfo, "summary", ""));

        }

        // The Crop helper launches camera and gallery picks. Their results come back through
        // onActivityResult, where mSelectIvIdx decides the slot.
        mCrop           = new Crop(this, 100);

        // This starting counter uses getText().length(), a character count, while the watcher
        // later shows FormatUtil.getByteLength, so for non-ASCII text the two numbers may differ.
        mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) + "("+mEdtContent.getText().length()+"/2,000 bytes)");

        setImageView();

        setVideoView();

        mBtnWrite.setEnabled(false);
        if(mImgMaxCount == 1) {
        	mBtnWrite.setEnabled(true);
        } else {
        	mBtnWrite.setEnabled(true);
        }

    }

    /**
     * Only i steps through photo_1..photo_N, and j advances only when a photo is placed, so gaps
     * are closed up. With N = 2, an empty photo_1 and a set photo_2, photo_2 goes into slot 0.
     */
    private void setImageView() {
        for (int i = 1, j = 0; i <= mImgMaxCount; i++) {
            String photo = JSONUtil.getString(mTalkInfo, "photo_" + i, "");
            if (!FormatUtil.isNullorEmpty(photo)) {
                setImageViewServer(mImgPhoto[j++], photo);
            }
        }
    }
    /**
     * The server's video_1 value becomes the container's tag, so an unchanged edit sends that
     * value again in callApi_updateDocument.
     */
    private void setVideoView() {
        String video1 = JSONUtil.getString(mTalkInfo, "video_1", "");
        if(!FormatUtil.isNullorEmpty(video1)){
            setVideoViewServer(baseVideo1, video1);
        }
    }

    /**
     * Wires up the back button, the per-slot photo dialogs, the byte limit on the content, the
     * write button and the video dialog.
     */
    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // image 크롭 이벤트
        for (int i = 0; i < mImgPhoto.length; i++) {
            // A final copy of the loop index lets each anonymous listener capture its own slot.
            final int idx = i;
            mImgPhoto[idx].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            // 1: camera, 2: gallery, 3: delete
                            switch(which) {
                                case 1:
                                    // When the tapped slot already has an image, the crop result
                                    // overwrites that slot. When the slot is empty, -1 sends the
                                    // result to the first free slot, which keeps the images packed
                                    // toward the front.
                                    if(!FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag())) {
                                        mSelectIvIdx            = idx;
                                    } else {
                                        mSelectIvIdx            = -1;
                                    }
                                    mCrop.takeCamera();
                                    break;

                                case 2:
                                    if(!FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag())) {
                                        mSelectIvIdx            = idx;
                                    } else {
                                        mSelectIvIdx            = -1;
                                    }
                                    mCrop.takeGallery();
                                    break;

                                // Delete clears this slot, then refreshImageView moves the
                                // remaining images forward so that no gap is left.
                                case 3:
                                    mSelectIvIdx = -1;
                                    setImageViewEmpty(mImgPhoto[idx]);
                                    refreshImageView();
                                    break;
                            }
                        }
                    });

                    // The flag tells the dialog whether the tapped slot currently holds an image.
                    alert.showSeletPhoto(getContext(), !FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag()));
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
                // The limit is checked on the UTF-8 byte length of the whole text, not on its
                // character count.
                int bytes   = FormatUtil.getByteLength(s.toString(), "UTF-8");

                mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) +"("+bytes+"/2,000 bytes)");

                // When an edit pushes the size past 2000 bytes, the last accepted text is put
                // back. For example, if mTempStr is 1998 bytes and a 3-byte character is typed,
                // the size becomes 2001 and the text reverts. setText fires this watcher again
                // with the old text, which passes the check and is stored again.
                if(bytes > 2000) {
                    bytes                               = FormatUtil.getByteLength(mTempStr, "UTF-8");
                    mEdtContent.setText(mTempStr);
                    mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) +"("+bytes+"/2,000 bytes)");
                } else {
                    if (s.length() < 1) {
                        mBtnWrite.setEnabled(true);
                    } else {
                        mBtnWrite.setEnabled(true);
                    }
                    // mTempStr is updated only when the text is within the limit, so it always
                    // holds the last size that was accepted.
                    mTempStr = s.toString();
                }
            }
        });

        mBtnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mImgMaxCount == 1) {
                    for (int i=0; i<mImgPhoto.length; i++) {
                            String imagePath = (String) mImgPhoto[i].getTag();
                            if(FormatUtil.isNullorEmpty(imagePath)){
                            }
                    }
                }else{
                    // A tagged video counts as content. When the text is blank, "." is sent so the
                    // contents parameter is not empty.
                    if(baseVideo1.getTag() != null) {
                        int content_size = mEdtContent.getText().toString().trim().length();
                        if (content_size <= 0) {
                            mEdtContent.setText(".");
                        }
                    } else {
                        int img_size = 0;
                        int content_size = 0;

                        // Counts the slots whose tag is non-empty, meaning they hold an image.
                        for (int i = 0; i < mImgPhoto.length; i++) {
                            String imagePath = (String) mImgPhoto[i].getTag();
                            if (!FormatUtil.isNullorEmpty(imagePath)) {
                                img_size = img_size + 1;
                            }
                        }

                        content_size = mEdtContent.getText().toString().trim().length();

                        // When there is neither an image nor non-blank text, an alert is shown and
                        // nothing is sent. With at least one image and blank text, "." is filled
                        // in as the text instead.
                        if (!(img_size >= 1) && !(content_size >= 1)) {
                            new Alert().showAlert( v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.hint_message) );
                            return;

                        } else if (img_size > 0 && content_size < 1) {
                            mEdtContent.setText(".");
                        }
                    }
                }

                // Whether mTalkInfo is null decides between the PUT to the post's id and the POST
                // of a new notice.
                if(mTalkInfo != null) callApi_updateDocument();

                else callApi_inserDocument();
            }
        });

        // The video dialog offers pick and delete. The video_1 value sent with the request comes
        // from the tag this handler manages.
        baseVideo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        // 1: pick video, 2: delete
                        switch(which) {
                            case 1:

                                // Records whether the pick replaces an already tagged video.
                                if(!FormatUtil.isNullorEmpty((String) baseVideo1.getTag())) {
                                    mSelectViedoIdx            = 1;
                                } else {
                                    mSelectViedoIdx            = -1;
                                }
                                Intent intent = new Intent();
                                intent.setType("video/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select a Video "), SELECT_VIDEO);
                                break;

                            case 2:
                                mSelectViedoIdx = -1;
                                // Clears the tag and icon. Insert then omits video_1, and update
                                // sends it empty.
                                setVideoEmpty(baseVideo1);
                                break;
                        }
                    }
                });

                alert.showSelectVideo( getContext(), !FormatUtil.isNullorEmpty((String) baseVideo1.getTag()));

            }
        });
    }

    /**
     * Collects the non-empty tags in slot order and draws the i-th tag into slot i. Trailing slots
     * are then emptied, so slots [A, empty, C] become [A, C, empty].
     */
    private void refreshImageView() {
        ArrayList<String> tagList   = new ArrayList<String>();
        for(int i = 0; i < mImgPhoto.length; i++){
            if(!FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag())) {
                String tag              = (String) mImgPhoto[i].getTag();
                tagList.add(tag);
            }
        }

        for(int i = 0; i < tagList.size(); i++) {
            String tag                  = tagList.get(i);
            boolean isServer            = false;
            // Tags were gathered in order, so the i-th tag always lands in slot i, which never
            // lies after its original slot.
            int finalCount              = i;
            // A tag matches a photo_N value only while it still holds the server URL. Once the
            // download callback has set the cache path as the tag, the image is drawn through
            // setImageViewLocal instead.
            for(int j=1; j<=5; j++) {
                String photo                = JSONUtil.getString(mTalkInfo, "photo_"+j, "");
                if(tag.equals(photo)) {
                    isServer        = true;
                    break;
                }
            }

            if(isServer) {
                setImageViewServer(mImgPhoto[finalCount], tag);
            } else {
                setImageViewLocal(mImgPhoto[finalCount], tag);
            }

        }

        for(int i=tagList.size(); i < mImgPhoto.length; i++) {
            setImageViewEmpty(mImgPhoto[i]);
        }
    }

    /**
     * Loads a server image into the slot. The server's relative photo path is prefixed with the
     * host.
     */
    private void setImageViewServer(final GImageView v, final String url) {
        if(!FormatUtil.isNullorEmpty(url)) {
            final String fileName       = FileUtil.getFileName(url);

            // Only when a bitmap arrives does the tag become the cache-directory path built from
            // the same file name passed to setImageURLCache. Until then the slot's tag is left as
            // it was.
            v.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int flag, Object tag, Bitmap bmp) {
                    if (bmp != null) {
                        String dirPath = getContext().getCacheDir().getAbsolutePath();
                        String imgLocalPath = dirPath + "/" + fileName;
                        v.setImageBitmap(bmp);
                        v.setTag(imgLocalPath);
                    }
                }
            });

            v.setImageURLCache("http://203.0.113.10" + url, fileName);
        } else {
            // An empty URL just shows the add-image placeholder.
            v.setImageResource(R.drawable.img_write_addimg);
        }
    }

    /**
     * Tags baseVideo1 with the URL and shows the checked icon. An empty URL clears the tag and
     * restores the add-video icon.
     */
    private void setVideoViewServer(LinearLayout v, final String url) {
        if(!FormatUtil.isNullorEmpty(url)) {
            baseVideo1.setTag(url);
            imgVideo1.setBackgroundResource(R.drawable.video_check);

        } else {
            baseVideo1.setTag(null);
            imgVideo1.setBackgroundResource(R.drawable.img_write_addvideo);

        }

    }

    /**
     * The tag keeps the same string that was parsed as the display URI, so it can be uploaded
     * later.
     */
    private void setImageViewLocal(final GImageView v, final String url){
        v.setImageURI(Uri.parse(url));
        v.setTag(url);
    }

    /**
     * A null tag marks the slot as free for refreshImageView, the crop result and both uploads.
     */
    private void setImageViewEmpty(GImageView v) {
        v.setTag(null);
        v.setImageResource(R.drawable.img_write_addimg);
    }

    private void setVideoEmpty(LinearLayout v) {
        v.setTag(null);
        imgVideo1.setBackgroundResource(R.drawable.img_write_addvideo);

    }

    //<editor-fold DescriptiOn="Server Call Api INSERT">
    private void callApi_inserDocument() {
        // Builds the POST for a new notice from the module id, the three text fields, the tagged
        // photos and the optional video. Success and failure are handled by the callbacks added
        // below.
        GPClient client     = new GPClient(this);

        client.setUri("http://203.0.113.10/api/v1/notice");

        client.addProgress();

        // The HTTP method is also sent as the _method parameter.
        client.addParameter("_method",          "POST");
        client.addParameter("module_id",			  mModuleID);
        client.addParameter("contents",				  mEdtContent.getText().toString());
        client.addParameter("title",				  mEdtContent1.getText().toString());
        client.addParameter("summary",				  mEdtContent2.getText().toString());


        // Photo names are numbered from 1 by filled slot, not by slot position. If slots 0 and 2
        // are filled, they are sent as photo_1 and photo_2.
        int image_count = 1;
        for(int i=0; i<mImgPhoto.length; i++) {
            String imagePath = (String) mImgPhoto[i].getTag();
            if (!FormatUtil.isNullorEmpty(imagePath)) {
                client.addParameter("photo_" + image_count, ImageUtil.toFile(imagePath));
                image_count++;
            }
        }

        int video_count = 1;
        String videoPath = (String) baseVideo1.getTag();
        // video_1 is added only when the container has a tag, so an insert without a video leaves
        // out the parameter entirely.
        if(!FormatUtil.isNullorEmpty(videoPath)){
            client.addParameter("video_" + video_count, ImageUtil.toFile(videoPath));
            video_count++;
            Log.i("동영상 insert시 path 태그값", videoPath);
        }else {
            Log.i("동영상 insert시 path 태그값", "null");
        }

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : "+bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                // Status 401 gets no message at all. Statuses 400 and 500 are only logged, and any
                // other failure shows the generic system toast.
                if(bean.getHttpStatus() != 401) {
                    if(bean.getHttpStatus() == 400) {
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    } else if(bean.getHttpStatus() == 500) {
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    } else {
                        Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                    }
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage
                    , JSONObject responseData) {
                // On success the screen shows a toast, returns RESULT_OK to its caller and closes.
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.regist_ok));

                setResult(RESULT_OK);

                finish();
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }
    //</editor-fold>

    //<editor-fold Description="Server Call UPDATE">
    private void callApi_updateDocument() {
        // Sends the edited post as a PUT to the notice URL plus the post id, which defaults to 0
        // when the id key is missing. The parameters match the insert call except that module_id
        // is not sent.
        GPClient client     = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/notice"+"/"+JSONUtil.getInteger(mTalkInfo, "id", 0));

        client.addProgress();

        client.addParameter("_method",          "PUT");
        client.addParameter("contents",				  mEdtContent.getText().toString());
        client.addParameter("title",				  mEdtContent1.getText().toString());
        client.addParameter("summary",				  mEdtContent2.getText().toString());

        // Photos are numbered compactly from photo_1, the same way as in the insert call.
        int count = 1;
        for(int i=0; i<mImgPhoto.length; i++) {
                String imagePath = (String) mImgPhoto[i].getTag();
                if (!FormatUtil.isNullorEmpty(imagePath)) {
                    client.addParameter("photo_" + count, ImageUtil.toFile(imagePath));
                    count++;
                }
        }
        int video_count = 1;
        String videoPath = (String) baseVideo1.getTag();
        if(!FormatUtil.isNullorEmpty(videoPath)){
            client.addParameter("video_" + video_count, ImageUtil.toFile(videoPath));
            video_count++;
            Log.i("동영상 update시 path 태그값", videoPath);
        }else {
            // Unlike insert, update always sends video_1, with an empty value when no video is
            // tagged.
            client.addParameter("video_" + video_count, "");
            Log.i("동영상 update시 path 태그값", "null");
        }

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : "+bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                // The failure handling matches the insert call: 401 is silent, 400 and 500 are
                // logged, and any other status shows a toast.
                if(bean.getHttpStatus() != 401) {
                    if(bean.getHttpStatus() == 400) {
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    } else if(bean.getHttpStatus() == 500) {
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    } else {
                        Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                    }
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage
                    , JSONObject responseData) {

                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));


                setResult(RESULT_OK);

                finish();
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }
    //</editor-fold>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Video picks are handled here. Any other request code goes to Crop, whose callback writes
        // the image path into a slot tag.
        if ( requestCode == SELECT_VIDEO) {
            if(resultCode == RESULT_OK) {
                Uri selectedImageUri = data.getData();

                // Resolves the picked content URI to a file path, falling back to a copy in the
                // cache, so the upload calls can read the video from a path.
                String path = getPath(selectedImageUri);

                getName(selectedImageUri);

                getUriId(selectedImageUri);

                // The path becomes the tag that both API calls read as video_1.
                baseVideo1.setTag(path);

                Log.i("동영상 결과", selectedImageUri.toString());
                imgVideo1.setBackgroundResource(R.drawable.video_check);

            }else{
                Log.i("동영상 결과", "url없음");
                imgVideo1.setBackgroundResource(R.drawable.img_write_addvideo);
            }
        }
        else {
            mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
                @Override
                public void onResult(String imagePath, int width, int height, int degree) {
                    // With no slot chosen, the image goes into the first slot whose tag is empty.
                    // When every slot is full, the result is dropped.
                    if (mSelectIvIdx < 0) {
                        for (int i = 0; i < mImgPhoto.length; i++) {
                            String url = (String) mImgPhoto[i].getTag();
                            if (FormatUtil.isNullorEmpty(url)) {
                                mImgPhoto[i].setTag(imagePath);
                                mImgPhoto[i].setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
                                break;
                            }
                        }
                    } else {
                        // Overwrites the slot that was tapped, so an existing image is replaced in
                        // place.
                        mImgPhoto[mSelectIvIdx].setTag(imagePath);
                        mImgPhoto[mSelectIvIdx].setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
                    }
                }
            });
        }

    }

    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };

        // managedQuery ties the cursor to the activity's lifecycle. The MediaStore.Images DATA
        // column is used for a video URI. When the provider has no such column or returns no
        // row, the content is copied into the cache directory and that file path is used.
        Cursor cursor = managedQuery(uri, projection, null, null, null);

        // A missing cursor is mapped to -1, so the check below returns before it can call
        // moveToFirst on a null cursor.
        int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;

        // Short-circuit order matters here: the column index is checked before moveToFirst, and
        // moveToFirst before getString.
        if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
            return copyToCache(uri);
        }

        return cursor.getString(column_index);

    }

    /**
     * Copies the content behind the URI into a new cache file and returns its absolute path, or
     * null when the stream can't be opened or an IOException occurs.
     */
    private String copyToCache(Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            // The millisecond timestamp in the name keeps successive copies from overwriting each
            // other.
            File file = new File(getCacheDir(), "video_" + System.currentTimeMillis());
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // Both streams are closed even on failure, and errors raised while closing are
            // ignored.
            try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) { }
        }
    }

    /**
     * Returns the DISPLAY_NAME column of the first row, or null when the provider has no such
     * column or no row.
     */
    private String getName(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };

        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) : -1;

        if (column_index < 0 || !cursor.moveToFirst()) return null;

        return cursor.getString(column_index);

    }
    /**
     * Returns the _ID column of the first row as a string, or null when that column or a first row
     * is missing.
     */
    private String getUriId(Uri uri) {
        String[] projection = { MediaStore.Images.Media._ID };

        Cursor cursor = managedQuery(uri, projection, null, null, null);

        int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Images.Media._ID) : -1;

        if (column_index < 0 || !cursor.moveToFirst()) return null;

        return cursor.getString(column_index);

    }
}
