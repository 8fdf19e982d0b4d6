/*
 * Main screen that shows the user's joined events as swipeable pages, with a dot strip and
 * left/right arrows that track the current page. On setup it fetches app info and per-module
 * latest ids, and only when the module-id call succeeds does it load the event list. The event
 * list is sorted, cached in SQLite, and turned into one fragment per event, whose module lists
 * come from the same database. The unread message badge is refreshed on resume, after each page
 * rebuild and on a 1111 activity result. Logout clears stored credentials, finishes the known main
 * screens and opens the access-code screen.
 */
package com.calledor.kscpt.atv.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentStatePagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.atv.AtvWebViewCust;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.event.AtvEventSettingMain;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.module.talk.AtvTalkDetail;
import com.calledor.kscpt.atv.user.AtvEnterCode;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleMainNew extends AtvFragmentBase {
    /**
     * Set in setView so that other screens and this class's logout handler can reach the live
     * instance; it keeps pointing at the last created instance until overwritten.
     */
    public static AtvModuleMainNew moduleMainNewActivity = null;
    /**
     * Read once, when this class is first loaded, so it holds whatever
     * AtvUserLoginGate.userLoginGateActivity was at that moment, not its later value.
     */
    public static AtvUserLoginGate userLoginGateActivity = AtvUserLoginGate.userLoginGateActivity;

    ImageView ivLeft, ivRight;
    private LinearLayout mPageMark;
    private ViewPager mPager = null;
    private MyFragmentStatePagerAdapter mAdapter = null;
    /**
     * Index of the page whose dot is currently drawn as selected; onPageSelected uses it to reset
     * that dot, and initPageMark sets it back to 0 after rebuilding the dots.
     */
    private int mPrevPosition;
    private int mEventID = 0;      // 전달받은 인텐트 데이터(푸쉬메시지 처리용)
    /**
     * Never assigned in this class after its initial 0.
     */
    private int mModuleID = 0;
    /**
     * Sorted event list behind the pager; page index i in the adapter, the dot strip and this
     * array all refer to the same event.
     */
    private JSONArray myEventArray = null;
    /**
     * Name of the event on the visible page; used as the inviting event in the share text.
     */
    public String eventName = "";

    private Button mBtnLogout = null;
    private Button mBtnViewMine = null;

    // 마켓 url
    String android_store_url = "";
    /**
     * Refreshed from SPUtil just before each invite share; getAppInfo also overwrites them from
     * the server response.
     */
    String iphone_store_url = "";

    /**
     * After getAppInfo succeeds this is the server's my_history_link with the stored user number
     * appended, e.g. a base link plus user number 42 ends in "42".
     */
    String linkaddr = ""; // 나의 이력 보기 링크

    /**
     * These three are read when the instance is built, so a screen created afterwards is not seen
     * here; a null one makes the superFinish call at logout throw, which is caught.
     */
    AtvEventMyEvent myeventActivity = AtvEventMyEvent.myeventActivity;
    AtvModuleMain moduleMainActivity = AtvModuleMain.moduleMainActivity;
    AtvModuleMainGrid moduleMainGridActivity = AtvModuleMainGrid.moduleMainGridActivity;
    boolean flg = true;

    /**
     * DB 헬퍼 (멤버변수 사용시 대소문자 주의요함)
     */
    private DBHelper mDbHelper = null;
    /**
     * Creates the helper lazily on first use and returns the same instance afterwards, so every
     * database call in this screen shares one helper.
     */
    private DBHelper getDBHelper() {
        if (mDbHelper == null)
            mDbHelper = new DBHelper(this);

        return mDbHelper;
    }

    @Override
    protected boolean getBundle() {
        // Returns true only for a launch carrying a non-empty EXTRAS_JSON_STRING and an EXTRAS_ID
        // of at least 1; only then are the push extras inspected.
        boolean result = false;
        String strJSON = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        // Also stored in mEventID, which the settings buttons forward to AtvEventSettingMain as
        // EXTRAS_ID.
        mEventID = getIntent().getIntExtra("EXTRAS_ID", 0);
        if (FormatUtil.isNullorEmpty(strJSON) || mEventID < 1) {
        } else {
            checkPush();
            result = true;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_module_main_new);
        // Publishes this instance through the static field as soon as the layout is set.
        moduleMainNewActivity = this;
    }//setView

    @Override
    protected void findView() {
        mPager = (ViewPager) findViewById(R.id.pager);                      // 페이저
        mPageMark = (LinearLayout) findViewById(R.id.page_mark);            // 현재위치 표시용 마크 레이아웃
        ivLeft = (ImageView) findViewById(R.id.ivLeft);                // 좌측으로
        ivRight = (ImageView) findViewById(R.id.ivRight);              // 우측으로
        // Arrows start hidden; initPageMark and onPageSelected show them once the event count is
        // known.
        ivLeft.setVisibility(View.GONE);
        ivRight.setVisibility(View.GONE);

        // 이벤트 로그아웃
        mBtnLogout = (Button) findViewById(R.id.btnLogout);
        mBtnViewMine = (Button) findViewById(R.id.btnViewMine);
    }

    @Override
    protected void init() {
        Log.i("AtvModuleMainNew", "init()");

        // ########## 톱 HEAD 상단 부분 셋팅 ##########
        mImgTopTitle.setVisibility(View.GONE);
        mTxtTopTitle.setVisibility(View.VISIBLE);

        // title 은 이벤트가 바뀔수 있으니. application 으로 접근하겠습니다.
        MainApplication myApp = (MainApplication) getApplication();
        // Title is taken from the application object at start; setEventFragment replaces it with
        // the first event's name once events load.
        mTxtTopTitle.setText(myApp.getAppTitle());

        // 설정 버튼
        mBtnTopLeftImg.setVisibility(View.GONE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_setting);

        // 메시지 버튼
        llTopLeftMessage.setVisibility(View.VISIBLE);
        txtTopLeftMessageCount.setVisibility(View.GONE);
        imgTopLeftMessage.setVisibility(View.VISIBLE);

        // 우측 첫번째 버튼
        mBtnTopRightTxt.setVisibility(View.GONE);
        mBtnTopRightTxt.setText(LangUtil.getStringFromRes(getContext(), R.string.invite));

        mBtnTopRightTxt.setBackground(null);

        // 우측 두번째 버튼
        mBtnTopRightImg.setVisibility(View.INVISIBLE);
        mBtnTopRightImg.setBackgroundResource(R.drawable.btn_top_setting);

        // 우측 세번째 버튼
        mBtnTopRightImg3.setVisibility(View.VISIBLE);
        // A single fixed user ID gets the third right button hidden but still laid out; every
        // other user sees it.
        if(SPUtil.getInstance().getUserID(getApplicationContext()).equals("staff01@service.example")){
            mBtnTopRightImg3.setVisibility(View.INVISIBLE);
        }
        mBtnTopRightImg3.setBackgroundResource(R.drawable.btn_top_setting);

        // 우측 네번째 버튼
        mBtnTopRightImg.setVisibility(View.GONE);
        mBtnTopRightImg.setBackgroundResource(R.drawable.addition);

        // The flag is fixed at 1, so the background-removal branch below is not entered.
        int back_button_bg_yn = 1;
        if( 0 == back_button_bg_yn ){
            // 톱메뉴 - 설정 버튼 배경화 처리
            // ( 여기 설정값에 따라 버튼 배경화면의 원그림을 삭제한다. 0=삭제함,1=삭제안함
            mBtnTopRightImg3.setBackground(null);
        }

        // ########## 톱 HEAD 상단 부분 셋팅 ##########
        // 화면 해상도 가져오기
        getDisplaySize();

        // 어댑터 설정
        mAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager());

        // 앱 정보 가져오기
        callApi_getAppInfo();

        // Both requests start here in parallel; the event pages appear only after the module-count
        // request succeeds and chains into callApi_getMyEventList.
        callApi_getMyEventModuleCount();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the unread badge reflects messages read
        // elsewhere.
        super.onResume();

        // 메시지 카운트 가져오기
        callApi_getMessageInfo();
    }

    /**
     * 프래그먼트 설정
     */
    public void setEventFragment(JSONArray jaEvents) {
        // Empties the adapter before refilling, so a repeated call replaces the pages rather than
        // appending to them.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        myEventArray = new JSONArray();
        myEventArray = jaEvents;

        // The first event in the array sets both the title and eventName; with an empty array the
        // lookup falls back to "".
        String title = JSONUtil.getString(JSONUtil.getJSONObject(myEventArray, 0), "name", "");
        mTxtTopTitle.setText(title);
        eventName = title;

        for (int i = 0; i < myEventArray.length(); i++) {
            JSONObject keyword = JSONUtil.getJSONObject(myEventArray, i);
            JSONUtil.getString(keyword, "name", "");
            // Missing ids fall back to 0, and that 0 is then used to look up the module list.
            int event_id = JSONUtil.getInteger(keyword, "id", 0);

            // sqlite 에서 데이터 가져온다.
            JSONArray ja = getDBHelper().getEventModuleList(event_id);
            mAdapter.addItem(new AtvModuleMainFragment(keyword, ja, event_id));
        }

        // The adapter is attached only when there is at least one event; with none, the pager
        // keeps any earlier adapter.
        if (myEventArray.length() > 0) {
            mPager.setAdapter(mAdapter);
            // Keeps up to ten pages on each side of the visible one alive, so fragments for small
            // event lists are not destroyed while swiping.
            mPager.setOffscreenPageLimit(10);
        }

        // Must come after the array is replaced, since the dot count and arrow state are read from
        // myEventArray.
        initPageMark();

        // 메시지 카운트 가져오기
        callApi_getMessageInfo();
    }

    @Override
    protected void configureListener() {
        // 로그아웃 버튼
        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AtvModuleMainNew.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("로그아웃")
                        .setMessage("다른교육 접속을 위해 로그아웃 하시겠습니까?")
                        .setPositiveButton("네", new DialogInterface.OnClickListener() {
                            // Only the positive button triggers the server logout; the negative
                            // button just closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                // 기존 저장된 값들을 초기화 한다.
                                callApi_logout();
                            }
                        })
                        .setNegativeButton("아니오", null)
                        .show();
            }
        });

        mBtnViewMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact value "test" shows the in-preparation notice; any other value,
                // including an empty one, is opened in the web view.
                if( "test".equals(linkaddr) ) {
                    AlertDialog.Builder aDialog = new AlertDialog.Builder(AtvModuleMainNew.this);
                    aDialog.setMessage("준비중 입니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
                else {
                    Intent intent = new Intent(AtvModuleMainNew.this, AtvWebViewCust.class);
                    intent.putExtra("linkaddr", linkaddr);
                    startActivity(intent);
                }
            }
        });

        // 설정 버튼
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtvModuleMainNew.this, AtvEventSettingMain.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing settings screen in the task instead
                // of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRAS_ID", mEventID);
                startActivity(intent);
            }
        });

        // 참여초대 버튼
        mBtnTopRightTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "";
                // Read from preferences at click time, so the share uses the market URL saved by
                // getAppInfo, or an earlier saved value if the server sent none.
                android_store_url = SPUtil.getInstance().getMarketUrl(getContext());
                iphone_store_url = SPUtil.getInstance().getMarketUrlIOS(getContext());

                // The share text is this line, a newline, the Android store link, a store-label
                // line and the iOS store link.
                String msg = String.format("[%s]에서 귀하를 초대합니다.\n구글플레이에서 다운받기>", eventName);
                url = url + android_store_url + "\n앱스토어에서 다운받기>\n" + iphone_store_url;

                Intent send = new Intent(Intent.ACTION_SEND);
                send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                send.putExtra(Intent.EXTRA_TEXT, msg + "\n" + url);
                send.setType("text/plain");
                startActivity(Intent.createChooser(send, LangUtil.getStringFromRes(getContext(), R.string.invite)));
            }
        });

        // 설정 버튼 (우측 세번째)
        mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtvModuleMainNew.this, AtvEventSettingMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRAS_ID", mEventID);
                startActivity(intent);
            }
        });

        // 메시지 버튼
        imgTopLeftMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtvModuleMainNew.this, AtvMessage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Resets the dot of the previously selected page before marking the new one;
                // mPrevPosition must stay in range of the dot strip, which holds one dot per
                // event.
                mPageMark.getChildAt(mPrevPosition).setBackgroundResource(R.drawable.page_not);
                mPageMark.getChildAt(position).setBackgroundResource(R.drawable.page_select);
                mPrevPosition = position;
                // Keeps eventName in step with the visible page so the invite message names that
                // event.
                eventName = JSONUtil.getString(JSONUtil.getJSONObject(myEventArray, position), "name", "");

                // Arrow rule, e.g. with 3 events: page 0 shows only the right arrow, page 2 only
                // the left, page 1 both; with one event neither.
                if (myEventArray.length() > 1) {
                    if (position == 0) {
                        ivLeft.setVisibility(View.GONE);
                        ivRight.setVisibility(View.VISIBLE);
                    } else if (position == myEventArray.length() - 1) {
                        ivLeft.setVisibility(View.VISIBLE);
                        ivRight.setVisibility(View.GONE);
                    } else {
                        ivLeft.setVisibility(View.VISIBLE);
                        ivRight.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivLeft.setVisibility(View.GONE);
                    ivRight.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrolled(int state, float offset, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /**
     * viewpager 페이지 표시용 마크 설정하는 부분
     * 등록된 교육목록 갯수로 페이지 표시
     */
    private void initPageMark() {
        // Arrow state is computed from mPrevPosition before it is reset to 0 at the end of this
        // method.
        if (myEventArray.length() > 1) {
            if (mPrevPosition == 0) {
                ivLeft.setVisibility(View.GONE);
                ivRight.setVisibility(View.VISIBLE);
            } else if (mPrevPosition == myEventArray.length() - 1) {
                ivLeft.setVisibility(View.VISIBLE);
                ivRight.setVisibility(View.GONE);
            } else {
                ivLeft.setVisibility(View.VISIBLE);
                ivRight.setVisibility(View.VISIBLE);
            }
        } else {
            ivLeft.setVisibility(View.GONE);
            ivRight.setVisibility(View.GONE);
        }

        try {
            // Clears dots from any earlier build so the strip always has exactly one dot per
            // event.
            mPageMark.removeAllViews();
        } catch (Exception ex) {
            Log.e("페이지마크 초기화 에러", ex.toString());
        }

        for (int i = 0; i < myEventArray.length(); i++) {
            ImageView iv = new ImageView(getApplicationContext());
            // Each dot is 20dp square, converted to pixels for the current display density.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) ImageUtil.dipToPixel(getContext(), 20.0F), (int) ImageUtil.dipToPixel(getContext(), 20.0F));
            iv.setLayoutParams(param);
            // The first dot starts selected, matching mPrevPosition being reset to 0 below.
            if (i == 0)
                iv.setBackgroundResource(R.drawable.page_select);
            else
                iv.setBackgroundResource(R.drawable.page_not);
            mPageMark.addView(iv);
        }
        mPrevPosition = 0;
    }

    /**
     * 나의교육 리스트 가져오기
     */
    private void callApi_getMyEventList() {
        // 기존 데이터 삭제
        getDBHelper().deleteEventMy();

        GPClient client = new GPClient(this);

        client.setUri("http://203.0.113.10/api/v1/event");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // All failures are only logged here; the pages are not rebuilt and the login gate
                // is not closed.
                if (bean.getHttpStatus() == 401) {
                    Log.i("마이이벤트 가져오기 실패", "401에러");
                } else if (bean.getHttpStatus() == 400) {
                    // API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    // API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Log.i("마이이벤트 가져오기 기타에러", "");
                }
            }
        });

        // 200 OK 시 처리
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The decoder has put the response's entity array under "entity".
                JSONArray jaEntity = (JSONArray) bean.get("entity");
                JSONArray sortJA = new JSONArray();

                // 마이 이벤트 리스트를 날짜(begin_at) 최근 순서대로 정렬
                List<JSONObject> jvalues = new ArrayList<JSONObject>();
                for (int i = 0; i < jaEntity.length(); i++) {
                    try {
                        jvalues.add(jaEntity.getJSONObject(i));
                    } catch (JSONException e) {
                        // An element that is not a JSON object is skipped, so jvalues can be
                        // shorter than jaEntity.
                        Log.e("Json exception", e.toString());
                    }
                }

                Collections.sort(jvalues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        String valA = "";
                        String valB = "";

                        valA = JSONUtil.getString(a, "begin_at", "");
                        valB = JSONUtil.getString(b, "begin_at", "");

                        // Arguments are swapped, giving descending string order on begin_at; e.g.
                        // "9" sorts ahead of "10", and an event without begin_at compares as ""
                        // and goes last.
                        return valB.compareTo(valA);
                    }
                });

                // 이벤트
                for (int i = 0; i < jaEntity.length(); i++) {
                    // Loops to jaEntity.length() while reading jvalues, so it relies on every
                    // element having been added above.
                    sortJA.put(jvalues.get(i));
                }
                Log.i("callApi_getMyEventList 이벤트정보 sortedJsonArray", sortJA.toString());

                // The same sorted array is written through both insert methods.
                getDBHelper().insertEventList_My(sortJA);
                getDBHelper().insertEventList(sortJA);

                JSONObject keyword = JSONUtil.getJSONObject(sortJA, 0);
                // The first event after sorting, the one with the greatest begin_at string,
                // becomes the main event id stored in the application.
                int ak = JSONUtil.getInteger(keyword, "id");
                JSONUtil.getInteger(keyword, "app_admin_id");

                // application 에 저장 모듈 오픈시에 참조함.
                MainApplication myApp = (MainApplication) getApplication();
                myApp.setMainEventId(ak);
                setEventFragment(sortJA);

                // setEventFragment has already built the dots; this call rebuilds them again and
                // resets mPrevPosition to 0.
                initPageMark();
                // 로그인 게이트 화면을 종료한다.
                try {
                    // Any exception, including a null gate reference, is swallowed so a missing
                    // gate screen does not stop the load.
                    userLoginGateActivity.superFinish();
                } catch (Exception e) {
                }

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }

    public void callApi_getMessageInfo() {
        // Unlike the other requests, this client is built with an extra argument of 200.
        GPClient client = new GPClient(this, 200);

        client.setUri("http://203.0.113.10/api/v1/message");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            // Failures are ignored, so the badge keeps its previous state.
            @Override
            public void failedExecute(GBean bean) {

            }
        });

        // 200 OK 시 처리
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONArray jaEtity = (JSONArray) bean.get("entity");

                // Stores the received messages before counting, so the unread count includes them.
                int l = getDBHelper().insertMessageList(jaEtity);
                LogUtil.d("counts : " + l);

                // 읽지 않은 메시지 수 표시
                int count = getDBHelper().getMessageUnreadCount();
                txtTopLeftMessageCount.setText(String.valueOf(count));
                // Hidden first and shown only for a positive count, e.g. 3 shows "3" and 0 leaves
                // the badge gone.
                txtTopLeftMessageCount.setVisibility(View.GONE);
                if (count > 0)
                    txtTopLeftMessageCount.setVisibility(View.VISIBLE);

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }

    /**
     * Copies the array's objects into a list and sorts that list by begin_at, latest string first,
     * using the same ordering as callApi_getMyEventList; the sorted list is not returned or
     * stored.
     */
    private void addSortList(JSONArray jaEntity) {
        ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
        for (int i = 0; i < jaEntity.length(); i++) {
            JSONObject keyword = JSONUtil.getJSONObject(jaEntity, i);
            originList.add(keyword);
        }

        Collections.sort(originList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {

                String valA = "";
                String valB = "";

                valA = JSONUtil.getString(a, "begin_at", "");
                valB = JSONUtil.getString(b, "begin_at", "");

                return valB.compareTo(valA);
            }
        });

    }

    private void callApi_logout() {
        GPClient client = new GPClient(this);

        client.setUri("http://203.0.113.10/api/v1/auth/logout");
        client.addParameter("_method", "GET");
        // Only this request adds a progress indicator, as the user waits on it before leaving the
        // screen.
        client.addProgress();
        client.setDecoder(new GJSONDecoder(3));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // A 401 is taken to mean the session is already gone, so stored login data is
                // cleared and the user is sent to the access-code screen just as on success.
                if (bean.getHttpStatus() == 401) {
                    Log.i("이미 로그아웃처리", "");
                    clearStoredLogin();
                    startActivity(new Intent(AtvModuleMainNew.this, AtvEnterCode.class));
                    finish();
                } else if (bean.getHttpStatus() == 400) {
                    // API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    // 500 : API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                // Every failure other than 401, including unlisted status codes, shows the retry
                // toast and leaves the user logged in here.
                if (bean.getHttpStatus() != 401) {
                    Toast.makeText(AtvModuleMainNew.this, "로그아웃에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 200 OK 시 처리
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // 기존 저장된 값들을 초기화 한다.
                clearStoredLogin();

                // Each finish is wrapped separately so a null or already finished screen does not
                // prevent the others, or the navigation below, from running.
                try {
                    moduleMainActivity.superFinish();
                } catch (Exception e) {
                    Log.e("moduleMainActivity finish 에러", e.toString());
                }

                try {
                    // Finishes the instance held in the static field, which is normally this one;
                    // finish() below still runs for this instance.
                    moduleMainNewActivity.superFinish();
                } catch (Exception e) {
                    Log.e("moduleMainNewActivity finish 에러", e.toString());
                }

                try {
                    moduleMainGridActivity.superFinish();
                } catch (Exception e) {
                    Log.e("moduleMainGridActivity finish 에러", e.toString());
                }


                Intent intent = new Intent(AtvModuleMainNew.this, AtvEnterCode.class);
                startActivity(intent);

                // 기존 this 를 finish 해 준다.
                finish();

                LogUtil.d("IHttpHandler bean : " + bean.toString());
                return null;
            }
        });
        // Submitted with cancelAndExecute rather than execute, as is getAppInfo.
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Logs out in SPUtil, blanks the user ID and password, sets the user number to -1 and resets
     * INIT_ACCESS_CODE to 0 in the spu.sys store.
     */
    private void clearStoredLogin() {
        SPUtil.getInstance().logOut(getContext());
        SPUtil.getInstance().setUserID(getContext(), "");
        SPUtil.getInstance().setUserPW(getContext(), "");
        SPUtil.getInstance().setUserNumber(getContext(), -1);
        SPUtil.getInstance().writeInt(getContext(), "spu.sys", "INIT_ACCESS_CODE", 0); // 초대코드를 초기화 시켜준다.
    }

    private void callApi_getAppInfo() {
        GPClient client = new GPClient(this);

        client.setUri("http://203.0.113.10/api/v1/app/2");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        // Failures are ignored, so the store URLs and the history link keep their earlier values.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {

            }
        });

        // 200 OK 시 처리
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // Here the decoded entity is a single object, not an array as in the other
                // requests.
                JSONObject keyword = (JSONObject) bean.get("entity");
                String version_android = JSONUtil.getString(keyword, "version_android");
                String href_android = JSONUtil.getString(keyword, "href_android");

                LogUtil.d("version_android : " + version_android);
                String version = CommonUtil.getCurrentVersion(getContext());

                LogUtil.d("version : " + version);

                // True only when the server's Android version compares greater than the installed
                // version according to CommonUtil.compareVersion.
                boolean hasNewerVersion = CommonUtil.compareVersion(version_android, version) > 0;

                android_store_url = JSONUtil.getString(keyword, "href_android");

                linkaddr = JSONUtil.getString(keyword, "my_history_link");

                int userNumber = SPUtil.getInstance().getUserNumber(getApplicationContext());
                // The stored user number is appended as text; after clearStoredLogin it would be
                // -1, giving a link ending in "-1".
                linkaddr = linkaddr.concat(String.valueOf(userNumber));

                LogUtil.d("linkaddr_main: " + linkaddr);

                iphone_store_url = JSONUtil.getString(keyword, "href_iphone");

                // 업데이트 안내 대화상자는 만들기만 하고 띄우지 않는다.
                if (hasNewerVersion) {
                    // The update dialog is built here; its positive button would open
                    // android_store_url as read at click time.
                    AlertDialog.Builder aDialog = new AlertDialog.Builder(AtvModuleMainNew.this);
                    aDialog.setTitle("알림")
                            .setMessage("업데이트가 존재합니다.\n새 버전을 설치하세요.")
                            .setPositiveButton("네", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent i = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(android_store_url));
                                        startActivity(i);
                                    } catch (Exception e) {
                                        LogUtil.e("ACTION_VIEW 에러: " + e.toString());
                                    }
                                }
                            });
                }

                // app_admin_id 저장
                int app_admin_id = JSONUtil.getInteger(keyword, "app_admin_id", 0);
                // Missing app_admin_id is saved as 0.
                SPUtil.getInstance().setAppAdminNumber(getBaseContext(), app_admin_id);

                // An empty href_android leaves the previously saved market URL in place.
                if (!FormatUtil.isNullorEmpty(href_android)) {
                    SPUtil.getInstance().setMarketUrl(getContext(), href_android);
                }

                JSONArray jaEvent = JSONUtil.getJSONArray(keyword, "events");
                JSONObject event = JSONUtil.getJSONObject(jaEvent, 0);
                JSONUtil.getString(event, "phone");
                JSONUtil.getString(keyword, "contact_phone");
                JSONUtil.getString(keyword, "contact_email");
                JSONUtil.getString(keyword, "contact_website");

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * 푸쉬 메시지 확인용...
     */
    private void checkPush() {
        Log.i("체크 푸쉬 인벤트", "호출");
        LogUtil.intent("checkPush", getIntent());

        // 푸쉬 종류에 따라 해당 화면으로 이동
        if ("ACTION_NOTIFY".equals(getIntent().getAction())) {
            String push_type_id = getIntent().getStringExtra("push_type_id");
            // Types "1" and "2" both open the talk detail screen and "3" opens the message talk
            // screen, each receiving a copy of all push extras; any other type opens nothing.
            if ("1".equals(push_type_id)) {
                Intent intent2 = new Intent();
                intent2.setAction("ACTION_NOTIFY");
                intent2.putExtras(getIntent().getExtras());
                intent2.setClass(this, AtvTalkDetail.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);

            } else if ("2".equals(push_type_id)) {
                Intent intent2 = new Intent();
                intent2.setAction("ACTION_NOTIFY");
                intent2.putExtras(getIntent().getExtras());
                intent2.setClass(this, AtvTalkDetail.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            } else if ("3".equals(push_type_id)) {
                Intent intent2 = new Intent();
                intent2.setAction("ACTION_NOTIFY");
                intent2.putExtras(getIntent().getExtras());
                intent2.setClass(this, AtvMessageTalk.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1111 reloads the event list and unread count; other results are ignored.
        if (requestCode == 1111) {
            // 이벤트 refresh
            callApi_getMyEventList();
            callApi_getMessageInfo(); // 메시지 카운트 가져오기
        }
    }

    private void callApi_getMyEventModuleCount() {
        GPClient client = new GPClient(this);

        client.setUri("http://203.0.113.10/api/v1/event/moduleCount");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == 401) {
                    Log.i("실패", "401에러");
                } else if (bean.getHttpStatus() == 400) {
                    // API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    // API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Log.i("기타에러", "");
                }
            }
        });

        // 200 OK 시 처리
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONArray jSONArray = (JSONArray) bean.get("entity");
                Log.i("AtvModuleMainNew 이벤트 모듈 카운트 jsonArray : ", jSONArray.toString());

                // Each entry pairs a module_id with the id of its newest content.
                int json_obj_cnt = jSONArray.length();
                Log.i("모듈 카운트 데이터 수", Integer.toString(json_obj_cnt));

                for (int i = 0; i < json_obj_cnt; i++) {
                    JSONObject json_obj = JSONUtil.getJSONObject(jSONArray, i);
                    if (json_obj != null) {
                        String obj_module_id = JSONUtil.getString(json_obj, "module_id");
                        String obj_last_id = JSONUtil.getString(json_obj, "id");
                        Log.i("모듈의 하위컨텐트의 마지막 id",obj_module_id+" : "+obj_last_id);
                        // The stored last_id and prev_last_id are read here only for logging;
                        // prev_last_id is not written in this class.
                        String last_id = SPUtil.getInstance().readString(AtvModuleMainNew.this, "spu.sys", "module_id:" + obj_module_id + "-last_id", "0");
                        String prev_last_id = SPUtil.getInstance().readString(AtvModuleMainNew.this, "spu.sys", "module_id:" + obj_module_id + "-prev_last_id", "0");

                        Log.i("기존에 저장된 모듈의 마지막 아이디","module_id:" + obj_module_id + "-last_id"+ last_id);
                        Log.i("기존에 저장된 모듈의 마지막 아이디의 이전아이디","module_id:" + obj_module_id + "-prev_last_id"+ prev_last_id);

                        // Overwrites the last id per module, e.g. module_id "7" with id "120"
                        // stores "120" under "module_id:7-last_id" in spu.sys.
                        SPUtil.getInstance().writeString(AtvModuleMainNew.this, "spu.sys", "module_id:" + obj_module_id + "-last_id", obj_last_id);
                    }
                }

                // Chained from this success handler, so the event pages load only after the module
                // ids are saved, and not at all if this request fails.
                callApi_getMyEventList();
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }
}
