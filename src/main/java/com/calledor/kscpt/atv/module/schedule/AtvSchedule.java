/*
 * Shows an event's schedule as swipeable day tabs, one page per date from the event's begin date
 * to its end date. The base-class hooks read intent extras, inflate the layout and find the views,
 * and `init` then starts a chain of HTTP requests. The chain fetches module info first, then
 * either the user's schedule module or the full schedule list, and ends in `setData`, which builds
 * the tabs and pages. The responses fill shared fields (`mEventInfo`, `filelist`, `mainJsonData`,
 * `my_sch_list`), which `setData` and the header button read. When a parent schedule is passed in,
 * only the page whose date matches `prev_page_date` is built.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.SlideTabView;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.codec.IHttpDecoder;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * `atvsch` is assigned the current instance in `setView`, giving static access to the last screen
 * created.
 */
public class AtvSchedule extends AtvFragmentBase {
    public static AtvSchedule			atvsch			= null;
    private View 						mBaseData		= null;
    private View 						mBaseNodata		= null;
    private SlideTabView				mTab			= null;
    private ViewPager					mPager			= null;
    private MyFragmentPagerAdapter 		mAdapter		= null;
    /**
     * Both ids come from the intent, and `getBundle` rejects values below 1; `mEventID` is later
     * overwritten by the module response's `event_id`.
     */
    private int 						mEventID		= 0;
    private int 						mModuleID		= 0;
    private String 						mfile_1			= null;
    private String 						mfile_2			= null;
    private String						mfile_3			= null;
    private String 						link_url		= null;
    private JSONObject					mEventInfo		= null;
    private JSONObject					mPdf			= null;
    private JSONObject					mJsonSchedule	= null;
    private DBHelper					mDbHelper		= null;
	private final String LINK_DATA 					= "EXTRAS_DATA";
    /**
     * Built by the decoder in `callApi_getScheduleInfo`: top-level entries only, each carrying its
     * children in a `child_schedule` array. `setData` uses it when `childData` is empty.
     */
    private JSONArray 					mainJsonData 	= null;
    /**
     * Schedule array passed in through the intent; `getBundle` makes it never null. When it is
     * non-empty it replaces `mainJsonData` in `setData`, and the user-schedule path then skips
     * fetching the schedule list.
     */
    private JSONArray 					childData		= null;
    private String modulename 						= "";
    /**
     * `prev_page_date` and `parent_schedule` become empty when the extra is missing. A non-empty
     * `parent_schedule` limits `setData` to the single page whose date equals `prev_page_date`.
     */
    String prev_page_date							= "";
    String parent_schedule							= "";
    int prev_page_position							= 0;
    int user_sch_id									= 0;
    /**
     * Holds the non-empty `file_1`, `file_2` and `file_3` values of the module response, in that
     * order, for the image screen opened from the header button.
     */
    ArrayList<String> filelist 						= new ArrayList<String>();
    /**
     * Ids of the schedules in the user's schedule module; the list is cleared at the start of each
     * user-schedule request.
     */
    public ArrayList<Integer> my_sch_list			= new ArrayList<>();
    
	@Override
	protected boolean getBundle() {
		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mPdf = JSONUtil.createObject(jsonStr);
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		user_sch_id = getIntent().getIntExtra("user_sch_id", 0);
		LogUtil.i("user_sch_id: " + user_sch_id);
		childData = JSONUtil.createArray(getIntent().getStringExtra(LINK_DATA));
		if(childData == null) {
			childData = new JSONArray();
		}
		LogUtil.e("childData:" + childData.length() + ":" + childData);


		parent_schedule = getIntent().getStringExtra("parent_schedule");
		if (FormatUtil.isNullorEmpty(parent_schedule)) {
			parent_schedule = "";
		}
		
		prev_page_position = getIntent().getIntExtra("prev_page_position", 0);
		prev_page_date = getIntent().getStringExtra("prev_page_date");
		if (FormatUtil.isNullorEmpty(prev_page_date)) {
			prev_page_date = "";
		}
		
		if(FormatUtil.isNullorEmpty(jsonStr) || mEventID < 1 || mModuleID < 1) {
			return false;
		}
		
		mJsonSchedule = JSONUtil.createObject(jsonStr);
		modulename = getIntent().getStringExtra("EXTRAS_MODULE_IDname");
		return true;
	}

    @Override
    protected void setView() {
    	setView(R.layout.atv_tab_slide);
        atvsch = this;

    }
    
    @Override
    protected void findView() {    	
        mBaseData = findViewById(R.id.baseData);
        mBaseNodata = findViewById(R.id.baseNodata);
    	mTab = (SlideTabView) findViewById(R.id.slideTab);
    	mPager = (ViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        modulename = JSONUtil.getString(mJsonSchedule, "name", "");
    	mTxtTopTitle.setText(modulename);
    	mBtnTopLeftImg.setVisibility(View.VISIBLE);
    	mBtnTopRightTxt2.setVisibility(View.VISIBLE);
    	mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopRightTxt2.setBackgroundResource(R.drawable.btn_white_bg);
		mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.full_schedule));

		int back_button_bg_yn = 1;

		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);
		}

    	mDbHelper = new DBHelper(this);
		mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		callApi_getModuleInfo();
    }
    /**
     * Page last chosen by tab tap or swipe. `setData` restores it when it is above 0; otherwise it
     * selects today's page.
     */
    int last_page_num = 0;
    @Override
    protected void configureListener() {
    	// Opens the image viewer with `filelist`; the list is empty until the module response has
    	// arrived.
    	mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.e("pdff: "
						);
				Intent intent = new Intent(AtvSchedule.this, AtvImageView.class);
				intent.putExtra("pdflist", filelist);
				intent.putExtra("mModuleID", mModuleID);
				LogUtil.e("mModuleID111: " + mModuleID);
				startActivity(intent);
			}
		});
    	mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    	// Tab taps and pager swipes both update `last_page_num` and the tab highlight, so the tab
    	// strip and the pager stay in step.
    	mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
			@Override
			public void onClick(View v, int position, JSONObject json) {
				last_page_num = position;	
				mTab.setTabOn(position);
	            mPager.setCurrentItem(position);
			}
		});
    	mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageSelected(int position) {
				last_page_num = position;
				mTab.setTabOn(position);
			}
		});
    	
    }

	/**
	 * Rebuilds from scratch on each call, so tabs and pages from an earlier call are cleared
	 * first.
	 */
	private void setData() {
		LogUtil.e("setData() 작동");
		mTab.clearTab();
		mAdapter.clear();
		//현재날짜비교
		String today = FormatUtil.getCurrentDate();
		int todayIndex = 0;
		String begin_at = JSONUtil.getString(mEventInfo, "begin_at", "", false);
		String end_dt = JSONUtil.getString(mEventInfo, "end_at", "", false);
		// If either date is missing from the event info, the no-data view is shown instead of the
		// pages.
		if(!FormatUtil.isNullorEmpty(begin_at) && !FormatUtil.isNullorEmpty(end_dt)) {
			setNodata(false);

			Calendar c_begin_at	= FormatUtil.FormatStringGetCalendar(begin_at, "yyyy-MM-dd");
			Calendar c_end_dt	= FormatUtil.FormatStringGetCalendar(end_dt, "yyyy-MM-dd");
			JSONArray jsonData;
			if(childData.length() > 0) {
				jsonData = childData;
			} else {
				jsonData = mainJsonData;
			}

			// `i` is the day offset from the begin date and is passed to each page. Because the
			// loop is a do-while, the first pass adds 0 days and later passes add 1. The loop
			// continues while the end date is still after the current date. Example: begin D and
			// end D+2 give pages D, D+1 and D+2. Equal begin and end dates still give one page.
			int i = 0;
			do {
				String dateform = "MM. dd";
				// When `Constants.LANG_TYPE` is 2, the tab label uses the abbreviated month name
				// instead of the two-digit month.
				if(Constants.LANG_TYPE == 2) {
					dateform = "MMM. dd";
				}
				c_begin_at.add(Calendar.DATE, (i == 0) ? 0 : 1);
				String date = FormatUtil.FormatCalendarGetString(c_begin_at, "yyyy-MM-dd");
				String title = FormatUtil.FormatCalendarGetString(c_begin_at, dateform)+"\n"+FormatUtil.FormatCalendarGetDayOfWeek(c_begin_at);
				// With no parent schedule, every date becomes a tab and a page; otherwise only the
				// date matching `prev_page_date` is added.
				if (parent_schedule.equals("")) {
					mAdapter.addItem(new FrgSchedule(date, mEventID, mModuleID, parent_schedule, i, modulename, jsonData));
					mTab.addTab(new JSONObject(), title);
				} else {
					if (prev_page_date.equals(date)) {
						mTab.addTab(new JSONObject(), title);
						mAdapter.addItem(new FrgSchedule(date, mEventID, mModuleID, parent_schedule, i, modulename, jsonData));
					}
				}
				// `todayIndex` stays 0 when today falls outside the event range.
				if(today.equals(date)) {
					todayIndex = i;
				}
				i++;
			} while(c_end_dt.compareTo(c_begin_at) > 0);

			//최신거로
			if(last_page_num > 0) {
				mTab.setTabOn(last_page_num);
				mPager.setAdapter(mAdapter);
				mPager.setCurrentItem(last_page_num);
			} else {
				mTab.setTabOn(todayIndex);
				mPager.setAdapter(mAdapter);
				mPager.setCurrentItem(todayIndex);
			}
		} else {
			setNodata(true);
		}
	}

	/**
	 * Requests the module by `mModuleID`. From the response, `entities.event` becomes
	 * `mEventInfo`, which supplies the dates for `setData`. The `module` object becomes `mPdf`,
	 * which supplies `event_id` and the file fields. The method then branches: a non-zero
	 * `user_sch_id` loads the user's schedule first, otherwise the schedule list is loaded
	 * directly.
	 */
	private void callApi_getModuleInfo() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10"+String.format("/api/v1/module/%s", mModuleID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean response) {

			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean response, Object object, int resultCode, String msg, JSONObject jsonObject) {
				JSONObject resultModuleInfo = (JSONObject)response.get("entity");
				LogUtil.i("resultModuleInfo:"+resultModuleInfo.toString());
				JSONUtil.getString(resultModuleInfo, "file_1", "", false);
				JSONUtil.getString(resultModuleInfo, "file_2", "", false);
				JSONUtil.getString(resultModuleInfo,"file_3", "", false);

				JSONObject resultInfo = JSONUtil.createObject(JSONUtil.getString(resultModuleInfo, "entities", "", false));
				JSONObject resultentityInfo = JSONUtil.createObject(JSONUtil.getString(resultInfo, "event", "", false));
				mEventInfo = resultentityInfo;
				mPdf = resultModuleInfo;
				JSONUtil.getString(resultInfo, "name", "");

				resultInfo = JSONUtil.createObject(JSONUtil.getString(resultModuleInfo, "module", "", false));
				mPdf = resultInfo;
				mEventID		= JSONUtil.getInteger(mPdf, "event_id", 0);
					mfile_1			= JSONUtil.getString(mPdf, "file_1");
					mfile_2			= JSONUtil.getString(mPdf, "file_2");
					mfile_3			= JSONUtil.getString(mPdf, "file_3");
					// Cleared before refilling so that a repeated response does not duplicate
					// entries.
					filelist.clear();
					if(mfile_1.equals("") && mfile_1.length() <= 0) {
						mfile_1 = "";
					} else {
						filelist.add(mfile_1);
					}

					if(mfile_2.equals("") && mfile_2.length() <= 0) {
						mfile_2 = "";
					} else {
						filelist.add(mfile_2);
					}

					if(mfile_3.equals("") && mfile_3.length() <= 0) {
						mfile_3 = "";
					} else {
						filelist.add(mfile_3);
					}

				if(user_sch_id != 0) {
					callApi_getUserScheduleInfo();
				} else {
					callApi_getScheduleInfo();
				}
				return null;
			}
		});
		
		GExecutor.getInstance().execute(client);
	}


	/**
	 * Requests the module by `user_sch_id` and collects the ids from its `entities.schedule` array
	 * into `my_sch_list`. If `childData` was passed in, the pages are built at once; otherwise the
	 * schedule list is fetched next. On failure, a 401 shows a no-data toast, 400 and 500 show
	 * nothing, and any other status shows a system-error toast.
	 */
	public void callApi_getUserScheduleInfo() {
		try {
			my_sch_list.clear();
		} catch (Exception e) {
		}
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/module/" + user_sch_id);
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean response) {
				if (response.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
				} else {
					if (response.getHttpStatus()  == 400 || response.getHttpStatus() == 500) {
					} else {
						Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
					}
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean response) {
				SPUtil.getInstance().getEventScheduleID(getContext());
				JSONObject schedule = (JSONObject) response.get("entity");
				JSONArray schedulelist = JSONUtil.getJSONArray(JSONUtil.getJSONObject(schedule, "entities"), "schedule");
				// The null check on `schedulelist` makes a response without a schedule array leave
				// the list empty instead of throwing.
				for (int i=0; schedulelist != null && i<schedulelist.length(); i++) {
					int my_sch_id = JSONUtil.getInteger(JSONUtil.getJSONObject(schedulelist, i), "id", 0);
					my_sch_list.add(my_sch_id);
				}
				if(childData.length() > 0) {
					setData();
				} else {
					callApi_getScheduleInfo();
				}
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}

	/**
	 * Requests all schedules of `mModuleID`, decodes them into a parent/child tree with a custom
	 * decoder, and then calls `setData`. Its failure handling matches
	 * `callApi_getUserScheduleInfo`.
	 */
	private void callApi_getScheduleInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/schedule");
		client.addParameter("_method", "GET");
		client.addParameter("module_id", mModuleID);
		client.addProgress();
		client.setDecoder(new IHttpDecoder() {
			@Override
			public GBean decode(String text, Cookie[] cookies) {
				LogUtil.d("GHTTP file 원본", text);

				GBean response = new GBean();
				response.put("responseText", text);

				// For an empty body, only the cookies are stored and no entity is set.
				if (FormatUtil.isNullorEmpty(text)) {
					response.put("cookies", cookies);
				} else {

					try {
						JSONArray jsonArray = new JSONArray(text);
						if (jsonArray != null) {
							LogUtil.i("GHTTP", " file 가공" + jsonArray.toString());
							mainJsonData = new JSONArray();
							// First pass: every entry gets an empty `child_schedule` array and
							// loses its `desc` fields, and only entries with `parent_schedule` 0
							// go into `mainJsonData`.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								obj.put("child_schedule", new JSONArray());
								obj.remove("desc_en");
								obj.remove("desc");
								int parent_schedule = JSONUtil.getInteger(obj, "parent_schedule");
								if(parent_schedule == 0) {
									mainJsonData.put(obj); // 1. Array 형태로 넣는다
								}
							}

							// Second pass: each entry with a positive `parent_schedule` is
							// appended to the `child_schedule` of the top-level entry with that
							// id. It must run after the first pass, since the lookup needs the
							// complete `mainJsonData`. Example: {id 5, parent 0} and {id 9, parent
							// 5} give one top-level entry whose `child_schedule` holds id 9. A
							// child whose parent id matches no top-level entry is left out of the
							// tree.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject child = jsonArray.getJSONObject(i);
								int child_schedule = JSONUtil.getInteger(child, "parent_schedule");
								if(child_schedule > 0) {
									for (int j = 0; j < mainJsonData.length(); j++) {
										JSONObject parent = mainJsonData.getJSONObject(j);
										int parent_schedule = JSONUtil.getInteger(parent, "id");
										if(parent_schedule == child_schedule) {
											JSONArray array1 = JSONUtil.getJSONArray(parent, "child_schedule");
											array1.put(child); // 1. Array 형태로 넣는다
											break;
										}
									}
								}
							}

							response.put("returnCode", 1);
							response.put("returnMessage", "");
							response.put("entity", jsonArray);
						}

					} catch (Exception e) {
						response.put("returnCode", 0);
						response.put("returnMessage", "");
						response.put("entity", null);
						response.putException(e);
					}
				}

				return response;
			}
		});
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean response) {
				if (response.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
				} else {
					if (response.getHttpStatus()  == 400 || response.getHttpStatus() == 500) {
					} else {
						Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
					}
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean response) {
				setData();
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
    }
	
	/**
	 * Switches between the data view and the no-data view, filling the no-data message only when
	 * that view is shown.
	 */
	private void setNodata(boolean isNo) {
		if(isNo) {
			TextView txtNoData = (TextView) findViewById(R.id.txtNoData);
			txtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_schedule1));
			mBaseData.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mBaseData.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
}
