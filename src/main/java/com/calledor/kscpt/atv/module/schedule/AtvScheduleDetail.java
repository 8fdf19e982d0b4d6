/*
 * Shows one schedule entry of an event, first from the JSON string in the launching intent and
 * then from the server's copy fetched by id. mJsonSchedule is the shared state: setData redraws
 * every view from it, and the info fetch, the register/unregister call and the alarm update each
 * rewrite it and then call setData again. The add/remove button toggles the user's registration on
 * the server. On success it arms or cancels a local AlarmManager broadcast keyed by the schedule
 * id. A Handler-driven ViewPager advances placeholder images every five seconds, and two other
 * areas open the speaker list and the session talk list using ids from the JSON.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.module.speaker.AtvSpeaker;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import com.calledor.kscpt.common.AlarmSetDTO;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.start.AlarmReceiver;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.MyViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvScheduleDetail extends AtvBase {

    private GImageView mImgModule = null;
    private TextView mTxtName2 = null;
    private TextView mTxtDate = null;
    private TextView mTxtLocation = null;
    private LinearLayout mBaseInfo = null;
    private LinearLayout mBaseSessionTalk = null;
    private TextView mTxtDesc = null;

    private LinearLayout mBaseSchedule = null;
    /**
     * Current schedule object that every view and click handler reads. It is replaced wholesale by
     * the info fetch, and its is_my_schedule key (0 or 1) is rewritten in place after register or
     * unregister.
     */
    private JSONObject mJsonSchedule = null;

    private ImageView mImgAdd = null;
    private TextView mTxtSchedule = null;

    private DBHelper mDbHelper = null;

    private TextView mTxtSpeaker = null;

    private int mEventID = 0;
    private int mModuleID = 0;
    /**
     * Taken from the JSON on each setData call, so callApi_getScheduleInfo uses the id from the
     * intent's JSON, since setData has run once before that call.
     */
    private int mScheduleID = 0;

    private String modulename = "";

    @Override
    protected boolean getBundle() {
        // Returns true only when a non-empty JSON string arrived. The other extras are read either
        // way and default to 0 or null when absent.
        boolean result = false;

        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");

        // Zero here later hides the add/remove button in init, unless the schedule is already
        // marked as the user's own.
        user_sch_id = getIntent().getIntExtra("user_sch_id", 0);
        LogUtil.i("user_sch_id: " + user_sch_id);

        // May be null, and init falls back to the generic detail title when it is null or empty.
        modulename = getIntent().getStringExtra("EXTRAS_MODULE_IDname");

        LogUtil.d(jsonStr);
        if (FormatUtil.isNullorEmpty(jsonStr) == false) {
            mJsonSchedule = JSONUtil.createObject(jsonStr);
            LogUtil.json(mJsonSchedule);
            result = true;
        }
        return result;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_module_schedule_detail);
    }

    @Override
    protected void findView() {
        this.mImgModule = (GImageView) findViewById(R.id.imgModule);
        this.mTxtName2 = (TextView) findViewById(R.id.txtName2);
        this.mTxtDate = (TextView) findViewById(R.id.txtDate);
        this.mTxtLocation = (TextView) findViewById(R.id.txtLocation);
        this.mTxtDesc = (TextView) findViewById(R.id.txtDesc);

        this.mBaseInfo = (LinearLayout) findViewById(R.id.baseInfo);
        this.mBaseSessionTalk = (LinearLayout) findViewById(R.id.baseSessionTalk);
        this.mBaseSchedule = (LinearLayout) findViewById(R.id.baseSchedule);
        this.mImgAdd = (ImageView) findViewById(R.id.imgAdd);
        this.mTxtSchedule = (TextView) findViewById(R.id.txtSchedule);

        this.mTxtSpeaker = (TextView) findViewById(R.id.txtSpeaker);

        // The pager is looked up here because init and setData use it. The single image stays
        // hidden until setData finds a photo_1 value.
        vpMainImagePager = (MyViewPager) findViewById(R.id.vpMainImagePager);
        mImgModule.setVisibility(View.GONE);
    }

    private MyViewPager vpMainImagePager = null;
    private ImageViewPagerAdapter mainImagePagerAdapter = null;

    @Override
    protected void init() {
        mDbHelper = new DBHelper(this);
        mTxtTopTitle.setVisibility(View.VISIBLE);
        LogUtil.i("modulename:" + modulename);
        if (modulename != null && modulename.length() > 0) {
            mTxtTopTitle.setText(modulename);
        } else {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));
        }
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        int back_button_bg_yn = 1;
        if (back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

        mainImagePagerAdapter = new ImageViewPagerAdapter();
        vpMainImagePager.setAdapter(mainImagePagerAdapter);

        getDisplaySize();
        // Keeps a 480:267 ratio against mDeviceSize[0], which getDisplaySize has just filled. For
        // example, 1080 gives 1080 / 480 × 267 = 600.75, cast to 600.
        mImgModule.getLayoutParams().height = (int)(((double)mDeviceSize[0] / 480d) * 267d);

        if (user_sch_id == 0) {
            mBaseSchedule.setVisibility(View.GONE);
        }

        // Runs after the user_sch_id check, so an entry already marked as the user's own shows the
        // button even when user_sch_id is 0.
        if (JSONUtil.getInteger(mJsonSchedule, "is_my_schedule", 0) == 1) {
            mBaseSchedule.setVisibility(View.VISIBLE);
        }

        // Draws the intent's copy right away so the screen is filled before the server reply
        // arrives. That reply then calls setData again.
        setData();

        callApi_getScheduleInfo();
    }

    private void setData() {
        // Without a default, so whatever JSONUtil.getInteger returns for a missing id becomes the
        // id used in the info request URI.
        mScheduleID = JSONUtil.getInteger(mJsonSchedule, "id");
        mTxtName2.setText(JSONUtil.getString(mJsonSchedule, "name", ""));
        // The line reads date, begin_at ~ end_at, and each missing part becomes an empty string.
        mTxtDate.setText(JSONUtil.getString(mJsonSchedule, "date", "") + "," + JSONUtil.getString(mJsonSchedule, "begin_at", "") + " ~ " + JSONUtil.getString(mJsonSchedule, "end_at", ""));
        mTxtLocation.setText(JSONUtil.getString(mJsonSchedule, "location", ""));
        mTxtDesc.setText(JSONUtil.getString(mJsonSchedule, "desc", ""));
        mTxtSpeaker.setText(LangUtil.getStringFromRes(getContext(), R.string.speaker));

        String photo_1 = JSONUtil.getString(mJsonSchedule, "photo_1");
        // When photo_1 exists, the single remote image replaces the pager: the image is shown with
        // center-crop and the pager is hidden.
        if (!FormatUtil.isNullorEmpty(photo_1)) {
            mImgModule.setVisibility(View.VISIBLE);
            mImgModule.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The relative photo path is appended to a fixed host prefix. The raw path is passed
            // as the second argument.
            mImgModule.setImageURL("http://203.0.113.10" + photo_1, photo_1);
            vpMainImagePager.setVisibility(View.GONE);
        }

        // The button's background, icon, label and text color all follow the 0/1 flag, so every
        // path that flips the flag must call setData afterwards to keep the button in step.
        if (JSONUtil.getInteger(mJsonSchedule, "is_my_schedule", 0) == 0) {
            mBaseSchedule.setBackgroundResource(R.drawable.btn_schedule);
            mImgAdd.setImageResource(R.drawable.ic_add);
            mTxtSchedule.setText(LangUtil.getStringFromRes(getContext(), R.string.add_schedule));
            mTxtSchedule.setTextColor(0xFF9DC6DF);
        } else {
            mBaseSchedule.setBackgroundResource(R.drawable.btn_schedule_minus);
            mImgAdd.setImageResource(R.drawable.ic_minus);
            mTxtSchedule.setText(LangUtil.getStringFromRes(getContext(), R.string.remove_schedule));
            mTxtSchedule.setTextColor(0xFF5A5A5A);
        }

        ArrayList<String> photo_url = new ArrayList<String>();

        // The loop always fills the list with the strings "0", "1" and "2". setImageView later
        // parses these as integers and maps them to bundled placeholder drawables.
        for (int urli = 0; urli < 3; urli++) {
            String url = urli + "";
            if ("".equals(url) || url == null) {
            } else {
                photo_url.add(url);
            }
        }

        if (photo_url.size() > 0) {
            // Rebuilds the pager on every setData call. setViewPagerAdapter clears the previous
            // pages and timer, so repeated redraws do not stack images or timers.
            setViewPagerAdapter(getContext(), photo_url);
        } else {
            vpMainImagePager.setVisibility(View.GONE);
            mImgModule.setVisibility(View.VISIBLE);
            mImgModule.setImageResource(R.drawable.img_module_no);
        }
    }

    private void callApi_getScheduleInfo() {

        final GPClient client = new GPClient(this, 200);

        // Uses mScheduleID from the first setData pass. The "_method" parameter below asks for
        // GET.
        client.setUri("http://203.0.113.10/api/v1/schedule" + "/" + mScheduleID);

        client.addParameter("_method", "GET");
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {

            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The reply's entity object becomes the new schedule. Its boolean bookmark is
                // turned into the 0/1 is_my_schedule flag that setData and the button click
                // handler expect.
                JSONObject json = (JSONObject) bean.get("entity");

                boolean bookmark = JSONUtil.getBoolean(json, "bookmark", false);

                if (bookmark == true) {
                    JSONUtil.put(json, "is_my_schedule", 1);
                } else {
                    JSONUtil.put(json, "is_my_schedule", 0);
                }

                // The whole object is replaced, so any keys in the intent's JSON that the server
                // does not return are dropped from here on.
                mJsonSchedule = json;
                Log.i("서버에서 받은 스케쥴상세정보 ", mJsonSchedule.toString());
                setData();
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBaseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The speakers value is read as a string and parsed into an array, then sent on as
                // a string for the speaker screen to parse again.
                JSONArray speakers = JSONUtil.createArray(JSONUtil.getString(mJsonSchedule, "speakers"));

                Intent intent = new Intent(getApplicationContext(), AtvSpeaker.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXTRAS_TYPE", AtvSpeaker.TYPE_SCHEDULE);
                intent.putExtra("EXTRAS_JSON_STRING", speakers.toString());
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_SCHEDULE_ID", mScheduleID);
                startActivity(intent);
            }
        });

        mBaseSessionTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AtvTalkList.class);
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);

                // The talk list gets the schedule's own module_id (0 if missing) rather than
                // mModuleID from the intent. The schedule id is passed as the component id with
                // type "schedule".
                int schedule_module_id = JSONUtil.getInteger(mJsonSchedule,
                        "module_id", 0);

                intent.putExtra("EXTRAS_MODULE_ID", schedule_module_id);
                intent.putExtra("EXTRAS_TITLE", "Session Talk");
                intent.putExtra("EXTRAS_COMPONENT_ID",
                        JSONUtil.getInteger(mJsonSchedule, "id", 0));
                intent.putExtra("EXTRAS_COMPONENT_TYPE", "schedule");

                startActivity(intent);
            }
        });

        mBaseSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing flag counts as 0, so the tap registers; a flag of 1 unregisters.
                if (JSONUtil.getInteger(mJsonSchedule, "is_my_schedule", 0) == 0) {
                    callApi_getScheduleRegister(true);
                } else {
                    callApi_getScheduleRegister(false);
                }
            }
        });
    }

    private void callApi_getScheduleRegister(final boolean isAdd) {

        final GPClient client = new GPClient(this, 200);

        if (isAdd) {
            // The id is read from mJsonSchedule at call time, so after the info fetch it is the
            // server's id. Only the last path segment differs between adding and removing.
            client.setUri("http://203.0.113.10/api/v1/schedule" + "/" + JSONUtil.getInteger(mJsonSchedule, "id", 0) + "/register");
        } else {
            client.setUri("http://203.0.113.10/api/v1/schedule" + "/" + JSONUtil.getInteger(mJsonSchedule, "id", 0) + "/unregister");
        }

        client.addParameter("_method", "GET");
        client.addProgress();
        client.setDecoder(new GJSONDecoder(3));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // Only 401 and any status other than 400 and 500 show a toast. For 400 and 500 the
                // flag stays as it was and the button is not redrawn.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                } else if (bean.getHttpStatus() == 400) {
                    // API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + 400);
                } else if (bean.getHttpStatus() == 500) {
                    // API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + 500);
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                if (isAdd) {
                    // The flag is flipped before setData so the button shows its new state.
                    // updateScheduldeAfterProc then sets the same flag again and redraws a second
                    // time.
                    JSONUtil.put(mJsonSchedule, "is_my_schedule", 1);
                    Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.added));
                } else {
                    JSONUtil.put(mJsonSchedule, "is_my_schedule", 0);
                    Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.deleted));
                }
                setData();
                updateScheduldeAfterProc(isAdd);

                // RESULT_OK tells the calling screen that the registration changed.
                setResult(RESULT_OK);

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }


    /**
     * 스케줄 관련 업데이트 (지우거나, 알람을 등록할경우 사용됨)
     *
     * @param isAdd 추가일경우 true
     */
    public void updateScheduldeAfterProc(boolean isAdd) {
        // Adding drops any older alarm for this schedule first, then arms a new one from the first
        // alarm setting. Removing only cancels.
        if (isAdd) {
            int schedule_id = JSONUtil.getInteger(mJsonSchedule, "id", 0);

            // A positive value means a stored alarm setting exists, so a pending broadcast may
            // already be armed for this schedule.
            int my_alarm_setting = mDbHelper.getScheduleAlarm(schedule_id);

            if (my_alarm_setting > 0) {
                try {
                    AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(this, AlarmReceiver.class);
                    intent.putExtra("type", "alarm");
                    intent.putExtra("schedule_id", schedule_id);
                    // A PendingIntent is matched by its target component, action and request code,
                    // not by its extras. Using schedule_id as the request code therefore lets this
                    // lookup and cancel find the alarm armed below without repeating its message
                    // extras.
                    PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, intent, 0);
                    mManager.cancel(sender);
                } catch (Exception e) {
                    Log.e("알람 등록 취소 에러 ", e.toString());
                }
            }

            //사용자가설정한알람설정정보
            int alarm_set_no = AlarmSetDTO.getAlarmSetList().get(0).getNo();
            // These fields fill the notification text the receiver gets in the "message" extra.
            String sch_name = JSONUtil.getString(mJsonSchedule, "name", "");
            String sch_loc = JSONUtil.getString(mJsonSchedule, "location", "");
            String date = JSONUtil.getString(mJsonSchedule, "date", "");
            String begin_at = JSONUtil.getString(mJsonSchedule, "begin_at", "");
            String end_at = JSONUtil.getString(mJsonSchedule, "end_at", "");
            String message = "알림:" + sch_name + "이 " + sch_loc + "에서" + " " + begin_at + "에" + " " + "시작합니다.";
            AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("type", "alarm");
            intent.putExtra("schedule_id", schedule_id);
            intent.putExtra("message", message);
            intent.putExtra("push_type_id", "11");
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so
            // re-adding the same schedule refreshes the message instead of keeping an old one.
            PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = Calendar.getInstance();
            Calendar now_calendar = Calendar.getInstance();
            Log.i("일정 ", date + " " + begin_at + " " + end_at);
            // Builds date, a space, begin_at and ":00", so a begin_at in hours and minutes becomes
            // a full time with seconds for DBHelper to shift by the chosen alarm setting.
            String start_date = date + " " + begin_at + ":" + "00";
            try {
                String alarm_start_time = mDbHelper.getAlarmTimeTrans(start_date, alarm_set_no);

                // The shifted time is read by fixed positions as year (4 digits), month, day, hour
                // and minute (2 digits each). The returned string must therefore have at least 12
                // leading digits in that order.
                String ssYear2 = alarm_start_time.substring(0, 4);
                String ssMonth2 = alarm_start_time.substring(4, 6);
                String ssDay2 = alarm_start_time.substring(6, 8);
                String ssHour2 = alarm_start_time.substring(8, 10);
                String ssMinute2 = alarm_start_time.substring(10, 12);

                int iiYear2 = Integer.parseInt(ssYear2);
                int iiMonth2 = Integer.parseInt(ssMonth2);
                int iiDay2 = Integer.parseInt(ssDay2);
                int iiHour2 = Integer.parseInt(ssHour2);
                int iiMinute2 = Integer.parseInt(ssMinute2);

                // Calendar months start at 0, hence the minus one: a month field of 05 becomes
                // index 4.
                calendar.set(iiYear2, iiMonth2 - 1, iiDay2, iiHour2, iiMinute2, 0);
                calendar.add(Calendar.SECOND, 0);
                // Only a future trigger time is armed. If the time has already passed, nothing is
                // scheduled and no error is shown.
                if (now_calendar.getTimeInMillis() < calendar.getTimeInMillis()) {
                    mManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                }
            } catch (Exception e) {
            }
            JSONUtil.put(mJsonSchedule, "is_my_schedule", 1);
        } else {
            int schedule_id = JSONUtil.getInteger(mJsonSchedule, "id", 0);
            // On removal, the pending alarm is cancelled first, also the one that adding armed
            // without storing a setting. Then the local row is reset and the in-memory flag is
            // cleared, so setData redraws the button as "add".
            try {
                AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(this, AlarmReceiver.class);
                intent.putExtra("type", "alarm");
                intent.putExtra("schedule_id", schedule_id);
                PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, intent, 0);
                mManager.cancel(sender);
            } catch (Exception e) {
                Log.e("알람 등록 취소 에러 ", e.toString());
            }

            // The local database row for this schedule is reset so the stored alarm check in the
            // add path finds no setting for it next time.
            mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(mJsonSchedule, "id", 0), 0, 0);

            JSONUtil.put(mJsonSchedule, "is_my_schedule", 0);
        }

        // Redraws the button from the flag just written; both branches end with it set.
        setData();

        setResult(RESULT_OK);
    }


    private Handler mMainImageHandler = new Handler();
    private Runnable mMainImageRunnable = new Runnable() {
        public void run() {
            // Moves one page forward and wraps to the first page after the last. With 3 pages and
            // current index 2, 2 + 1 >= 3 selects page 0. The runnable does not repost itself; the
            // page-change listener below schedules the next run.
            int currnetIdx = vpMainImagePager.getCurrentItem();
            int countAll = mainImagePagerAdapter.getCount();
            // An empty adapter leaves the pager where it is, so nothing is scheduled again and the
            // rotation stops.
            if (countAll != 0) {
                LogUtil.e(currnetIdx + 1);
                if (currnetIdx + 1 >= countAll) {
                    vpMainImagePager.setCurrentItem(0, true);
                } else {
                    vpMainImagePager.setCurrentItem(currnetIdx + 1, true);
                }
            }
        }

    };

    public void setViewPagerAdapter(Context context, ArrayList<String> data) {

        // Clears any pending advance before rebuilding, so a timer from an earlier set of pages
        // cannot fire against the new one.
        mMainImageHandler.removeCallbacks(mMainImageRunnable);

        // Keeps up to ten pages on each side alive, so with three placeholders every page view
        // stays built.
        vpMainImagePager.setOffscreenPageLimit(10);
        if (data == null || data.size() == 0) {
            vpMainImagePager.setVisibility(View.GONE);
        } else {
            mainImagePagerAdapter.clear();

            // The adapter can ask for a page image again, and this redraws it with the same
            // url-to-drawable mapping used when the page was first added.
            mainImagePagerAdapter.setOnReLoadListener(new ImageViewPagerAdapter.IReLoadListener() {
                @Override
                public void onReLoad(GImageView imgBanner, String img_url, String link) {
                    setImageView(imgBanner, img_url);
                }
            });

            for (int i = 0; i < data.size(); i++) {
                String img_url = data.get(i);

                GImageView imageView = new GImageView(getContext());
                setImageView(imageView, img_url);

                // Each image view is stored with its url string. The reload listener gets that url
                // back.
                mainImagePagerAdapter.add(imageView, img_url);
            }

            vpMainImagePager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                            mMainImageHandler
                                    .removeCallbacks(mMainImageRunnable);
                            // Any page change, whether manual or from the runnable, restarts the
                            // five-second countdown. This keeps the automatic rotation going.
                            mMainImageHandler.postDelayed(mMainImageRunnable,
                                    5000);

                            LogUtil.d(position);
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // While a swipe is in progress the timer is cancelled. It is restarted
                            // only when the offset returns to exactly 0, meaning the page has
                            // settled.
                            mMainImageHandler
                                    .removeCallbacks(mMainImageRunnable);
                            if (positionOffset == 0f) {
                                mMainImageHandler.postDelayed(
                                        mMainImageRunnable, 5000);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }
                    });
            // Starts at the first page and arms the first advance. The listener keeps later
            // advances going.
            vpMainImagePager.setCurrentItem(0);
            mMainImageHandler.removeCallbacks(mMainImageRunnable);
            mMainImageHandler.postDelayed(mMainImageRunnable, 5000);
        }
    }

    private void setImageView(GImageView imageView, String url) {

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Clears the callback and tag left from earlier use, since the adapter can call this again
        // on a view it already holds.
        imageView.setCallback(null);
        imageView.setTag(null);
        LogUtil.i("url: " + url + ":" + Integer.parseInt(url));
        // The url must be a decimal integer, or Integer.parseInt throws NumberFormatException. 0,
        // 1 and 2 map to three placeholders and 3 or more to the banner image. A negative value
        // matches no case, so it only gets the tag.
        if (Integer.parseInt(url) < 3) {
            switch (Integer.parseInt(url)) {
                case 0:
                    imageView.setImageResource(R.drawable.img_module_no1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.img_module_no2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.img_module_no3);
                    break;
            }
            imageView.setTag(url);
        } else {
            imageView.setTag(url);
            imageView.setImageResource(R.drawable.banner_quick);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the queued advance so the runnable cannot touch the pager after the activity is
        // gone.
        mMainImageHandler.removeCallbacks(mMainImageRunnable);
        super.onDestroy();
    }

    /**
     * Set from the "user_sch_id" intent extra in getBundle. It is read only in init to decide
     * whether the add/remove button starts hidden.
     */
    int user_sch_id = 0;
}
