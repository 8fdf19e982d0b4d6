/*
 * Shows the signed-in user's registered events as a list, one card per event, and lets the user
 * open, attend or unregister each event. onCreateView inflates the layout, makes this fragment the
 * GListView's row builder and calls init, which sizes the three photo slots. callApi_eventList_My
 * fills the list on every onResume and whenever the fragment becomes visible to the user. makeView
 * binds each JSON item: it derives a D-day label from begin_at and end_at, loads the icon and
 * three photos through a bitmap cache shared by all rows, and attaches click handlers. The delete
 * and attend actions send HTTP requests whose success handlers reload the list or open
 * AtvModuleMain with the event's JSON and id.
 */
package com.calledor.kscpt.atv.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;
import com.calledor.kscpt.view.MultiTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * The list calls makeView for every visible row and passes in a recycled or newly inflated
 * row_event_myevent view.
 */
public class FraMediconFavorites extends Fragment implements GListView.IMakeView {

    private int mLanguageType				= 0;

    private View mBase										= null;
    private LinearLayout mBaseNodata						= null;
    private MultiTextView txtNodata 						= null;
    private GListView list									= null;

    private LinearLayout.LayoutParams mImgParam				= null;
    /**
     * Bitmap cache keyed by the unwrapped image URL and shared by setImageView and
     * setImageView_Icon. Entries are only ever added, so a URL that has loaded once is shown again
     * without another request.
     */
    private HashMap<String, Bitmap> mImgMap					= new HashMap<>();

    /**
     * Screen size in pixels; init reads element 0 as the width.
     */
    protected int[] mDeviceSize 							= null;

    private AlertDialog mPopupDlg 							= null;

    private boolean firstflg = false;

    /**
     * No-argument constructor; the framework also uses this one when it recreates the fragment, so
     * firstflg then keeps its default of false.
     */
    public FraMediconFavorites(){

    }

    /**
     * Keeps the caller's flag in firstflg.
     */
    public FraMediconFavorites(boolean firstflg){
        this.firstflg = firstflg;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //	Language Type
        mLanguageType = SPUtil.getInstance().getLanguageType(getActivity());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // If this returns null, init measures the default display itself instead.
        mDeviceSize = ImageUtil.getDisplaySize(getActivity());
        mBase = inflater.inflate(R.layout.fra_medicon_favorites, null);
        mBaseNodata = (LinearLayout)mBase.findViewById(R.id.baseNodata);
        txtNodata = (MultiTextView)mBase.findViewById(R.id.txtNoData);
        list = (GListView)mBase.findViewById(R.id.list);
        // Every row is inflated from row_event_myevent and bound by makeView on this fragment.
        list.setViewMaker(R.layout.row_event_myevent, this);
        list.setNoData(mBaseNodata);
        // The no-data layout starts out hidden.
        list.setNoDataVisibility(false);

        // init has to run before any row is bound, because makeView reads mImgParam.
        init();

        return mBase;
    }

    /**
     * Computes one size shared by the three photo slots of every row: a third of the screen width
     * left after 55 dp, with a 720:450 aspect. On a 1080 px wide screen where 55 dp is 165 px, the
     * width is (1080 - 165) / 3 = 305 and the height is 305 * 450 / 720 = 190 after integer
     * truncation.
     */
    public void init() {
        // Fallback for when mDeviceSize was not filled: the default display is measured directly.
        if (mDeviceSize == null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(displayMetrics);
            mDeviceSize = new int[2];
            mDeviceSize[0] = displayMetrics.widthPixels;
            mDeviceSize[1] = displayMetrics.heightPixels;
        }

        int width = (int)((mDeviceSize[0] - ImageUtil.dipToPixel(getActivity(), 55.0F)) / 3.0);
        // Integer arithmetic, so the height is truncated toward zero.
        int height = (width * 450) / 720;
        mImgParam = new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Binds one event card from the adapter's JSON item at position and returns the same
     * convertView, so the caller must supply a view that is already inflated. Each call creates
     * new click listeners that capture this row's json, id and calendars, and these replace the
     * listeners of whatever event the recycled view showed before.
     */
    @Override
    public View makeView(GListView.GListAdapter adapter, int position, View convertView, final ViewGroup parent) {
        final JSONObject json = adapter.getItem(position);
        LogUtil.e("FraMediconFavorites list " + JSONUtil.getString(json, "is_set_attend_today", ""));
        // Event id used by the delete, attendance and open actions below.
        final int id = JSONUtil.getInteger(json, "id");
        // The three photo views are looked up so their parent containers can be forced to the
        // width and height computed in init.
        final GImageView imgIcon = (GImageView)convertView.findViewById(R.id.imgIcon);
        final GImageView imgContent0 = (GImageView)convertView.findViewById(R.id.imgContent0);
        final GImageView imgContent1 = (GImageView)convertView.findViewById(R.id.imgContent1);
        final GImageView imgContent2 = (GImageView)convertView.findViewById(R.id.imgContent2);

        ((View)imgContent0.getParent()).getLayoutParams().height = mImgParam.height;
        ((View)imgContent1.getParent()).getLayoutParams().height = mImgParam.height;
        ((View)imgContent2.getParent()).getLayoutParams().height = mImgParam.height;
        ((View)imgContent0.getParent()).getLayoutParams().width = mImgParam.width;
        ((View)imgContent1.getParent()).getLayoutParams().width = mImgParam.width;
        ((View)imgContent2.getParent()).getLayoutParams().width = mImgParam.width;

        final TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
        final TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
        final TextView txtPlace = (TextView)convertView.findViewById(R.id.txtPlace);
        final TextView txtDelete = (TextView)convertView.findViewById(R.id.txtDelete);
        final TextView txtDetail = (TextView)convertView.findViewById(R.id.txtDetail);
        final TextView txtDDay = (TextView)convertView.findViewById(R.id.tvstatus);
        final LinearLayout llAll = (LinearLayout)convertView.findViewById(R.id.llAll);
        final LinearLayout layoutGo = (LinearLayout)convertView.findViewById(R.id.layoutGo);
        final TextView txtCountDesc = (TextView)convertView.findViewById(R.id.txtCountDesc);

        txtTitle.setText(JSONUtil.getString(json, "name"));
        txtPlace.setText(JSONUtil.getString(json, "location"));

        //일,월,화,수,목,금,토
        String begin_at = JSONUtil.getString(json, "begin_at", "", false);
        // Both values default to empty. The code below needs each to begin with a yyyy-MM-dd date,
        // because substring and parseInt throw on a shorter or non-numeric prefix.
        String end_at = JSONUtil.getString(json, "end_at", "", false);
        // Only the yyyy-MM-dd prefix is parsed and trailing text such as a time is ignored, so
        // begin_date and end_date hold a weekday label in parentheses, or an empty string when
        // parsing fails.
        String begin_date = getDateDay(begin_at, "yyyy-MM-dd");
        String end_date = getDateDay(end_at, "yyyy-MM-dd");

        Log.i("begin_at", begin_at);
        Log.i("end_at ", end_at);

        //dCalendar에서 사용할 년도, 월, 일 파라미터 가져오기
        String begin_year = begin_at.substring(0,4);
        // The fixed offsets 0-4, 5-7 and 8-10 take the year, month and day out of the yyyy-MM-dd
        // prefix.
        String begin_month = begin_at.substring(5,7);
        String begin_day = begin_at.substring(8,10);

        //시작날짜 기간(타이틀에 사용되는 값)
        int dYear = Integer.parseInt(begin_year);
        int dMonth = Integer.parseInt(begin_month);
        int dDay = Integer.parseInt(begin_day);

        //endCalendar 사용할 년도, 월, 일 파라미터 가져오기
        String end_year = end_at.substring(0,4);
        String end_month = end_at.substring(5,7);
        String end_day = end_at.substring(8,10);

        //종료날짜의 기간(행사종료 비교할 때 사용)
        int eYear = Integer.parseInt(end_year);
        int eMonth = Integer.parseInt(end_month);
        int eDay = Integer.parseInt(end_day);

        //ex) 종료일을 "~"뒤에 보여줄 때 사용한다.
        //연도가 같을 경우는 종료일자의 연도를 빼고 보여줌.
        String startDay = begin_at.substring(0,5);
        // Removes the begin year and its hyphen from the end text, so an event that ends in the
        // same year shows its end as month and day only. When the years differ the prefix is not
        // found and end_at keeps its year. String.replace removes every occurrence, not just the
        // leading one.
        end_at = end_at.replace(startDay, "");
        Log.i("end_at substring후", end_at);

        //오늘 날짜 기준 calendar 설정
        Calendar calendar = Calendar.getInstance();
        // Today is rebuilt at midnight: the fields are read, the calendar is cleared and only
        // year, month and day are set back, so the time of day cannot shift the day differences
        // below. Calendar.MONTH is already zero-based, so tMonth is passed unchanged.
        int tYear = calendar.get(Calendar.YEAR);
        int tMonth = calendar.get(Calendar.MONTH);
        int tDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.clear();
        calendar.set(tYear, tMonth, tDay);

       //오늘 날짜의 년, 월, 일.
        Log.i("오늘 year", Integer.toString(tYear));
        Log.i("오늘 month", Integer.toString(tMonth));
        Log.i("오늘 day", Integer.toString(tDay));

        final Calendar startEndCal = Calendar.getInstance();
        startEndCal.clear();
        // The end and start months are read from text as 1 to 12, so each is reduced by one for
        // Calendar's zero-based months.
        startEndCal.set(eYear, eMonth-1, eDay);

        final Calendar dCalendar = Calendar.getInstance();  //디데이 구할 때 필요함.
        dCalendar.clear();
        dCalendar.set(dYear, dMonth-1, dDay); //월은 -1 해줘야 함 0~11

        //디데이 : 오늘기준 시작설정값에서 dCalendar(내가 설정한 날짜) 값을 빼주면 됨.
        // >>> 디데이 = long millis1 - long millis2 / 86400000;
        //1일 = 86400000
        long today_millis = calendar.getTimeInMillis();
        // Whole days from today to the start date, truncated by integer division by the number of
        // milliseconds in a day. An event that starts in three days gives 3 and the label D-3; one
        // that started two days ago gives -2.
        long dday_millis = dCalendar.getTimeInMillis();
        long result_millis = (dday_millis - today_millis) / (86400000);
        Log.i("디데이 결과값 millis", Long.toString(result_millis));
        int resultNumber = (int) result_millis;
        Log.i("디데이 결과값 int", Integer.toString(resultNumber));


        // Midnight of the end date, used for the ended check in the label logic below.
        final long endday_millis = startEndCal.getTimeInMillis();
        final long result_end_millis = (endday_millis - today_millis) / (86400000);
        final int resultEndNumber = (int) result_end_millis+1;
        Log.i("종료일자기준 결과값 ", Integer.toString(resultEndNumber));

        String d_day = "";
        txtDDay.setText(d_day);
        //디데이값 구하기

            //오늘날짜기준 디데이
            if (resultNumber > 0) {
                // A future start gives D-n and a start today gives D-Day. A past start gives D+n
                // while the event is running, or the fixed ended label once the end date is before
                // today. Both calendars sit at midnight, so an event that ends today still counts
                // as running and shows D+n. Example: an event that started two days ago and ends
                // tomorrow gives resultNumber -2 and the label D+2.
                Log.i("resultNumber", String.format("D-%d", resultNumber));
                d_day = "D-" + Integer.toString(resultNumber);
            }
            // D-DAY
            else if (resultNumber == 0) {
                d_day = "D-Day";
            }
            else {
                int intPassDay = Math.abs(resultNumber);
                Log.i("resultNumber", String.format("D+%d", intPassDay));
                if(endday_millis < today_millis){
                    d_day = "종료";
                    Log.i("행사날짜 지남", String.format("D+%d", intPassDay));
                } else {
                    d_day = "D+" + Integer.toString(intPassDay);
                    Log.i("행사중", String.format("D+%d", intPassDay));

                }
            }
            txtDDay.setText(d_day);

        // The date line joins the raw begin text and its weekday with the end text, possibly
        // without its year, and its weekday.
        txtDate.setText(begin_at + begin_date + " ~ " + end_at + end_date);

        String participation ="";
        participation = LangUtil.getStringFromRes(getContext(), R.string.participation);
        // The participation resource is a format string; it receives num_user, which defaults to
        // 0, after FormatUtil.toPriceFormat.
        txtCountDesc.setText(String.format(participation, FormatUtil.toPriceFormat(JSONUtil.getInteger(json, "num_user", 0))));

        String imgUrl = JSONUtil.getString(json, "icon", "", false);
        String photo_1_thumb = JSONUtil.getString(json,"photo_1_thumb","",false);
        String photo_2_thumb = JSONUtil.getString(json,"photo_2_thumb","",false);
        String photo_3_thumb = JSONUtil.getString(json,"photo_3_thumb","",false);

        // Each photo slot uses the thumbnail URL and falls back to the full photo URL when the
        // thumbnail is missing or empty.
        if(FormatUtil.isNullorEmpty(photo_1_thumb)){
            photo_1_thumb = JSONUtil.getString(json, "photo_1", "", false);
        }
        if(FormatUtil.isNullorEmpty(photo_2_thumb)){
            photo_2_thumb = JSONUtil.getString(json, "photo_2", "", false);
        }
        if(FormatUtil.isNullorEmpty(photo_3_thumb)){
            photo_3_thumb = JSONUtil.getString(json, "photo_3", "", false);
        }

        // The icon falls back to the launcher icon and the photos to the no-image drawable. All
        // four requests pass the size string "100" to ImageUtil.wrapImgUrl.
        setImageView_Icon(imgIcon, imgUrl, "100", R.drawable.ic_launcher);
        setImageView(imgContent0, photo_1_thumb, "100", R.drawable.img_noimage);
        setImageView(imgContent1, photo_2_thumb, "100", R.drawable.img_noimage);
        setImageView(imgContent2, photo_3_thumb, "100", R.drawable.img_noimage);

        txtDetail.setText(LangUtil.getStringFromRes(getContext(), R.string.detail));
        // Delete asks for confirmation first, and the unregister request is sent only when the
        // alert closes with which equal to 1.
        txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        /* 삭제함 */
                        if (which == 1) {
                            callApi_removeEvent(id);
                        }
                    }
                });
                alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.event_delete), true, new String[]{LangUtil.getStringFromRes(getContext(), R.string.delete_event), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
            }
        });

        // The go area always opens AtvModuleMain and passes the event JSON as a string together
        // with its id.
        layoutGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), AtvModuleMain.class);
                i.putExtra("EXTRAS_JSON_STRING", json.toString());
                i.putExtra("EXTRAS_ID", id);
                startActivity(i);
            }
        });

        // Tapping the card offers attendance only when today lies between the start and end dates,
        // both included, and is_set_attend_today is 0. A missing key defaults to 1, which means no
        // prompt. In every other case the card opens AtvModuleMain directly.
        llAll.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                long d_day_m = dCalendar.getTimeInMillis();
                long e_day_m = startEndCal.getTimeInMillis();
                // calendar is the midnight-of-today instance captured when the row was bound, so a
                // row bound before midnight still compares against that earlier day.
                long t_day_m = calendar.getTimeInMillis();
                if(d_day_m <= t_day_m && e_day_m >= t_day_m && JSONUtil.getInteger(json, "is_set_attend_today", 1) == 0){
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            // Confirming sends the attendance request, which opens AtvModuleMain
                            // on success; any other choice opens it at once without attending.
                            if (which == 1) {
                                callApi_eventAttendance(id, json.toString());
                            } else {
                                Intent i = new Intent(getContext(), AtvModuleMain.class);
                                i.putExtra("EXTRAS_JSON_STRING", json.toString());
                                i.putExtra("EXTRAS_ID", id);
                                startActivity(i);
                            }
                        }
                    });
                    alert.showAlert(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_particie), true, new String[]{LangUtil.getStringFromRes(getActivity(), R.string.ok_particie), LangUtil.getStringFromRes(getActivity(), R.string.cancel)});
                } else {
                    Intent i = new Intent(getContext(), AtvModuleMain.class);
                    i.putExtra("EXTRAS_JSON_STRING", json.toString());
                    i.putExtra("EXTRAS_ID", id);
                    startActivity(i);
                }

            }
        });

        return convertView;
    }

    /**
     * Shows the image at url in v. While loading, on failure, or when url is empty, it shows the
     * noImgResID drawable stretched to fit. A cached bitmap is shown at once, center-cropped;
     * otherwise the placeholder is shown and a callback is set before setImageURL starts the load,
     * so the callback receives the result.
     */
    private void setImageView(final GImageView v, final String url, String size, int noImgResID) {
        // Removes any callback left from an earlier binding of this recycled view before a new one
        // may be set.
        v.setCallback(null);
        if (FormatUtil.isNullorEmpty(url) == true) {
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setImageResource(noImgResID);
        } else {
            if (mImgMap.containsKey(url) == true) {
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v.setImageBitmap(mImgMap.get(url));
            } else {
                v.setScaleType(ImageView.ScaleType.FIT_XY);
                v.setImageResource(noImgResID);
                v.setCallback(new GImageView.Callback() {
                    @Override
                    public void callback(int flag, Object tag, Bitmap bmp) {
                        // The callback removes itself first, so it handles a single result.
                        v.setCallback(null);
                        // 에러및 실패의 경우 기본 이미지 표시
                        if (flag != 1 || bmp == null) {
                            v.setScaleType(ImageView.ScaleType.FIT_XY);
                            v.setImageResource(noImgResID);
                            return;
                        }

                        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        v.setImageBitmap(bmp);
                        // The bitmap is cached under the plain url rather than the wrapped URL
                        // that was requested, because the lookups above use the plain url as the
                        // key.
                        v.setTag(url);
                        mImgMap.put(url, bmp);
                    }
                });
                v.setImageURL(ImageUtil.wrapImgUrl(url,size), url);
            }
        }
    }

    /**
     * Uses the same cache and callback flow as setImageView but never changes the scale type, so
     * the icon keeps whatever scale type the view already has.
     */
    private void setImageView_Icon(final GImageView v, final String url, String size, int noImgResID) {
        v.setCallback(null);
        if (FormatUtil.isNullorEmpty(url) == true) {
            v.setImageResource(noImgResID);
        } else {
            if (mImgMap.containsKey(url) == true) {
                v.setImageBitmap(mImgMap.get(url));
            } else {
                v.setImageResource(noImgResID);
                v.setCallback(new GImageView.Callback() {
                    @Override
                    public void callback(int flag, Object tag, Bitmap bmp) {
                        v.setCallback(null);
                        // 에러및 실패의 경우 기본 이미지 표시
                        if (flag != 1 || bmp == null) {
                            v.setImageResource(noImgResID);
                            return;
                        }

                        v.setImageBitmap(bmp);
                        v.setTag(url);
                        mImgMap.put(url, bmp);
                    }
                });
                v.setImageURL(ImageUtil.wrapImgUrl(url,size), url);
            }
        }
    }

    /**
     * 행사 삭제하기
     */
    private void callApi_removeEvent(final int id) {
        // Unregisters the user from event id, which is placed in the path. On success it shows a
        // toast and reloads the whole list, so the removed card disappears. Failures are ignored.
        // This request uses cancelAndExecute, while the other requests use execute.
        GPClient client = new GPClient(getContext(), 200);

        client.setUri("http://203.0.113.10/api/v1/event/" + id + "/unregister");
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
                Toast.makeText(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_event_delete), Toast.LENGTH_SHORT).show();
                callApi_eventList_My();
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * 등록한(내가 참석한) 행사 가져오기
     */
    private void callApi_eventList_My() {
        // Fetches the user's events and replaces the list contents with the returned array. The
        // decoded result is cast to JSONArray, so the response data must be an array. Failures are
        // ignored and leave the current rows in place. The handler writes into list, which
        // onCreateView assigns.
        GPClient client = new GPClient(getActivity());
        client.setUri("http://203.0.113.10/api/v1/event/get_my");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                JSONArray jsonArray = (JSONArray) result;
                LogUtil.e("jsonArray_list : " + jsonArray.toString());

                JSONObject jsonObj = null;
                // This loop only logs each element; the whole array is added below even if an
                // element throws JSONException.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        jsonObj = jsonArray.getJSONObject(i);
                        LogUtil.i("jsonObj_index : " + jsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Existing rows are removed before the new array is added, so repeated reloads do
                // not duplicate cards.
                list.removeAll();
                list.refresh();
                list.addItems(jsonArray);

                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }

    /**
     * 이벤트 참여코드
     */
    private void callApi_eventCode(final String code) {
        // Sends an event participation code. HTTP statuses 411, 412 and 413 each show their own
        // toast; other failures show nothing. On success it closes mPopupDlg when one is set and
        // reloads the list.
        GPClient client = new GPClient(getActivity(), 100);
        client.setUri("http://203.0.113.10/api/v1/user/attach_event_by_code");
        client.addParameter("_method", "POST");
        client.addParameter("code_number", code);

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                switch (bean.getHttpStatus()) {
                    case 411: {
                        Toast.makeText(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_code_not), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    case 412: {
                        Toast.makeText(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_code_already), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    case 413: {
                        Toast.makeText(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_code_notfound), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    default:
                        break;
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                if (mPopupDlg != null) {
                    mPopupDlg.dismiss();
                }
                callApi_eventList_My();
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }

    /**
     * @param date:String Date, @param dateType:format
     * @return String Date를 받아서 day구하기 return day
     */
    public static String getDateDay(String date, String dateType) {
        // Returns the weekday of date as a Korean abbreviation in parentheses, from
        // Calendar.DAY_OF_WEEK where 1 is Sunday and 7 is Saturday. Parsing uses dateType with the
        // default locale and time zone. When parsing fails the stack trace is printed and an empty
        // string is returned.
        String day = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateType);
        try {
            Date nDate = dateFormat.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(nDate);

            int dayNum = cal.get(Calendar.DAY_OF_WEEK);

            switch (dayNum) {
                case 1:
                    day = "(일)";
                    break;
                case 2:
                    day = "(월)";
                    break;
                case 3:
                    day = "(화)";
                    break;
                case 4:
                    day = "(수)";
                    break;
                case 5:
                    day = "(목)";
                    break;
                case 6:
                    day = "(금)";
                    break;
                case 7:
                    day = "(토)";
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * 행사 참여하기
     * POST status int
     */
    private void callApi_eventAttendance(final int id, final String json) {
        // Sets the attendance status of event id by posting status 2. On success it opens
        // AtvModuleMain with the JSON string and the id; failures are only logged.
        GPClient client = new GPClient(getActivity(), 100);
        client.setUri("http://203.0.113.10/api/v1/event/" + id + "/change_attendance_status");
        client.addParameter("_method", "POST");
        client.addParameter("status", 2);

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                switch (bean.getHttpStatus()) {
                    default:
                        break;
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                Intent i = new Intent(getContext(), AtvModuleMain.class);
                i.putExtra("EXTRAS_JSON_STRING", json.toString());
                i.putExtra("EXTRAS_ID", id);
                startActivity(i);
                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }

    /**
     * Reloads the list every time the fragment resumes, before the superclass call.
     */
    @Override
    public void onResume() {
        callApi_eventList_My();
        super.onResume();
    }

    /**
     * Also reloads when the fragment becomes visible to the user, as in a pager; together with
     * onResume this can send the request twice.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser){
            callApi_eventList_My();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }
}
