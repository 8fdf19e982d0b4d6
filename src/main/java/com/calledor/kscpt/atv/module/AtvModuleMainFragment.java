/*
 * Shows the main screen of one event: a header with title, date, place and rotating event photos
 * read from the local database, a grid of module tiles fetched from the server and laid out three
 * per row, and a timed banner strip. onCreateView finds and sizes the views, then init binds the
 * header, hides the invite and attendance buttons and starts the module request. That request's
 * success handler filters the modules by type and user level, builds the rows and only then starts
 * the banner request. Two Handler/Runnable pairs advance the two pagers; page listeners reschedule
 * them, onStart posts them and onStop removes them. Tapping a tile opens a screen or makes a
 * follow-up request based on the module type, and clears that module's new-item marker in shared
 * preferences.
 */
package com.calledor.kscpt.atv.module;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.module.attendance.AtvAttendance;
import com.calledor.kscpt.atv.module.attendance.AtvAttendanceUserInfo;
import com.calledor.kscpt.atv.module.booth.AtvBooth;
import com.calledor.kscpt.atv.module.map.AtvSketchMap;
import com.calledor.kscpt.atv.module.media.AtvMediaMain;
import com.calledor.kscpt.atv.module.notice.AtvNotice;
import com.calledor.kscpt.atv.module.photo.AtvPhotoMain;
import com.calledor.kscpt.atv.module.schedule.AtvMySchedule;
import com.calledor.kscpt.atv.module.schedule.AtvSchedule;
import com.calledor.kscpt.atv.module.speaker.AtvSpeaker;
import com.calledor.kscpt.atv.module.sponsor.AtvModuleSponsor;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.MyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * 모듈 메인 프레그먼트
 */
public class AtvModuleMainFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so one value is shared by every instance of this fragment; only onPauseImageThread
     * and onResumeImageThread read or write thread, runnable and Animation.
     */
    private static Thread thread = null;
    private static Runnable runnable = null;
    private static boolean Animation = false;
    /**
     * Set in onCreateView; options holds the cache and decode settings built there.
     */
    ImageLoader imageLoader;
    DisplayImageOptions options;
    private static int mPosition = 1;
    /** 타이틀 */
    private GImageView mImgModule = null;
    private View mBaseTopInfo = null;
    private TextView mTxtTitle = null;
    private TextView mTxtDate = null;
    private TextView mTxtPlace = null;
    private LinearLayout mBaseModuleBody = null;
    private Button btnInvite = null;
    private Button btnAttendance = null;
    /**
     * Module list that drives the tile grid and the sibling lookups in goModule. The constructor
     * sets it, and a successful module request replaces it with the filtered server array.
     */
    private JSONArray mModuleArray = null;
    /**
     * Event JSON given to the constructor; goModule stores it as the selected event and hands it
     * to the attendance user-info screen.
     */
    private JSONObject mJson = new JSONObject();
    private int mEventID = 0;
    private ViewPager mBannerPager = null;
    private ImageViewPagerAdapter mBannerPagerAdapter = null;
    private MyViewPager vpMainImagePager = null;
    private ImageViewPagerAdapter mainImagePagerAdapter = null;
    private LinearLayout.LayoutParams mImgParam = null;
    private View mBase = null;
    /**
     * Filled from ImageUtil.getDisplaySize; init and the module row builder use index 0 as the
     * width that sets view heights.
     */
    protected int[] mDeviceSize = null;
    private JSONObject mUserInfo = null;
    private JSONArray mUserList = null;
    private String eventName = "";
    /**
     * Read from SPUtil in onCreateView; 1 selects the plain name and location fields, and any
     * other value selects the _en fields.
     */
    protected int mLanguageType = 0;
    protected Handler handler = null;
    /**
     * Set from the event row's phone field on every initDataBinding call.
     */
    String phone = null;
    /**
     * Each of these four reads a static field of its activity class when the fragment is
     * constructed, so it holds whatever instance was stored there at that moment.
     */
    AtvEventMyEvent myeventActivity = AtvEventMyEvent.myeventActivity;
    AtvModuleMain moduleMainActivity = AtvModuleMain.moduleMainActivity;
    AtvModuleMainNew moduleMainNewActivity = AtvModuleMainNew.moduleMainNewActivity;
    AtvModuleMainGrid moduleMainGridActivity = AtvModuleMainGrid.moduleMainGridActivity;

    /**
     * Created lazily by getDBHelper, though onCreateView always replaces it with a fresh helper.
     */
    private DBHelper mDbHelper = null;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so banner steps
     * run on that thread.
     */
    private Handler mBannerHandler = new Handler();
    /**
     * Moves the banner pager one page forward. It never reposts itself: the next step is scheduled
     * by the pager's page listeners, so each page change is what keeps the rotation going.
     */
    private Runnable mBannerRunnable = new Runnable() {

        @Override
        public void run() {
            int currnetIdx = mBannerPager.getCurrentItem();
            int countAll = mBannerPagerAdapter.getCount();
            if (countAll != 0) {
                LogUtil.e(currnetIdx + 1);
                // Wraps at the end without animation. Example: with 3 pages and current index 2,
                // 2+1 >= 3 sends the pager to page 0 instantly; from index 1 it slides to 2.
                if (currnetIdx + 1 >= countAll) {
                    mBannerPager.setCurrentItem(0, false);
                } else {
                    mBannerPager.setCurrentItem(currnetIdx + 1, true);
                }
            }
        }


    };
    /**
     * Same pattern for the header photo pager. Unlike the banner, the wrap back to page 0 is
     * animated.
     */
    private Handler mMainImageHandler = new Handler();
    private Runnable mMainImageRunnable = new Runnable() {

        @Override
        public void run() {
            int currnetIdx = vpMainImagePager.getCurrentItem();
            int countAll = mainImagePagerAdapter.getCount();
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

    /**
     * Leaves mModuleArray null, mJson empty and mEventID 0, so the event id used by the database
     * and server calls is 0 unless set another way.
     */
    public AtvModuleMainFragment() {
    }

    /**
     * Stores the event JSON, the initial module list and the event id that every later call uses.
     */
    public AtvModuleMainFragment(JSONObject jsonobject, JSONArray json_module_arr, int event_id) {
        mJson = jsonobject;
        mModuleArray = json_module_arr;
        mEventID = event_id;
    }

    /**
     * Shared application object; bindingModule writes the finding module's id into its
     * contact_module_id.
     */
    MainApplication mainapp = MainApplication.application;

    /**
     * Creates the helper on first use and then returns the same instance.
     */
    private DBHelper getDBHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }

        return mDbHelper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the database helper, language and display size must be set before
        // init runs, because init sizes views from mDeviceSize and initDataBinding reads the
        // database.
        Log.i("AtvModuleMainFragment", "onCreateView" + Integer.toString(mEventID));

        /**
        *  디비생성
        * */
        mDbHelper = new DBHelper(getActivity());

        /**
         *  언어
         * */
        this.mLanguageType = SPUtil.getInstance().getLanguageType(getActivity());


        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Only index 0 of this array is read later, as the width that sets the banner, header and
        // module row heights.
        this.mDeviceSize = ImageUtil.getDisplaySize(getActivity());

        // Inflated without a parent; the fragment manager attaches the returned root after this
        // method returns.
        this.mBase = inflater.inflate(R.layout.atv_module_main_fragment, null);

        //타이틀 이미지
        mImgModule = (GImageView) mBase.findViewById(R.id.imgModule);
        mImgModule = (GImageView) mBase.findViewById(R.id.imgModule);
        //타이틀 레이아웃
        mBaseTopInfo = (View) mBase.findViewById(R.id.baseTopInfo);
        //타이틀 (행사 이름)
        mTxtTitle = (TextView) mBase.findViewById(R.id.txtTitle);
        //날짜
        mTxtDate = (TextView) mBase.findViewById(R.id.txtDate);
        //장소
        mTxtPlace = (TextView) mBase.findViewById(R.id.txtPlace);
        //모듈영역
        mBaseModuleBody = (LinearLayout) mBase.findViewById(R.id.baseModuleBody);
        //배너영역
        mBannerPager = (ViewPager) mBase.findViewById(R.id.pagerBanner);
        btnInvite = (Button) mBase.findViewById(R.id.btnInvite);
        btnAttendance = (Button) mBase.findViewById(R.id.btnAttendance);
        //메인이미지영역
        vpMainImagePager = (MyViewPager) mBase.findViewById(R.id.vpMainImagePager);


        // Hidden until initDataBinding finds no photos, at which point the header image is shown
        // with a placeholder instead of the photo pager.
        mImgModule.setVisibility(View.GONE);

        handler = new Handler();

        imageLoader = ImageLoader.getInstance();
        // Caches decoded images on disk and in memory and decodes them as RGB_565, which uses two
        // bytes per pixel instead of the four that ARGB_8888 needs.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Must run after every findViewById above, because init sets layout heights on these views
        // and attaches adapters to them.
        this.init();
        return this.mBase;
    }


    /**
     * Sets up both pagers and their heights, binds the header from the local database, sets the
     * button visibility and the invite action, and finally starts the module request.
     */
    public void init() {
        mBannerPagerAdapter = new ImageViewPagerAdapter();
        mBannerPager.setAdapter(this.mBannerPagerAdapter);
        // Banner height is 12% of the width, truncated. Example: a width of 1080 gives 129.6,
        // which becomes 129 px.
        mBannerPager.getLayoutParams().height = (int) (this.mDeviceSize[0] * 0.12);


        mainImagePagerAdapter = new ImageViewPagerAdapter();
        vpMainImagePager.setAdapter(this.mainImagePagerAdapter);
        // Keeps a 480:267 ratio for the header. Example: a width of 1080 gives 1080/480*267 =
        // 600.75, so 600 px, and the image, top info block and photo pager all get that height.
        int titleImgHeiget = (int) (this.mDeviceSize[0] / 480d * 267d);
        mImgModule.getLayoutParams().height = titleImgHeiget;
        mBaseTopInfo.getLayoutParams().height = titleImgHeiget;
        vpMainImagePager.getLayoutParams().height = titleImgHeiget;
        // Binds the header before any network work. onResume calls this again, so on first display
        // the header is bound twice.
        this.initDataBinding();

        /**
         *  이벤트 초대 버튼 표시 여부
         * */
        int invite_yn = 0;
        // The flag is a local 0 here, so this branch hides the invite button.
        if (invite_yn == 0) {
            btnInvite.setVisibility(View.GONE);
        } else {
            btnInvite.setVisibility(View.VISIBLE);
        }
        /**
         *  출석체크버튼
         */
        int attendance_yn = 0;
        if (attendance_yn == 0) {
            btnAttendance.setVisibility(View.GONE);
        } else {
            btnAttendance.setVisibility(View.VISIBLE);
        }
        // Builds the share text from eventName, which initDataBinding sets in the current
        // language, followed by the market URL stored in SPUtil, and offers it through a system
        // chooser.
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "";
                String market_url = SPUtil.getInstance().getMarketUrl(getActivity());
                String inviteMsg = String.format("[%s]에서 귀하를 초대합니다.\n구글플레이에서 다운받기>", eventName);

                url += market_url;

                Intent msg = new Intent(Intent.ACTION_SEND);
                // Marks the share task so it is cleared when the app's task is reset from the
                // launcher.
                msg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                msg.putExtra(Intent.EXTRA_TEXT, inviteMsg + "\n" + url);
                msg.setType("text/plain");
                startActivity(Intent.createChooser(msg, LangUtil.getStringFromRes(getActivity(), R.string.invite)));
            }
        });
        // Only the module list is requested here; the banner request starts from this request's
        // success handler.
        this.callApi_getEventModuleList();
    }

    /***
     * 최초 데이터 바인딩 (상단 정보, 메인 이미지)
     */
    private void initDataBinding() {
        // Reads the event row from the local database and fills the header text, the invite name,
        // the phone field and the photo pager.
        Log.i("모듈메인프래그먼트", "initDataBinding event_id = " + Integer.toString(mEventID));


        // The first element of this array is taken as the event row.
        JSONArray moduleArray = getDBHelper().getEventInfo(mEventID);


        LogUtil.i("모듈메인프래그먼트 moduleArray:" + moduleArray.toString());
        String jsonStr = "";
        try {
            // If the array is empty, get(0) throws, the exception is printed, and jsonStr stays
            // empty before it is parsed.
            jsonStr = moduleArray.get(0).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject mEventInfoJson = JSONUtil.createObject(jsonStr);


        /**
         *  모듈상단 이미지 최초 표시
         * */
        String photo_1_thumb = JSONUtil.getString(mEventInfoJson, "photo_1");

        // photo_1 is a server-relative path; the fixed server host is prepended to it below.
        LogUtil.d("photo_1_thumb : " + photo_1_thumb);
        if (FormatUtil.isNullorEmpty(photo_1_thumb)) {
            mImgModule.setImageResource(R.drawable.img_module_no);
        } else {
            this.mImgModule.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The second argument passes the raw relative path alongside the full URL.
            mImgModule.setImageURL("http://203.0.113.10" + photo_1_thumb, photo_1_thumb);
        }

        String begin_at = JSONUtil.getString(mEventInfoJson, "begin_at");
        String end_at = JSONUtil.getString(mEventInfoJson, "end_at");
        // Removes every occurrence of begin_at's first five characters from end_at, so a leading
        // part shared with begin_at is not shown twice in the range. begin_at must have at least
        // five characters, or substring throws.
        end_at = end_at.replace(begin_at.substring(0, 5), "");
        phone = JSONUtil.getString(mEventInfoJson, "phone");

        mTxtDate.setText(begin_at + " ~ " + end_at);
        // 1 shows the name and location fields; any other language type shows their _en variants.
        // The same choice sets eventName for the invite message.
        if (mLanguageType == 1) {
            this.mTxtTitle.setText(JSONUtil.getString(mEventInfoJson, "name", ""));
            this.mTxtPlace.setText(JSONUtil.getString(mEventInfoJson, "location", ""));
            eventName = JSONUtil.getString(mEventInfoJson,"name","");
        } else {
            this.mTxtTitle.setText(JSONUtil.getString(mEventInfoJson, "name_en", ""));
            this.mTxtPlace.setText(JSONUtil.getString(mEventInfoJson, "location_en", ""));
            eventName = JSONUtil.getString(mEventInfoJson,"name_en","");
        }




        ArrayList<String> photo_url = new ArrayList<>();

        // Collects the keys photo_0 through photo_3 in order and skips any that are empty or
        // missing. photo_1 is read here as well as by the header image above.
        for (int i = 0; i < 4; i++) {
            String url = JSONUtil.getString(mEventInfoJson, "photo_" + i, "");
            // "".equals(null) is false, so a null URL passes the first test and is then rejected
            // by the null check.
            if (!"".equals(url) && url != null) {
                photo_url.add(url);
            }
        }
        // With at least one photo the pager shows them; otherwise the pager is hidden and the
        // header image shows the placeholder.
        if (photo_url.size() > 0) {
            setViewPagerAdapter(getActivity(), photo_url);

        } else {
            vpMainImagePager.setVisibility(View.GONE);
            mImgModule.setVisibility(View.VISIBLE);
            mImgModule.setImageResource(R.drawable.img_module_no);
        }
    }

    /***
     * 배너 설정
     */
    private void setDataBanner() {


        // Builds the banner from the locally stored list for this event; setDataBanner(JSONArray)
        // applies the same logic to a server response.
        JSONArray bannerArray = getDBHelper().getEventBannerList(mEventID);


       Log.i("모듈메인프래그먼트 setDataBanner bannerArray", bannerArray.toString() + " mEventID " + mEventID);
        String jsonStr = "";
        try {
            // An empty list makes get(0) throw; the exception is printed and jsonStr stays empty.
            jsonStr = bannerArray.get(0).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }



        JSONObject mEventInfoJson = JSONUtil.createObject(jsonStr);

        String photo_1_url = JSONUtil.getString(mEventInfoJson, "photo_1");



        // Cancels any pending step before the adapter is cleared, so the runnable cannot advance a
        // pager that is being rebuilt.
        mBannerHandler.removeCallbacks(mBannerRunnable);
        // Keeps up to ten pages on each side alive, so banners stay loaded while they rotate.
        mBannerPager.setOffscreenPageLimit(10);
        if (bannerArray != null && bannerArray.length() != 0) {
            mBannerPagerAdapter.clear();
            // Lets the adapter rebind a recreated image view from its stored item JSON, using the
            // same image and link handling as the loop below.
            mBannerPagerAdapter.setOnReLoadJsonListener(new ImageViewPagerAdapter.IReLoadJsonListener() {

                @Override
                public void onReLoad(GImageView imageView, JSONObject json) {
                    LogUtil.d("배너 리로딩 : " + json.toString());
                    setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String href = JSONUtil.getString(json, "href", "", false);
                            if (!FormatUtil.isNullorEmpty(href)) {
                                if (!href.startsWith("http://") && !href.startsWith("https://")) {
                                    href = "http://" + href;
                                }

                                // Any failure to start the viewer, for example when no app handles
                                // the link, is caught and ignored.
                                try {
                                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(href)));
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            });
            // Each banner gets its own image view. Its click opens the banner's href, normalised
            // the same way as in the reload listener.
            for (int i = 0; i < bannerArray.length(); i++) {
                final JSONObject json = JSONUtil.getJSONObject(bannerArray, i);
                final GImageView imageView = new GImageView(getActivity());

                setImageView(imageView, JSONUtil.getString(json, "banner", "", false));

                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String href = JSONUtil.getString(json, "href", "", false);
                        if (!FormatUtil.isNullorEmpty(href)) {
                            if (!href.startsWith("http://") && !href.startsWith("https://")) {
                                href = "http://" + href;
                            }

                            try {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(href)));
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                // Stores the view with its image URL and full JSON; the page listener later reads
                // that JSON back with getItemJson.
                mBannerPagerAdapter.add(imageView, JSONUtil.getString(json, "banner", "", false), json, " ");
            }

             // Timing for the next step comes from the selected banner. The time field is read
             // first but then overwritten by module.properties.delay in seconds times 1000.
             // Example: a delay of 5 gives 5000 ms, and a missing delay gives the default 1, so
             // 1000 ms.
             mBannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 10000);
                    LogUtil.d("time : " + time);

                    /**
                     * 모듈 정보 가져오기
                     */
                    JSONObject json = mBannerPagerAdapter.getItemJson(position);
                    LogUtil.d("json : " + json.toString());

                    JSONObject jsonModule = JSONUtil.getJSONObject(json, "module");

                    time = JSONUtil.getInteger(JSONUtil.getJSONObject(jsonModule, "properties"), "delay", 1) * 1000;
                    LogUtil.d("jsonProperties time : " + time);

                    // Removing before posting keeps at most one pending step, so fast page changes
                    // do not stack advances.
                    mBannerHandler.removeCallbacks(mBannerRunnable);
                    mBannerHandler.postDelayed(mBannerRunnable, time);
                    LogUtil.d(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    // Every scroll frame cancels the pending step. A new one is posted only when
                    // positionOffset is 0, meaning the page has settled, so a drag in progress is
                    // never interrupted.
                    mBannerHandler.removeCallbacks(mBannerRunnable);
                    if (positionOffset == 0) {
                        int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 1 * 1000);
                        LogUtil.d("time : " + time);

                        /**
                         * 모듈 정보 가져오기
                         */
                        JSONObject json = mBannerPagerAdapter.getItemJson(position);
                        LogUtil.d("json : " + json.toString());


                        JSONObject jsonModule = JSONUtil.getJSONObject(json, "module");

                        time = JSONUtil.getInteger(JSONUtil.getJSONObject(jsonModule, "properties"), "delay", 1) * 1000;

                        LogUtil.d("jsonProperties time : " + time);

                        mBannerHandler.postDelayed(mBannerRunnable, time);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
            // The first delay uses the first banner's time field, defaulting to 10000 ms. From the
            // first page change on, the properties delay is used instead.
            mBannerPager.setCurrentItem(0);
            int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(0), "time", 10000);

            mBannerHandler.removeCallbacks(mBannerRunnable);
            mBannerHandler.postDelayed(mBannerRunnable, time);
        } else {
            // With no banners the strip is hidden and no step is posted.
            mBannerPager.setVisibility(View.GONE);
        }
    }


    /**
     * 메인 이미지 페이저에 이미지를 채우고 자동 넘김을 시작한다.
     *
     * @param context 호출 화면
     * @param data    이미지 url 목록
     */
    public void setViewPagerAdapter(final Context context, ArrayList<String> data) {

        // Cancels any pending photo step before the adapter is emptied and refilled; onResume
        // makes this run on every resume.
        mMainImageHandler.removeCallbacks(mMainImageRunnable);
        // Keeps up to ten photo pages on each side alive.
        vpMainImagePager.setOffscreenPageLimit(10);
        if (data != null && data.size() != 0) {
            mainImagePagerAdapter.clear();

            // Lets the adapter rebind a recreated view with its URL; the link argument is ignored
            // here.
            mainImagePagerAdapter.setOnReLoadListener(new ImageViewPagerAdapter.IReLoadListener() {
                @Override
                public void onReLoad(GImageView imageView, String img_url, String link) {
                    setImageView(imageView, img_url);
                }
            });


            // One new image view per URL, added in list order.
            for (int i = 0; i < data.size(); i++) {
                String img_url = data.get(i);
                GImageView imageView = new GImageView(getActivity());

                setImageView(imageView, img_url);

                mainImagePagerAdapter.add(imageView, img_url);
            }
            // Photos use a fixed 5000 ms interval. As with the banner, a scroll cancels the step
            // and a settled page reposts it.
            vpMainImagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mMainImageHandler.removeCallbacks(mMainImageRunnable);
                    mMainImageHandler.postDelayed(mMainImageRunnable, 5000);
                    LogUtil.d(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    mMainImageHandler.removeCallbacks(mMainImageRunnable);
                    if (positionOffset == 0) {
                        mMainImageHandler.postDelayed(mMainImageRunnable, 5000);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
            // Starts from the first photo and schedules the first advance after 5000 ms.
            vpMainImagePager.setCurrentItem(0);

            mMainImageHandler.removeCallbacks(mMainImageRunnable);
            mMainImageHandler.postDelayed(mMainImageRunnable, 5000);
        }


        else {
            // Reached only when the list is empty or null; the pager is hidden.
            vpMainImagePager.setVisibility(View.GONE);
        }

    }

    /**
     * Clears the flag, interrupts any running thread and drops the reference so the next resume
     * can create a new one.
     */
    private void onPauseImageThread() {
        Animation = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Sets the flag and starts a thread over the static runnable only when none is held, so
     * repeated calls do not start a second thread.
     */
    private void onResumeImageThread() {
        Animation = true;
        if (thread == null) {
            thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * FIT_XY stretches the bitmap to the view's exact bounds, ignoring its aspect ratio.
     */
    private void setImageView(final GImageView imageView, final String url) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Clears the callback and tag first, so an empty URL leaves no callback or tag from an
        // earlier bind on a reused view.
        imageView.setCallback(null);
        imageView.setTag(null);
        if (!FormatUtil.isNullorEmpty(url)) {
            imageView.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int flag, Object tag, Bitmap bmp) {
                    // The tag is set to the URL only after a bitmap arrives, so a non-null tag
                    // marks a loaded image.
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                        imageView.setTag(url);
                    }
                }
            });
            // The second argument passes the raw URL alongside the wrapped one.
            imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
        } else {
            // With no URL, the tag holds the empty or null value and a placeholder image is shown.
            imageView.setTag(url);
            imageView.setImageResource(R.drawable.banner_quick);
        }
    }

    /**
     * Builds the tile grid from the locally stored module list. It uses mDbHelper directly rather
     * than getDBHelper, so onCreateView must have run first.
     */
    private void setEventModuleList() {
        Log.i("AtvModuleMainFragemnt setEventModuleList", "시작" + Integer.toString(mEventID));
        JSONArray sq_moduleArray = mDbHelper.getEventModuleList(mEventID);

        Log.i("모듈메인 프래그먼트 sqlite module data", sq_moduleArray.toString());



        try {
            // Clears the old rows before new ones are added, so repeated calls do not duplicate
            // tiles.
            mBaseModuleBody.removeAllViews();
        } catch (Exception e) {
            Log.e("mBaseModuleBody remove", e.toString());
        }
        // If the stored list is empty, mModuleArray keeps its previous value and the rows are
        // built from that.
        if (sq_moduleArray != null && sq_moduleArray.length() >= 1) {
            /***
             * user_level 추출
             */
            int user_level = SPUtil.getInstance().getUserLevel(getActivity());
            // Sponsor modules are always dropped. Finding modules are kept only for user level 50
            // or lower. Every other type is kept in its original order. Example: at level 60,
            // [notice, finding, sponsor] becomes [notice].
            JSONArray temp_array = new JSONArray();
            ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
            /* 모듈 레벨에 따라 삭제/추가 작업 */
            for (int i = 0; i < sq_moduleArray.length(); i++) {
                JSONObject json = JSONUtil.getJSONObject(sq_moduleArray, i);
                String type = JSONUtil.getString(json, "type");
                LogUtil.e("json type:" + type);
                if ("sponsor".equals(type)) {
                    //nothing
                } else if ("finding".equals(type)) {
                    if (user_level <= 50) {
                        originList.add(json);
                    }
                } else {
                    originList.add(json);
                }
            }

            for (int i = 0; i < originList.size(); i++) {
                JSONObject module_item = originList.get(i);
                temp_array.put(module_item);
            }
            mModuleArray = null;
            // The filtered array replaces the field, so goModule's sibling lookups see only the
            // kept modules.
            mModuleArray = temp_array;
        }

        /**
         *
         *  모듈 레이아웃 위치 배치 기본 셋팅
         * */
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ImageUtil.dipToPixel(getActivity(), 85));
        // Rows here are a fixed 85 dp tall with a 22 dp top margin, unlike the width-based rows in
        // the server path.
        params.topMargin = (int) ImageUtil.dipToPixel(getActivity(), 22);
        // Steps three at a time, one row per step. Example: 7 modules give rows starting at 0, 3
        // and 6; in the last row, indexes 7 and 8 are past the end and get whatever
        // JSONUtil.getJSONObject returns there, and bindingModule makes a null slot invisible.
        for (int i = 0; i < this.mModuleArray.length(); i += 3) {
            View view = InflateUtil.inflate(getActivity(), R.layout.row_module_multi, null);
            LinearLayout baseModule1 = (LinearLayout) view.findViewById(R.id.baseModule1);
            LinearLayout baseModule2 = (LinearLayout) view.findViewById(R.id.baseModule2);
            LinearLayout baseModule3 = (LinearLayout) view.findViewById(R.id.baseModule3);

            this.bindingModule(JSONUtil.getJSONObject(this.mModuleArray, i), baseModule1);
            this.bindingModule(JSONUtil.getJSONObject(this.mModuleArray, i + 1), baseModule2);
            this.bindingModule(JSONUtil.getJSONObject(this.mModuleArray, i + 2), baseModule3);
            mBaseModuleBody.addView(view, params);
        }


        int user_level = SPUtil.getInstance().getUserLevel(getActivity());
        LogUtil.e("jsonArray : " + mModuleArray.length());
    }


    /**
     * Fetches this event's modules from the server, filters them, builds the tile rows and then
     * chains the banner request. Both handlers run after GExecutor completes the request.
     */
    private void callApi_getEventModuleList() {

        Log.i("AtvModuleMainFragemnt callApi_getEventModuleList", "시작" + Integer.toString(mEventID));
        GPClient client = new GPClient(getActivity());
        // Path is /api/v1/event/{id}/module on the fixed server host; %s formats the int id as
        // decimal.
        client.setUri("http://203.0.113.10" + String.format("/api/v1/event/%s/module", mEventID));
        // The HTTP verb is sent as a _method parameter.
        client.addParameter("_method", "GET");
        // The result handler below casts the decoded result to JSONArray.
        client.setDecoder(new GJSONDecoder(2));
        // Shows a progress indicator while the request runs.
        client.addProgress();
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // Only a 401 is shown to the user; 400 and 500 are logged, and any other status is
                // ignored. On failure no rows are built and the banner request is never started.
                if (bean.getHttpStatus() == 401)    // Unauthorized
                {
                    Alert.toastLong(getActivity(), "등록된 이벤트가 " + " 없습니다.");
                } else if (bean.getHttpStatus() == 400) // Client Error
                {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) // Server Error
                {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                // The server list replaces whatever the constructor supplied.
                mModuleArray = (JSONArray) result;
                Log.i("AtvModuleMainFragemnt callApi_getEventModuleList", "끝" + Integer.toString(mEventID));

                try {
                    // Clears rows left by an earlier call, so reloading does not duplicate tiles.
                    mBaseModuleBody.removeAllViews();
                } catch (Exception e) {
                    Log.e("mBaseModuleBody remove", e.toString());
                }
                if (mModuleArray != null && mModuleArray.length() >= 1) {
                    /***
                     * user_level 추출
                     */
                    int user_level = SPUtil.getInstance().getUserLevel(getActivity());
                    // Basic modules are kept. Sponsor modules are dropped. Finding modules are
                    // kept only below level 51, the same bound as "50 or lower". A speaker module
                    // with the one fixed id shown is kept only at level 50 or lower, while other
                    // speaker modules are always kept. All other types are kept.
                    JSONArray temp_array = new JSONArray();
                    ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
                /* 모듈 레벨에 따라 삭제/추가 작업 */
                    for (int i = 0; i < mModuleArray.length(); i++) {
                        JSONObject json = JSONUtil.getJSONObject(mModuleArray, i);
                        String type = JSONUtil.getString(json, "type");
                        if ("basic".equals(type)) {
                            Log.i("basic인 모듈", type);
                            JSONObject json_temp = JSONUtil.getJSONObject(mModuleArray, i);
                            originList.add(json_temp);
                        } else if ("sponsor".equals(type)) {
                            Log.i("sponsor 모듈", type);
                        } else if ("finding".equals(type)) {
                            Log.i("finding 모듈", type);
                            if (user_level < 51) {
                                originList.add(json);
                            }
                        } else if ("speaker".equals(type)) {
                            Log.i("speaker 모듈", type);
                            if (JSONUtil.getInteger(json, "id") == 2983) {
                                if (user_level <= 50) {
                                    originList.add(json);
                                }
                            } else {
                                originList.add(json);
                            }
                        } else {
                            Log.i("basic아닌 모듈", type);

                            JSONObject json_temp = JSONUtil.getJSONObject(mModuleArray, i);
                            originList.add(json_temp);

                        }
                    }

                    for (int i = 0; i < originList.size(); i++) {
                        JSONObject module_item = originList.get(i);
                        temp_array.put(module_item);
                    }
                    mModuleArray = null;
                    // The field now holds only the kept modules, and goModule scans this filtered
                    // list.
                    mModuleArray = temp_array;
                }


                // Each row is a third of the width tall, which makes the three tiles roughly
                // square. Example: a width of 1080 gives rows 360 px tall.
                int screen_width = mDeviceSize[0];

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (screen_width / 3));
                // Same three-per-row layout as setEventModuleList; slots past the end of the list
                // are left to bindingModule to hide.
                for (int i = 0; i < mModuleArray.length(); i += 3) {
                    View view = InflateUtil.inflate(getActivity(), R.layout.row_module_multi, null);
                    LinearLayout baseModule1 = (LinearLayout) view.findViewById(R.id.baseModule1);
                    LinearLayout baseModule2 = (LinearLayout) view.findViewById(R.id.baseModule2);
                    LinearLayout baseModule3 = (LinearLayout) view.findViewById(R.id.baseModule3);

                    bindingModule(JSONUtil.getJSONObject(mModuleArray, i), baseModule1);
                    bindingModule(JSONUtil.getJSONObject(mModuleArray, i + 1), baseModule2);
                    bindingModule(JSONUtil.getJSONObject(mModuleArray, i + 2), baseModule3);
                    mBaseModuleBody.addView(view, params);
                }


                LogUtil.e("jsonArray : " + mModuleArray.length());

                // The banner request starts only after the module grid is built, so banners load
                // only when the module request succeeds.
                callApi_getEventBannerList();
                return null;
            }
        });

        // Queues the request; this method returns before either handler runs.
        GExecutor.getInstance().execute(client);
    }

    /**
     * Fills one tile slot from a module JSON: its label, icon, new-item badge and click target. It
     * also records the schedule and finding module ids as a side effect.
     */
    private void bindingModule(final JSONObject json, LinearLayout baseModule) {
        if (json == null) {
            // INVISIBLE rather than GONE keeps the empty slot's space, so a short last row stays
            // aligned to three columns.
            baseModule.setVisibility(View.INVISIBLE);
        } else {
            String icon = JSONUtil.getString(json, "icon");
            String name = JSONUtil.getString(json, "name");
            final int id = JSONUtil.getInteger(json, "id");
            final int event_id = JSONUtil.getInteger(json, "event_id");
            final String type = JSONUtil.getString(json, "type");
            final String name_en = JSONUtil.getString(json, "name_en");
            GImageView iv = (GImageView) baseModule.findViewById(R.id.imgModule);
            ImageView ivNew = (ImageView) baseModule.findViewById(R.id.ivNew);
            TextView txtModule = (TextView) baseModule.findViewById(R.id.txtModule);

            if ("schedule".equalsIgnoreCase(type))
                SPUtil.getInstance().setEventScheduleID(getActivity(), id);
            // Both branches store the plain name field, so goModule always receives it, whatever
            // language is shown on the label.
            final String module_name;
            if (mLanguageType == 1) {
                txtModule.setText(name);
                module_name = name;
            } else {
                txtModule.setText(name_en);
                module_name = name;
            }
            if (FormatUtil.isNullorEmpty(icon) || icon.contains("http://203.0.113.10")) {
                Log.i("icon url", "icon url 없음");
            } else {
                if(!icon.contains("http://")){
                    icon = "http://203.0.113.10"+icon;
                }
                Log.i("icon url", icon);
            }

            Log.i("아이콘 url 추출 결과", FileUtil.getFileName(icon));


            // Called even when icon is empty; the view is given whatever string remains.
            iv.setImageURL(icon);
            // Records the finding module's id on the application object so other screens can read
            // it.
            if("finding".equals(type)) mainapp.contact_module_id = id;
            baseModule.setVisibility(View.VISIBLE);
            final String s = module_name;
            // The click captures this module's ids, type, name and JSON and passes them to
            // goModule.
            baseModule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goModule(event_id, id, type, s, json);
                }
            });

            /**
             * 새 글이 있으면 new 표시
             */
            String last_id = SPUtil.getInstance().readString(getActivity(), "spu.sys", "module_id:" + id + "-last_id", "0");
            // Both values come from the spu.sys store under keys built from the module id, and
            // both default to "0". parseInt throws if either stored value is not a decimal
            // integer.
            String prev_last_id = SPUtil.getInstance().readString(getActivity(), "spu.sys", "module_id:" + id + "-prev_last_id", "0");

            int i_last_id = Integer.parseInt(last_id);
            int i_prev_last_id = Integer.parseInt(prev_last_id);
            // The badge shows while the latest item id is ahead of the last one seen. Example:
            // last 12 and prev 10 show it; equal values hide it.
            if (i_last_id > i_prev_last_id) {
                ivNew.setVisibility(View.VISIBLE);
            } else {
                ivNew.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Decides where a tapped module leads, based on its type. Most types start an activity that
     * receives the shared extras at the end; link, question and basic start nothing here and act
     * on their own.
     */
    private void goModule(int eventID, int moduleID, String type, final String name_en, JSONObject json) {
        // Saves the event JSON as the selected event before any module screen opens.
        SPUtil.getInstance().setSelectedEventInfo(getActivity(), mJson);
        /**
         * 모듈 진입 시 new 표시 해제
         */
        String last_id = SPUtil.getInstance().readString(getActivity(), "spu.sys", "module_id:" + moduleID + "-last_id", "0");
        // Marking seen: the stored last id is copied into prev_last_id. Example: last 12 and prev
        // 10 store "12", so the next bindingModule hides the badge. The visible badge changes only
        // when tiles are rebound.
        String prev_last_id = SPUtil.getInstance().readString(getActivity(), "spu.sys", "module_id:" + moduleID + "-prev_last_id", "0");

        int i_last_id = Integer.parseInt(last_id);
        int i_prev_last_id = Integer.parseInt(prev_last_id);
        if (i_last_id > i_prev_last_id) {
            SPUtil.getInstance().writeString(getActivity(), "spu.sys", "module_id:" + moduleID + "-prev_last_id", last_id);
        }


        // Stays null for the link, question and basic types and for board types other than 0 and
        // 1, so the shared extras and startActivity at the end are skipped for those.
        Intent intent = null;
        // The first few types are matched ignoring case; the later types use equals and are
        // case-sensitive.
        if ("outline".equalsIgnoreCase(type)) {    // 개요
            intent = new Intent(getActivity(), AtvModuleEventInfo.class);

            // Passes the id of the first map module, or -1 if it has none. If the list has no map
            // module, the extra is not added at all.
            for (int i = 0; i < mModuleArray.length(); i++) {
                JSONObject tempJson = JSONUtil.getJSONObject(mModuleArray, i);
                String tempType = JSONUtil.getString(tempJson, "type");
                LogUtil.d("tempJson_event: " + tempJson.toString());

                if ("map".equalsIgnoreCase(tempType)) {
                    intent.putExtra("EXTRAS_MODULE_ID_MAP", JSONUtil.getInteger(tempJson, "id", -1));

                    break;
                }
            }
        } else if ("schedule".equalsIgnoreCase(type)) {    // 일정
            // Prefers a schedule intent that carries the user_schedule module's id. Example: with
            // [schedule, user_schedule id 7, map], the first pass makes a plain intent, the second
            // adds user_sch_id 7, and the third leaves it alone because user_sch_id is now 7. If
            // the list is empty, intent stays null.
            int user_sch_id = 0;
            for (int i = 0; i < mModuleArray.length(); i++) {
                JSONObject json_temp = JSONUtil.getJSONObject(mModuleArray, i);
                String type_temp = JSONUtil.getString(json_temp, "type");

                if ("user_schedule".equals(type_temp)) {
                    user_sch_id = JSONUtil.getInteger(json_temp, "id", 0);
                    intent = new Intent(getActivity(), AtvSchedule.class);
                    intent.putExtra("user_sch_id", user_sch_id);
                } else if (user_sch_id == 0) {
                    intent = new Intent(getActivity(), AtvSchedule.class);
                }
            }
        } else if ("speaker".equalsIgnoreCase(type)) {    // 연자
            intent = new Intent(getActivity(), AtvSpeaker.class);
            intent.putExtra("EXTRAS_TYPE", AtvSpeaker.TYPE_SPEAKER);
        } else if ("exhibitor".equalsIgnoreCase(type)) {    // 부스
            // Same map lookup as the outline case, giving the booth screen the map module's id
            // when there is one.
            intent = new Intent(getActivity(), AtvBooth.class);
            for (int i = 0; i < mModuleArray.length(); i++) {
                JSONObject tempJson = JSONUtil.getJSONObject(mModuleArray, i);
                String tempType = JSONUtil.getString(tempJson, "type");
                if ("map".equalsIgnoreCase(tempType)) {
                    intent.putExtra("EXTRAS_MODULE_ID_MAP", JSONUtil.getInteger(tempJson, "id", -1));

                    break;
                }
            }
        } else if ("map".equalsIgnoreCase(type)) {    // 설치도
            intent = new Intent(getActivity(), AtvSketchMap.class);
        } else if ("user_schedule".equalsIgnoreCase(type)) {    // 내 일정
            intent = new Intent(getActivity(), AtvMySchedule.class);
        } else if ("board".equalsIgnoreCase(type)) {    // 게시판
            // The board's properties field is a JSON string. Its type 0 opens the talk list with
            // the module name as title, 1 opens the photo board, and anything else only logs the
            // module.
            int boardType = JSONUtil.getInteger(JSONUtil.createObject(JSONUtil.getString(json, "properties", "", false)), "type", -1);
            if (boardType == 0) {
                intent = new Intent(getActivity(), AtvTalkList.class);
                intent.putExtra("EXTRAS_TITLE", JSONUtil.getString(json, "name", ""));
            } else if (boardType == 1) {
                intent = new Intent(getActivity(), AtvPhotoMain.class);
            } else {
                LogUtil.json(json);
            }
        } else if ("finding".equals(type)) {    // 회원찾기
            intent = new Intent(getActivity(), AtvModuleSearchUser.class);
        } else if ("notice".equals(type)) {    // 공지사항
            intent = new Intent(getActivity(), AtvNotice.class);
        } else if ("attendance".equals(type)) {    // 출석체크
            // If SPUtil reports attendance for this event and the stored user number, the
            // attendance screen opens with an empty phone. Otherwise the user-info screen opens
            // with the event JSON.
            if (SPUtil.getInstance().getAttendanceEventID(getContext(), eventID, SPUtil.getInstance().getUserNumber(getContext()))) {
                intent = new Intent(getContext(), AtvAttendance.class);
                intent.putExtra("phone", "");
            } else {
                intent = new Intent(getContext(), AtvAttendanceUserInfo.class);
                intent.putExtra("EXTRAS_DATA", mJson.toString());
            }
        } else if ("contact".equals(type)) {    // 연락처
            intent = new Intent(getActivity(), AtvModuleOffice.class);
        } else if ("poll".equals(type)) {    // 설문
            intent = new Intent(getActivity(), AtvModuleSurvey.class);
        } else if ("video".equals(type)) {    // 미디어
            intent = new Intent(getActivity(), AtvMediaMain.class);
        } else if ("sponsor".equals(type)) {    // 후원사 정보
            intent = new Intent(getActivity(), AtvModuleSponsor.class);
        } else if ("link".equals(type)) {

            // The href inside properties is opened as is, without the scheme prefixing the banners
            // use. If the viewer cannot start, the method simply returns; an empty href shows a
            // no-URL alert.
            String properties = JSONUtil.getString(json, "properties", "", false);
            JSONObject jsonProperties = JSONUtil.createObject(properties);
            String href = JSONUtil.getString(jsonProperties, "href", "", false);
            if (!FormatUtil.isNullorEmpty(href)) {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(href)));
                } catch (Exception fe) {
                    return;
                }
            } else {
                new Alert().showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_no_url));
            }
        } else if ("question".equals(type)) {    // Q&A
            // Question and basic modules make a network request whose handler decides what happens
            // next.
            callApi_getMainSpeakerInfo(moduleID);

        } else if ("basic".equals(type)) {    // basic 표준모듈
            callApi_getBasicModuleInfo(moduleID);
        }


        // Every intent chosen above receives the event id, the module id and the tapped module's
        // JSON.
        if (intent != null) {
            intent.putExtra("EXTRAS_EVENT_ID", eventID);
            intent.putExtra("EXTRAS_MODULE_ID", moduleID);
            intent.putExtra("EXTRAS_JSON_STRING", json.toString());
            startActivity(intent);
        }
    }

    /**
     * Fetches the basic module's code. A code starting with "bal:" sends a request-to-speak
     * message to the user id that follows it.
     */
    private void callApi_getBasicModuleInfo(int moduleID) {
        GPClient client = new GPClient(getActivity(), 200);
        // Path is /api/v1/basic/{moduleID}/getbasic on the fixed server host.
        client.setUri("http://203.0.113.10" + String.format("/api/v1/basic/%s/getbasic", moduleID));
        client.addParameter("_method", "GET");
        client.addProgress();
        // Unlike the list requests, this handler reads the decoded entity from the bean as a
        // single JSONObject.
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 401 ends silently and 400 and 500 are only logged; any other failing status
                // shows the system alert toast.
                if (bean.getHttpStatus() == 401)    // Unauthorized
                {
                    return;
                } else if (bean.getHttpStatus() == 400) // Client Error
                {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) // Server Error
                {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_system));
                }
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONObject mModuleInfo = (JSONObject) bean.get("entity");
                LogUtil.e("mModuleInfo : "+ mModuleInfo.toString());
                // basic_code defaults to an empty string, which fails the prefix test below and
                // sends nothing.
                String getbasic = JSONUtil.getString(mModuleInfo, "basic_code", "");

                Log.i("리턴리스트 0번째값 getbasic ", getbasic);
                /**
                 *  "bal:" 코드면 수신자에게 발언권 신청 메시지 전송
                 * */
                boolean b1 = getbasic.startsWith("bal:");
                if(b1){
                    // replace removes every "bal:" in the code, not only the prefix. Example:
                    // "bal:42" gives receiver id "42".
                    final String receive_user_id = getbasic.replace("bal:", "");

                    Log.i("베이직모듈 수신자 아이디 receive_user_id", receive_user_id);

                    callApi_sendMessage(receive_user_id);
                }
                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }
    /**
     * 모듈정보를 수령한다.
     */
    private void callApi_getModuleInfo(int moduleID) {
        // Requests one module's data from /api/v1/module/{moduleID}; both handlers discard the
        // outcome.
        GPClient client = new GPClient(getActivity());
        client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", moduleID));
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }
    /**
     * 알림 메세지를 보낸다.
     */
    private void callApi_sendMessage(String app_admin_id) {
        // The sender name is the name field of the stored user info, or an empty string, and the
        // message text is built from it.
        String nickname = JSONUtil.getString(SPUtil.getInstance().getUserInfo(getActivity()),"name","");
        Log.i("베이직모듈 수신자 닉네임 nickname", nickname);
        String message = nickname + "님이 발언권을 신청했습니다.";
        // Posts the message for this event to the receiver with a progress indicator; event_id
        // comes from the fragment's mEventID.
        GPClient client = new GPClient(getActivity());
        client.setUri("http://203.0.113.10" + "/api/v1/message");
        client.addProgress();
        client.addParameter("_method", "POST");
        client.addParameter("event_id", mEventID);
        client.addParameter("receiver_id", app_admin_id);
        client.addParameter("contents", message);

        client.setDecoder(new GJSONDecoder(1));
        // Every failure shows the system alert, including 401; 400 and 500 are also logged first.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == 401)    // Unauthorized
                {
                } else if (bean.getHttpStatus() == 400) // Client Error
                {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) // Server Error
                {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                    }
                });
                alert.showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_system));
            }
        });

        // On success the response entity is logged and a confirmation alert is shown; its close
        // listener does nothing.
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                Log.i("푸쉬결과", ((JSONObject) bean.get("entity")).toString());

                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                    }
                });
                alert.showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.req_speak_send_ok));
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }


    /**
     * Fetches the speakers for a question module and opens a talk screen with the first one. An
     * empty list does nothing.
     */
    private void callApi_getMainSpeakerInfo(int moduleID) {
        GPClient client = new GPClient(getActivity(), 200);
        client.setUri("http://203.0.113.10" + String.format("/api/v1/question/%s/getspeaker", moduleID));
        client.addParameter("_method", "GET");
        client.addProgress();
        // Decoder 2 is used here as well, and the handler reads the entity as a JSONArray.
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 401 toasts that there is no member info, 400 and 500 are only logged, and any
                // other status shows the system alert.
                if (bean.getHttpStatus() == 401)    // Unauthorized
                {
                    Alert.toastLong(getActivity(), "회원정보가 없습니다.");
                } else if (bean.getHttpStatus() == 400) // Client Error
                {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) // Server Error
                {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_system));
                }
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {


                // Kept in the mUserList field, so it stays available after the handler returns.
                mUserList = (JSONArray) bean.get("entity");


                LogUtil.e("mUserList : " + mUserList.toString());
                Log.i("유저정보", mUserList.toString());

                // Only the first entry is used; its id is passed as a string extra.
                if (mUserList.length() > 0) {
                    JSONObject json = JSONUtil.getJSONObject(mUserList, 0);
                    String name = JSONUtil.getString(json, "name", "");
                    String id = JSONUtil.getString(json, "id", "");


                    Log.i("유저리스트 0번째값 name ", name);
                    Log.i("유저리스트 0번째값 id ", id);

                    // 첫 번째 연자와의 대화 화면으로 이동
                    Intent intent = new Intent(getActivity(), AtvMessageTalk.class);
                    // Passes the speaker's full JSON plus a module_main type tag that the talk
                    // screen can check.
                    intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                    intent.putExtra("EXTRAS_TYPE", "module_main");
                    intent.putExtra("user_id", id);
                    startActivity(intent);
                }
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }
    @Override
    public void onResume() {
        // Rereads the event row on every resume, so header text and photos reflect database
        // changes; this also rebuilds the photo pager and restarts its 5000 ms timer.
        super.onResume();
        Log.i("AtvModuleMainFragment" + mEventID, "onResume");

        /*
            상단정보, 메인이미지
        */
        this.initDataBinding();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("AtvModuleMainFragment" + mEventID, "onPause");
    }

    /**
     * post runs each runnable almost at once, so on every start a pager that already has pages
     * moves forward one page; an empty adapter makes the step do nothing. Both handlers are
     * created with the fields, so the null checks always pass.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("AtvModuleMainFragment" + mEventID, "onStart");
        if (this.mBannerHandler != null) {
            this.mBannerHandler.post(this.mBannerRunnable);
        }
        if (this.mMainImageHandler != null) {
            this.mMainImageHandler.post(this.mMainImageRunnable);
        }

    }


    /**
     * Removing both runnables stops automatic paging while the fragment is not visible; onStart
     * restarts it.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("AtvModuleMainFragment" + mEventID, "onStop");
        if (this.mBannerHandler != null) {
            this.mBannerHandler.removeCallbacks(this.mBannerRunnable);
        }

        if (this.mMainImageHandler != null) {
            this.mMainImageHandler.removeCallbacks(this.mMainImageRunnable);
        }
    }


    /**
     * Requests this event's banners. It runs only from the module request's success handler, after
     * the grid is built.
     */
    private void callApi_getEventBannerList() {
        Log.i("callApi_getEventBannerList event id ", Integer.toString(mEventID));
        GPClient client = new GPClient(getActivity());
        client.setUri("http://203.0.113.10" + String.format("/api/v1/event/%s/banner", mEventID));
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        client.addProgress();
        // Any failure hides the banner strip.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                mBannerPager.setVisibility(View.GONE);
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                JSONArray bannerArray = (JSONArray) result;
                Log.i("callApi_getEventBannerList bannerArray id ", Integer.toString(mEventID) + "---" + bannerArray.toString());


                // The decoded array goes straight to the builder below; an empty array also hides
                // the strip.
                setDataBanner(bannerArray);
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }

    /**
     * Server-path banner builder, matching the database version: it clears the adapter, adds one
     * clickable image per banner and starts the timed rotation.
     */
    private void setDataBanner(JSONArray array) {

        // Cancels any pending step before clearing the adapter so the runnable never reads a
        // half-rebuilt adapter.
        mBannerHandler.removeCallbacks(mBannerRunnable);
        mBannerPager.setOffscreenPageLimit(10);
        if (array != null && array.length() != 0) {
            mBannerPagerAdapter.clear();
            // Reload listener: rebinds a recreated view's image from its JSON and restores the
            // same link click as the loop below.
            mBannerPagerAdapter.setOnReLoadJsonListener(new ImageViewPagerAdapter.IReLoadJsonListener() {
                @Override
                public void onReLoad(GImageView imageView, JSONObject json) {
                    LogUtil.d("배너 리로딩 : " + json.toString());
                    setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String href = JSONUtil.getString(json, "href", "", false);
                            if (!FormatUtil.isNullorEmpty(href)) {
                                if (!href.startsWith("http://") && !href.startsWith("https://")) {
                                    href = "http://" + href;
                                }

                                try {
                                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(href)));
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            });

            // Each banner gets a new image view whose click opens its href.
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = JSONUtil.getJSONObject(array, i);
                GImageView imageView = new GImageView(getActivity());

                setImageView(imageView, JSONUtil.getString(json, "banner", "", false));

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String href = JSONUtil.getString(json, "href", "", false);
                        if (!FormatUtil.isNullorEmpty(href)) {
                            if (!href.startsWith("http://") && !href.startsWith("https://")) {
                                href = "http://" + href;
                            }

                            try {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(href)));
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                // The JSON stored here is what getItemJson returns to the page listener for
                // timing.
                mBannerPagerAdapter.add(imageView, JSONUtil.getString(json, "banner", "", false), json, " ");
            }

            // After each selection the next step waits module.properties.delay seconds times 1000,
            // defaulting to 1000 ms; the time field read first is overwritten. Example: a delay of
            // 3 gives 3000 ms.
            mBannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 10000);
                    LogUtil.d("time : " + time);

                    /**
                     * 모듈 정보 가져오기
                     */
                    JSONObject json = mBannerPagerAdapter.getItemJson(position);
                    LogUtil.d("json : " + json.toString());


                    JSONObject jsonModule = JSONUtil.getJSONObject(json, "module");
                    time = JSONUtil.getInteger(JSONUtil.getJSONObject(jsonModule, "properties"), "delay", 1) * 1000;
                    LogUtil.d("jsonProperties time : " + time);

                    mBannerHandler.removeCallbacks(mBannerRunnable);
                    mBannerHandler.postDelayed(mBannerRunnable, time);
                    LogUtil.d(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    // Cancels on every scroll frame and reposts only once the page settles at
                    // offset 0.
                    mBannerHandler.removeCallbacks(mBannerRunnable);
                    if (positionOffset == 0) {
                        int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 1 * 1000);
                        LogUtil.d("time : " + time);

                        /**
                         * 모듈 정보 가져오기
                         */
                        JSONObject json = mBannerPagerAdapter.getItemJson(position);
                        LogUtil.d("json : " + json.toString());


                        JSONObject jsonModule = JSONUtil.getJSONObject(json, "module");

                        time = JSONUtil.getInteger(JSONUtil.getJSONObject(jsonModule, "properties"), "delay", 1) * 1000;

                        LogUtil.d("jsonProperties time : " + time);

                        mBannerHandler.postDelayed(mBannerRunnable, time);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
            // Starts on the first banner; only this first delay uses its time field, defaulting to
            // 10000 ms.
            mBannerPager.setCurrentItem(0);
            int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(0), "time", 10000);

            mBannerHandler.removeCallbacks(mBannerRunnable);
            mBannerHandler.postDelayed(mBannerRunnable, time);
        } else {
            // An empty or null list hides the strip and schedules nothing.
            mBannerPager.setVisibility(View.GONE);
        }
    }

    /**
     * Handles btnAttendance only: it asks for confirmation and calls the attendance API when the
     * dialog reports which equals 1.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAttendance) {
            Alert alert = new Alert();
            alert.setOnCloseListener(new Alert.OnCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, int which) {
                    if (which == 1) {
                        callApi_Attendance();
                    }
                }
            });
            // Button labels are passed in order: confirm, then cancel.
            alert.showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_attendance),
                    true, new String[]{LangUtil.getStringFromRes(getActivity(), R.string.confirm), LangUtil.getStringFromRes(getActivity(), R.string.cancel)});
        }

    }

    /**
     * Records attendance for this event with a GET to /api/v1/event/{id}/attendance and reports
     * the result in a one-button alert.
     */
    private void callApi_Attendance() {
        GPClient client = new GPClient(getActivity(), 200);
        client.setUri("http://203.0.113.10" + "/api/v1/event/" + mEventID + "/attendance");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        // Any failure, whatever the status, shows the attendance-failed alert.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                    }
                });
                alert.showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_attendance_fail),
                        true, new String[]{LangUtil.getStringFromRes(getActivity(), R.string.confirm)});


            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The entity is only logged; the success alert is shown whatever it contains.
                JSONObject json_result = (JSONObject) bean.get("entity");
                LogUtil.d("출석체크 결과 : " + json_result);


                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                    }
                });
                alert.showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_attendance_ok),
                        true, new String[]{LangUtil.getStringFromRes(getActivity(), R.string.confirm)});
                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }
}
