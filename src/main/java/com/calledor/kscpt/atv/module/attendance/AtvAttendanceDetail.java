/*
 * Shows one attendance entry passed in as JSON and lets the user check in or out with one of three
 * proofs: a GPS fix, a nearby beacon whose name appears in the entry's link field, or a password
 * typed into a dialog. The entry JSON is parsed into fields once. init then asks the server for
 * the entry and for the user's current times, and the returned state decides which of the in and
 * out buttons can be tapped. A tap is confirmed by an alert. SetInOut then gathers permissions,
 * Bluetooth or location, and MobileAuthMethod applies the proof before callApi_Set_Attendance_Info
 * sends the check. Beacon ranging callbacks keep isRegion current, and permission or Bluetooth
 * results re-enter the flow through nowtype and onActivityResult.
 */
package com.calledor.kscpt.atv.module.attendance;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebView;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.GpsInfo;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.minew.beacon.BeaconValueIndex;
import com.minew.beacon.BluetoothState;
import com.minew.beacon.MinewBeacon;
import com.minew.beacon.MinewBeaconManager;
import com.minew.beacon.MinewBeaconManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvAttendanceDetail extends AtvBase {

    private TextView mTxtTitle = null;
    private TextView mTxtDate = null;
    /**
     * Entry parsed from the launching intent. Title, photos, file, links and password are always
     * read from this object, never from server responses.
     */
    private JSONObject mJsonBoard = null;
    private LinearLayout mBaseScroll = null;
    private LinearLayout llFileDownload = null;
    private TextView tvFileDownload = null;

    private TextView mTxtBtnIn = null;
    private TextView mTxtBtnOut = null;
    private GImageView mBtnIn = null;
    private GImageView mBtnOut = null;
    private TextView mTxtIn = null;
    private TextView mTxtOut = null;
    private TextView mTxtCalTime = null;

    /**
     * Body of the latest attendance_get_time response; null until that request succeeds with an
     * entity.
     */
    private JSONObject mJsonObj = null;
	ImageButton btnEdit = null;
	ImageButton btnDelete = null;
	
	int user_level = -1;

    String contents = null;
    String passwd = null;
    /**
     * Comma-separated beacon names. When it is non-empty and gps is off, the beacon proof is used.
     */
    String link = null;
    String attendanceId = null;
    /**
     * True only when the entry's "gps" field is exactly the string "1". The GPS proof then takes
     * priority over the beacon and password proofs.
     */
    boolean isgps = false;
    /**
     * Passed unchanged to UserLocationService after a successful check.
     */
    String end_at = "";
    /**
     * Filled from gpsinfo in MobileAuthMethod. The 0.0 defaults count as having no fix.
     */
    double lat = 0.0;
    double lon = 0.0;

    /**
     * Server attendance state, -1 until callApi_Attendance_Detail succeeds. It alone picks the
     * status sent with a check: 0 sends "in", 1 or more sends "out", and anything below 0 sends an
     * empty status.
     */
    int state = -1;

    GpsInfo gpsinfo = null;

    String durationTime = null;
    String timeIn = null;
    String timeOut = null;

    TextView textView2 = null;

    /**
     * Written by the ranging callback: true after a range report that contained a listed beacon,
     * false after one that did not. It starts false, so the loading dialog shows on the first
     * scan.
     */
    boolean isRegion = false;

    public static final String RECO_REG_TIME = "registration_reco_time";

    private MinewBeaconManager mMinewBeaconManager;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION = 10;
    public static final int REQUEST_PERMISSION = 100;

    /**
     * Whether MinewBeaconStart last started a scan. The toggle and onDestroy both read it to
     * decide whether to stop.
     */
    private boolean isScanning;

    public static final boolean SCAN_RECO_ONLY = true;
    public static final boolean ENABLE_BACKGROUND_RANGING_TIMEOUT = true;
    public static final boolean DISCONTINUOUS_SCAN = false;

    String title = null;
    String title_2 = null;

    /**
     * Loading dialog shown while waiting for the first matching beacon; the ranging callback
     * dismisses it on a match.
     */
    Dialog mPopupDlg = null;

	@Override
	protected boolean getBundle() {
	    // Returns false only when the JSON extra is null or empty; every field below then keeps
	    // its default.
	    boolean bRes = true;
		String sJson = this.getIntent().getStringExtra("EXTRAS_JSON_STRING");
		user_level = SPUtil.getInstance().getUserLevel(getBaseContext());
		
	    if(FormatUtil.isNullorEmpty(sJson)){
	        bRes = false;
	    }else{
	        mJsonBoard = JSONUtil.createObject(sJson);
            phone = getIntent().getStringExtra("phone");
            LogUtil.i("phoneattend: "+ phone);
            LogUtil.i("mTalkInfo123: "+mJsonBoard);
            link = JSONUtil.getString(mJsonBoard, "link", "");
            contents = JSONUtil.getString(mJsonBoard, "contents");
            // The substring "0000" in contents is replaced by the phone extra, e.g. "ID 0000" with
            // phone "5551234" becomes "ID 5551234". If contents or phone is null the replace
            // throws, the catch prints it, and contents keeps its previous value.
            try {
                contents = contents.replace("0000",phone);
            } catch (Exception e) {
                e.printStackTrace();
            }

            attendanceId = JSONUtil.getString(mJsonBoard, "id");
            passwd = JSONUtil.getString(mJsonBoard, "password", "");
            title = JSONUtil.getString(mJsonBoard, "title", "");
            title_2 = JSONUtil.getString(mJsonBoard, "title_2", "");

            // Any other value, including a missing field, turns the GPS proof off.
            if (JSONUtil.getString(mJsonBoard, "gps", "").equals("1")) {
                isgps = true;
            } else {
                isgps = false;
            }

            end_at = JSONUtil.getString(mJsonBoard, "end_at", "");
            LogUtil.i("title_det: "+title);

	    }
		return bRes;
	}
	
	@Override
    protected void setView() {
		setView(R.layout.atv_attendance_detail);
	}
	
	@Override
    protected void findView() {
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mTxtDate = (TextView) findViewById(R.id.txtDate);
		mBaseScroll = (LinearLayout) findViewById(R.id.baseScroll);
		llFileDownload = (LinearLayout) findViewById(R.id.llFileDownload);
		tvFileDownload = (TextView) findViewById(R.id.tvFileDownload);		
		tvFileDownload.setText("자료다운로드");
		btnEdit = (ImageButton) findViewById(R.id.btnEdit);
		btnDelete = (ImageButton) findViewById(R.id.btnDelete);

        textView2 = (TextView) findViewById(R.id.textView2);

        mTxtBtnIn = (TextView) findViewById(R.id.txtbtnIn);
        mTxtBtnOut = (TextView) findViewById(R.id.txtbtnOut);
        mBtnIn = (GImageView) findViewById(R.id.btnIn);
        mBtnOut = (GImageView) findViewById(R.id.btnOut);
        
        mTxtIn = (TextView) findViewById(R.id.txtIn);
        mTxtOut = (TextView) findViewById(R.id.txtOut);
        mTxtCalTime = (TextView) findViewById(R.id.txtCalTime);
	}
	
	/**
	 * Fills the header and texts from the parsed entry, starts both server requests, then prepares
	 * whichever proof the entry uses.
	 */
	@Override
    protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mTxtTitle.setText(title);
		mTxtDate.setText(title_2);
        textView2.setText(contents);

        // The manager is assigned here and used later by configureListener, SetInOut and
        // onDestroy, so this must run before them.
        mMinewBeaconManager = MinewBeaconManager.getInstance(this);
        // The out button's image always comes from photo_2. The in button's image is picked later
        // from the attendance state.
        mBtnOut.setImageURL("http://203.0.113.10"+JSONUtil.getString(mJsonBoard, "photo_2", ""),  "");

        // GpsInfo exists only for GPS entries, and every later use of gpsinfo sits behind the same
        // isgps check.
        if (isgps) {
            gpsinfo = new GpsInfo(getContext());
        }

        // Both requests go out on every start. The first fills the file and link views; the second
        // fills the times and button state.
        callApi_getNotice();
        callApi_Attendance_Detail(attendanceId);

        // An early location fetch happens only when the GPS provider is on. Nothing is prompted
        // here; SetInOut handles disabled providers when the user taps.
        if (isgps) {
            LogUtil.e("isgps true");
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                LogUtil.e("isgps isGetLocation false");
            } else {
                LogUtil.e("isgps isGetLocation true");
                gpsinfo.getLocation();
            }
        } else if(!"".equals(link)) {
            if(mMinewBeaconManager != null){
                //checkBluetooth
                BluetoothState bluetoothState = mMinewBeaconManager.checkBluetoothState();
                switch (bluetoothState){
                    case BluetoothStateNotSupported:
                        Toast.makeText(getContext(), "Not Support BLE", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    // With Bluetooth off, init returns before scanning and no loading dialog
                    // appears. SetInOut later asks to enable Bluetooth, and onActivityResult
                    // starts the scan.
                    case BluetoothStatePowerOff:
                        return;
                    case BluetoothStatePowerOn:
                        break;
                }
            }
            //Start beacon scanning
            MinewBeaconStart();
        }


	}

    /**
     * Toggles scanning: a call while isScanning is true stops the scan instead of starting one.
     * Callers that want a scan must only call it when no scan is running.
     */
    public void MinewBeaconStart() {
        if (isScanning) {
            isScanning = false;
            if (mMinewBeaconManager != null) {
                mMinewBeaconManager.stopScan();
            }
        } else {
            isScanning = true;

            try {
                mMinewBeaconManager.startScan();

                // The dialog appears only if no listed beacon has been seen yet. On a first start
                // isRegion is false, so it stays up until the ranging callback finds a match.
                if (!isRegion) {
                    //비콘이 감지될 때까지 로딩창 표시
                    mPopupDlg = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
                    View v= getLayoutInflater().inflate(R.layout.dialog_loading, null);

                    ImageView ivloading = (ImageView) v.findViewById(R.id.ivloading);
                    // The ivloading background in dialog_loading must be an AnimationDrawable. Any
                    // other drawable throws here and lands in the catch below, which skips the
                    // dialog.
                    AnimationDrawable frameAnimation = (AnimationDrawable) ivloading.getBackground();
                    frameAnimation.start();


                    mPopupDlg.setContentView(v);
                    mPopupDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mPopupDlg.setOnDismissListener(null);
                    mPopupDlg.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
	 * 공지사항 보기
	 */
	public void setData() {
		// The result is marked OK as soon as the entry has loaded, so the caller sees RESULT_OK
		// even if the user leaves without checking in.
		setResult(Activity.RESULT_OK);
		String file_1 = JSONUtil.getString(mJsonBoard, "file_1", "");
		// The download row is visible only when file_1 is non-empty.
		if("".equals(file_1)){
			llFileDownload.setVisibility(View.GONE);
		}else{
			llFileDownload.setVisibility(View.VISIBLE);
		}
		
		llFileDownload.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
                String link_url = JSONUtil.getString(mJsonBoard, "file_1","");
                // setting is fixed at 0, so the extension dispatch in the else branch is the path
                // taken.
                int setting = 0; //1 앱, 0 기본다운로드
                if( !"".equals(link_url) ){
		            if( setting == 1 ){
		                try{
		                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
		                    startActivity(intent);
		                }catch(Exception e){
		                    Log.e( "ACTION_VIEW 에러", e.toString() );
		                }
		            }else if( setting == 0 ){
		                // Matching looks only at the URL's ending and is case sensitive. A
		                // trailing "x" matches names such as "plan.docx" or "sheet.xlsx", and
		                // those open in AtvWebView.
		                if(link_url.endsWith("hwp") || link_url.endsWith("doc") ||link_url.endsWith("x") || link_url.endsWith("ppt")){
		                    Intent intent = new Intent( getContext(), AtvWebView.class);
		                    intent.putExtra("link_url", link_url);
		                    startActivity(intent);
		                }else if(link_url.endsWith("PDF") || link_url.endsWith("pdf")){
		                    //PDF는 열지 않음
		                }else if(link_url.endsWith("jpg") || link_url.endsWith("png")){
                            // An image, e.g. "a.png", goes to AtvShowPhoto as a one-element list.
                            // "a.JPG" falls through to the system viewer because the case differs.
                            ArrayList<String> urlList = new ArrayList<String>();
		                    if ( !FormatUtil.isNullorEmpty(link_url))
		                        urlList.add(link_url);

		                    if (urlList.size() > 0) {
		                        Intent intent = new Intent(v.getContext(),AtvShowPhoto.class);
		                        intent.putExtra("EXTRAS_DATA", urlList);
		                        startActivity(intent);
		                    }
		                }else{
		                    // Any other file goes to the system viewer. If no app can open it, the
		                    // exception is only logged and nothing opens.
		                    try{
		                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
		                        startActivity(intent);
		                    }catch(Exception e){
		                        Log.e( "ACTION_VIEW 에러", e.toString() );
		                    }
		                }
		            }
		        }
			}
		});
		// The links come from the intent JSON's "links" array, not from the server response.
		addLinks(mBaseScroll, JSONUtil.getJSONArray(mJsonBoard, "links"));
	}
	
	/**
	 * Adds one container to base, then one inflated row per entry in aLinks. A null or empty array
	 * adds nothing.
	 */
	private void addLinks(ViewGroup base, JSONArray aLinks){
		if (aLinks == null || aLinks.length() <=0) return;
		View baseView = InflateUtil.inflate(this, R.layout.item_add_base, null);
		// The same MATCH_PARENT by WRAP_CONTENT params are used for the container and for every
		// row.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		base.addView(baseView,lp);
		
		for(int i=0; i < aLinks.length(); i++){
			
			JSONObject json = JSONUtil.getJSONObject(aLinks, i);
			View viewAddLink = InflateUtil.inflate(this, R.layout.item_add_link, null);
			((LinearLayout)baseView).addView(viewAddLink,lp);
			
			LinearLayout layout = (LinearLayout) viewAddLink.findViewById(R.id.baseRow);
			TextView txtHomePageTitle = (TextView) viewAddLink.findViewById(R.id.txtHomePageTitle);
			TextView txtHomePage = (TextView) viewAddLink.findViewById(R.id.txtHomePage);
			
			// The URL text view is hidden, so each row shows only the link's name.
			txtHomePage.setVisibility(View.GONE);
			
			txtHomePageTitle.setText(JSONUtil.getString(json,"name", ""));
			String href = JSONUtil.getString(json,"href", "");
			if(!href.startsWith("http://") && !href.startsWith("https://"))
			    href = "http://"+ href;
			final String link_url = href;
			txtHomePage.setText(link_url);
		}
	}


    /**
    * 공지사항 가져오기
    */
    private void callApi_getNotice(){
        GPClient client = new GPClient(this, 200);
        // The entry is requested by the id in mJsonBoard. A missing id gives a path ending in
        // "attendance/".
        client.setUri("http://203.0.113.10/api/v1/attendance/"+JSONUtil.getString(mJsonBoard, "id",""));
        client.addParameter( "_method", "GET" );
        client.addProgress();

        client.setDecoder(new GJSONDecoder(2));
        // Every failure closes the screen. Only a 401 also tells the user; the other codes are
        // just logged.
        client.addHandler(new GFailedHandler(){

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : "+bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                if( bean.getHttpStatus() == 401 ){
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                }else if( bean.getHttpStatus() == 400 ){
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }else if( bean.getHttpStatus() == 500 ){
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                finish();
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {

                // On success setData runs only when the entity is present. The entity itself is
                // not read, because setData works from mJsonBoard.
                JSONArray mJsonArray = (JSONArray) bean.get("entity");
                if( mJsonArray != null ) {
                    setData();
                }
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    @Override
    protected void configureListener() {
        // Both buttons ask for confirmation first. SetInOut runs only when the alert closes with
        // which equal to 1; any other value does nothing.
        mBtnIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        if (which == 1) {
                            // Type 0 is check-in and 1 is check-out. The type is kept for a
                            // permission retry and changes the in button image on the beacon path,
                            // while the status sent comes from state.
                            SetInOut(0);
                        }
                    }
                });
                alert.showAlert(getContext(), "입실 체크 하시겠습니까?", false, new String[]{LangUtil.getStringFromRes(getContext(), R.string.ok), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
            }
        });
        mBtnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        if (which == 1) {
                            SetInOut(1);
                        }
                    }
                });
                alert.showAlert(getContext(), "퇴실 체크 하시겠습니까?", false, new String[]{LangUtil.getStringFromRes(getContext(), R.string.ok), LangUtil.getStringFromRes(getContext(), R.string.cancel)});
            }
        });

        // Relies on mMinewBeaconManager having been assigned in init.
        mMinewBeaconManager.setDeviceManagerDelegateListener(new MinewBeaconManagerListener() {
            @Override
            public void onAppearBeacons(List<MinewBeacon> minewBeacons) {

            }

            @Override
            public void onDisappearBeacons(List<MinewBeacon> minewBeacons) {

            }

            @Override
            public void onRangeBeacons(final List<MinewBeacon> minewBeacons) {
                // Range results are handled on the UI thread because they update isRegion and
                // dismiss the dialog, both of which the tap handlers read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sorts the strongest signal first. For RSSI -50 and -70 the compare
                        // returns -1, so the -50 beacon comes first.
                        Collections.sort(minewBeacons, new Comparator<MinewBeacon>() {
                            @Override
                            public int compare(MinewBeacon o1, MinewBeacon o2) {
                                float rssi1 = o1.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_RSSI).getFloatValue();
                                float rssi2 = o2.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_RSSI).getFloatValue();
                                return rssi1 < rssi2 ? 1 : rssi1 == rssi2 ? 0 : -1;
                            }
                        });

                        // link is split on commas, and each beacon's name is compared exactly
                        // against each part. For example, link "A,B" matches a beacon named "B"
                        // but not one named " B".
                        String linkarr[] = link.split(",");

                        // This length check fails only for a link made of commas alone, such as
                        // ",,". isRegion then keeps its previous value.
                        if(linkarr.length != 0){
                            for (int i = 0; i < minewBeacons.size(); i++) {
                                MinewBeacon item =  minewBeacons.get(i);
                                String uuid =  item.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_Name).getStringValue();
                                for(int j=0; j< linkarr.length; j++){
                                    if (linkarr[j].equals(uuid)) {
                                        //출석확인용 비콘 감지
                                        isRegion = true;

                                        if (mPopupDlg != null) {
                                            mPopupDlg.dismiss();
                                        }

                                        LogUtil.e("minewBeacons find ok");

                                        // The first match ends the whole callback, so isRegion
                                        // stays true until a later report contains no listed
                                        // beacon.
                                        return;
                                    }
                                }
                            }
                            // Reached when no beacon in this report matched. A check attempted now
                            // is refused by MobileAuthMethod.
                            isRegion = false;
                        }
                    }
                });

            }

            @Override
            public void onUpdateState(BluetoothState state) {

                // Bluetooth state changes are received here but no case acts on them.
                switch (state) {
                    case BluetoothStatePowerOff:
                        break;
                    case BluetoothStatePowerOn:
                        break;
                }
            }


        });

        mBtnTopLeftImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    String phone;

    /**
     * Gathers what the proof needs before MobileAuthMethod runs. GPS entries need the permission
     * and a location provider, beacon entries need the permission and Bluetooth power, and
     * password-only entries go straight through.
     */
    private void SetInOut(int type) {
        //gps 인증방식
        if (isgps) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                // The requested type is saved in nowtype so onRequestPermissionsResult can retry
                // the same check once the permission is granted.
                nowtype = type;
                ActivityCompat.requestPermissions(getContext(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
                return;
            }

            LogUtil.e("isgps true");
            // Stops with the settings prompt only when both the GPS and network providers are off;
            // either one being on is enough to try a fix.
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            LogUtil.e("isgps isGetLocation " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER) + ", isGetNETWORK " + manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            // GPS 와 네트워크사용유무,  둘다 가능하지 않다면
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // GPS 설정화면으로 이동
                gpsinfo.showSettingsAlert();
                return;
            } else {
                LogUtil.e("isgps isGetLocation true");
                // MobileAuthMethod reads the coordinates from gpsinfo right after this call
                // returns.
                gpsinfo.getLocation();
            }
        } else if (!"".equals(link)) {
            //블루투스 권한체크
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_DENIED) {
                // Same retry rule as the location permission: nowtype keeps the type and the
                // permission answer reruns SetInOut.
                nowtype = type;
                ActivityCompat.requestPermissions(getContext(),
                        new String[]{Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_PERMISSION);
                return;
            }

            if (mMinewBeaconManager != null) {
                //checkBluetooth
                BluetoothState bluetoothState = mMinewBeaconManager.checkBluetoothState();
                switch (bluetoothState) {
                    case BluetoothStateNotSupported:
                        Toast.makeText(getContext(), "Not Support BLE", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case BluetoothStatePowerOff:
                        // Asks the system to turn Bluetooth on and returns. onActivityResult only
                        // starts scanning and does not retry the check, so the user taps again.
                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
                        return;
                    case BluetoothStatePowerOn:
                        break;
                }
            }
        }

        // Reached by GPS entries with a provider on, beacon entries with Bluetooth on, and entries
        // with neither gps nor link.
        MobileAuthMethod(type);
    }

    /**
     * Check type waiting on a permission answer; 0 until a request stores one.
     */
    private int nowtype = 0;

    /**
     * Tries the proofs in the order gps, beacon, password. An entry with none of the three does
     * nothing when tapped.
     */
    private void MobileAuthMethod(int type) {

        if (isgps) {

            lat = gpsinfo.getLatitude();
            lon = gpsinfo.getLongitude();
            // Both coordinates must be above zero. The 0.0 defaults show the retry alert instead
            // of sending, while e.g. 37.5 and 127.0 send the check.
            if (lat > 0 && lon > 0) {
                callApi_Set_Attendance_Info(attendanceId);
            } else {
                LogUtil.e("isgps isGetLocation fail " + lat + " : " + lon);
                Alert alert = new Alert();
                alert.showAlert(getContext(), "GPS정보를 확인할수 없습니다.\n잠시후에 다시 시도해주세요.");
            }
        } else if (!"".equals(link)) {
            // Depends on the latest ranging report. If it held no listed beacon, the user is told
            // to turn on Bluetooth and try again.
            if (!isRegion) {
                Alert alert = new Alert();
                alert.showAlert(getContext(), "현재위치에서는 출석확인용\nBeacon이 감지되지 않습니다.\nBluetooth를 켜주시고 다시 한번 \n시도해주시기바랍니다.");
            } else {
                if (type == 0) {
                    mBtnIn.setImageResource(R.drawable.btn_blocked);
                }
                callApi_Set_Attendance_Info(attendanceId);
                // The in button is disabled as soon as the request is sent, before the server
                // answers.
                mBtnIn.setClickable(false);
            }
        } else if (!"".equals(passwd)) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_edittext, (ViewGroup) findViewById(R.id.layout_root));

            AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
            aDialog.setView(layout);

            TextView tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
            final EditText etInput = (EditText)layout.findViewById(R.id.etInput );

            tvTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.password_input));

            aDialog.setPositiveButton(LangUtil.getStringFromRes(getContext(), R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input_pw = etInput.getText().toString();
                    // The typed text must equal passwd exactly, including case and spaces. A match
                    // sends the check; a mismatch hides the keyboard and shows an alert, and the
                    // user must tap again for a new dialog.
                    if (input_pw.equals(passwd)) {
                        mBtnIn.setImageResource(R.drawable.btn_blocked);
                        callApi_Set_Attendance_Info(attendanceId);
                    } else {
                        View view = getContext().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        Alert alert = new Alert();
                        alert.showAlert(getContext(), "비밀번호가 일치하지 않습니다.");
                    }
                }
            });
            aDialog.show();

        }
    }

    /**
     * Sends the check for entry id. It carries a status derived from state, the coordinates for
     * GPS entries, and the stored push key as device_id.
     */
    private void callApi_Set_Attendance_Info(final String id) {
        GPClient client = new GPClient(this, 200);
        // According to the log messages, the server answers 406 when this key is null and 407 when
        // it does not match.
        String device_id = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        client.setUri("http://203.0.113.10/api/v1/attendance/"+id+"/attendance_set");
        client.addParameter( "_method", "GET" );

        // For example, state 0 sends "in", state 2 sends "out", and -1 (times not loaded) sends an
        // empty status.
        if (state == 0) {
            client.addParameter("status", "in");
        } else if(state >= 1) {
            client.addParameter("status", "out");
        } else {
            client.addParameter("status", "");
        }

        if (isgps) {
            client.addParameter("latitude", lat);
            client.addParameter("longitude", lon);
        }

        client.addParameter("device_id",device_id);
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        // Failures leave the screen open. Only 407 (toast) and 505 (alert) reach the user; the
        // other codes are logged.
        client.addHandler(new GFailedHandler(){

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {
                    LogUtil.d(" failedExecute : 401");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 406) {
                    LogUtil.d("device_id가 null일 시 : 406");
                } else if (bean.getHttpStatus() == 407) {
                    LogUtil.d("device_id가 일치하지 않을 시 : 407");
                    Toast.makeText(getApplicationContext(), "device_id가 다릅니다.", Toast.LENGTH_SHORT).show();
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else if(bean.getHttpStatus() == 501) {
                    LogUtil.d("이미 출석이 되었을 시 : 501");
                } else if(bean.getHttpStatus() == 505) {
                    LogUtil.d("이벤트지점에서 500m 밖인경우 : 505");
                    Alert alert = new Alert();
                    alert.showAlert(getContext(), "출석 가능한 위치가 아닙니다.\n위치를 다시한번 확인해주세요.");

                }
            }
        });
        client.addHandler(new IHttpHandler(){
            @Override
            public GBean handle(GBean bean) {

                // On success the location service is started only if it is not already running,
                // with the id as an int and end_at. A non-numeric id makes parseInt throw before
                // the toast.
                if(!isServiceRunningCheck()) {
                    Intent intentReboot = new Intent(getContext(), UserLocationService.class);
                    intentReboot.putExtra("EXTRAS_ID", Integer.parseInt(id));
                    intentReboot.putExtra("EXTRAS_DATA", end_at);
                    startService(intentReboot);
                }

                // After the service check, the user is told, the result is set to OK and the
                // screen closes.
                Alert.toastLong(getContext(), "출석이 완료 되었습니다.");
                setResult(Activity.RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Loads the user's in and out times and state for the entry, then decides which button is
     * usable.
     */
    private void callApi_Attendance_Detail(final String id) {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/attendance/"+id+"/attendance_get_time");
        client.addParameter( "_method", "GET" );
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler(){

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {
                    LogUtil.d(" failedExecute : 401");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    // Codes not listed show a generic system alert; 400, 401 and 500 are only
                    // logged.
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler(){
            @Override
            public GBean handle(GBean bean) {
                // With no entity, nothing on screen changes and state keeps its previous value.
                if( (JSONObject) bean.get("entity") != null ) {
                    mJsonObj = (JSONObject) bean.get("entity");
                    state = JSONUtil.getInteger(mJsonObj, "state");
                    LogUtil.d("mJsonObj: "+mJsonObj.toString());
                    durationTime = JSONUtil.getString(mJsonObj, "duration_time");
                    timeIn = JSONUtil.getString(mJsonObj, "set_attendance_time_in");
                    timeOut = JSONUtil.getString(mJsonObj, "set_attendance_time_out");
                    mTxtIn.setText(timeIn);
                    mTxtOut.setText(timeOut);
                    mTxtCalTime.setText(durationTime);

                    // State 1 or 2 shows photo_3 on a locked in button and unlocks out. State 0
                    // shows photo_1 and locks out. Any other state leaves both buttons as they
                    // are.
                    if(state==1 || state==2) {
                        mBtnIn.setImageURL("http://203.0.113.10"+JSONUtil.getString(mJsonBoard, "photo_3", ""),  "");
                        mBtnIn.setClickable(false);
                        mBtnOut.setClickable(true);
                    }else if( state==0 ){
                        mBtnIn.setImageURL("http://203.0.113.10"+JSONUtil.getString(mJsonBoard, "photo_1", ""),  "");
                        mBtnOut.setClickable(false);
                    }
                }
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Sends to the same attendance_set path as callApi_Set_Attendance_Info but without status or
     * device_id. On success it finishes the screen the same way.
     */
    private void callApi_CheckAttendanceRange(final String id) {
        GPClient client = new GPClient(this, 200);
        String device_id = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        client.setUri("http://203.0.113.10/api/v1/attendance/" + id + "/attendance_set");
        client.addParameter( "_method", "GET" );
        client.addParameter("latitude", "in");
        client.addParameter("longitude", "out");

        if (isgps) {
            client.addParameter("latitude", lat);
            client.addParameter("longitude", lon);
        }

        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {
                    LogUtil.d(" failedExecute : 401");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 406) {
                    LogUtil.d("device_id가 null일 시 : 406");
                } else if (bean.getHttpStatus() == 407) {
                    LogUtil.d("device_id가 일치하지 않을 시 : 407");
                    Toast.makeText(getApplicationContext(), "device_id가 다릅니다.", Toast.LENGTH_SHORT).show();
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else if (bean.getHttpStatus() == 501) {
                    LogUtil.d("이미 출석이 되었을 시 : 501");
                } else if (bean.getHttpStatus() == 505) {
                    LogUtil.d("이벤트지점에서 500m 밖인경우 : 505");
                    Alert alert = new Alert();
                    alert.showAlert(getContext(), "출석 가능한 위치가 아닙니다.\n위치를 다시한번 확인해주세요.");

                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                Alert.toastLong(getContext(), "출석이 완료 되었습니다.");
                setResult(Activity.RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Only RESULT_OK results act. The Bluetooth request starts scanning, which only happens if no
     * scan is running because MinewBeaconStart toggles. Any other request reloads the entry and
     * sets RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ENABLE_BT) {
                LogUtil.e("onActivityResult REQUEST_ENABLE_BT");
                MinewBeaconStart();
            } else {
                LogUtil.e("onActivityResult else");
                setResult(Activity.RESULT_OK);
                callApi_getNotice();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops only a scan that the last toggle started.
        if (isScanning)
            mMinewBeaconManager.stopScan();
    }

    /**
     * Walks the running-service list and returns true at the first service whose class name is
     * UserLocationService's full name.
     */
    private boolean isServiceRunningCheck() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.calledor.kscpt.atv.module.attendance.UserLocationService".equals(service.service.getClassName())) {
                LogUtil.e("isServiceRunningCheck true");
                return true;
            }
        }
        LogUtil.e("isServiceRunningCheck false");
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, since each request asks for a single permission. A grant
        // reruns SetInOut with the saved type; a denial drops the tap.
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SetInOut(nowtype);
                }
            }
        }
    }
}
