package com.calledor.kscpt.atv.module;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.view.ResizableImageView;

import org.json.JSONObject;

public class AtvModuleLink extends AtvBase {

    /* View 모음 */
    private TextView tvContact1 = null;			// 첫 번째 링크 이름
    private TextView tvContact2 = null;			// 두 번째 링크 이름

    private LinearLayout mBaseScroll = null;

    private Button btnReservation = null;
    private Button btnContact1 = null;			// 첫 번째 링크 버튼
    private Button btnContact2 = null;			// 두 번째 링크 버튼

    private ImageView ivReservation = null;

    private ResizableImageView ivAccountNumber = null; // 계좌 정보 이미지
    // Declare
    private int mEventID = 0;
    private int mModuleID = 0;

    private JSONObject mJsonEvent = null;
    private JSONObject mJsonModule = null;
    /**
     * Set from EXTRAS_TITLE in getBundle() and shown in the top bar by init().
     */
    String title = "";// 상단 타이틀
    String contact_name1 = "20년 장기근속";
    String contact_name2 = "30년 장기근속";
    /**
     * Fixed link targets. The click handlers may rewrite these fields, so the scheme prefix is
     * added at most once per field.
     */
    String link_url1 =  "http://tour.example/event20#cateSeq_14";
    String link_url2 =  "http://tour.example/event30#cateSeq_14";

    @Override
    protected void setView() {
        setView(R.layout.atv_module_link);
    }

    @Override
    protected boolean getBundle() {
        String jsonStr = getIntent().getStringExtra("EXTRAS_TITLE");
        // Returns false for a missing or empty title; otherwise the text is kept for the top bar.
        if(FormatUtil.isNullorEmpty(jsonStr)) {
            return false;
        }else{
            title = jsonStr;
        }
        return true;
    }

    @Override
    protected void findView() {

        mBaseScroll = (LinearLayout) findViewById(R.id.baseScroll);
        tvContact1 = (TextView) findViewById(R.id.tvContact1);
        tvContact2 = (TextView) findViewById(R.id.tvContact2);
        btnContact1 = (Button) findViewById(R.id.btnContact1);
        btnContact2 = (Button) findViewById(R.id.btnContact2);
        ivAccountNumber = (ResizableImageView) findViewById(R.id.ivAccountNumber);

        // Labels come from the fixed fields, not from the Intent.
        tvContact1.setText(contact_name1);
        tvContact2.setText(contact_name2);
    }

    @Override
    protected void init() {

        mTxtTopTitle.setText(title);    // 맨 위 타이틀
        mTxtTopTitle.setVisibility(View.VISIBLE);

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        int back_button_bg_yn = 1;
        if(back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

    }

    @Override
    protected void configureListener() {

        // 뒤로 버튼
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 첫 번째 링크 열기
        btnContact1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try	{
                    if(!link_url1.startsWith("http://") && !link_url1.startsWith("https://") ) {
                        link_url1 = "http://" + link_url1;
                    }
                    try	{
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(link_url1)));
                    } catch (Exception e) {
                        Log.e("link_url1 에러",e.toString());
                    }
                } catch (Exception e)	{
                    Log.e("call error", e.toString());
                }
            }
        });

        // 두 번째 링크 열기
        btnContact2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                try	{

                    // Same handling as the first button, applied to link_url2.
                    if(!link_url2.startsWith("http://") && !link_url2.startsWith("https://") ) {
                        link_url2 = "http://" + link_url2;
                    }
                    try	{
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(link_url2)));
                    } catch (Exception e) {
                        Log.e("link_url2 에러",e.toString());
                    }
                } catch (Exception e)	{
                    Log.e("call error", e.toString());
                }
            }
        });

    }
}
