/*
 * Collects the user's name, affiliation, department and phone before attendance, filling the
 * fields from the stored profile. When validation passes, it sends a PUT to the user endpoint with
 * the entered values and a specialty_id taken from the EXTRAS_DATA JSON. On success it stores the
 * returned profile and records attendance for the event. It then opens AtvAttendance with the same
 * IDs and board JSON and finishes itself.
 */
package com.calledor.kscpt.atv.module.attendance;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.util.ValidateUtil;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvAttendanceUserInfo extends AtvBase{

	private int mEventID = 0;
	private int mModuleID = 0;
	/**
	 * The board JSON; it is only read for the title and is forwarded unchanged to AtvAttendance,
	 * so it is kept as "" rather than null.
	 */
	private String mjson ="";
	private EditText edtName = null;
	private EditText edtSosok = null;
	private EditText edtDepartment = null;
	private EditText edtPhone = null;
	private LinearLayout baseNext = null;
	/**
	 * Parsed from EXTRAS_DATA and read only for specialty_id; it stays null when that extra is
	 * missing or empty.
	 */
	private JSONObject eventarray = null;
	private LinearLayout lllicense = null;
	
	@Override
	protected boolean getBundle() {
		boolean ready = false;
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mjson = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		if (mjson == null) mjson="";
		String event = getIntent().getStringExtra("EXTRAS_DATA");
		if(event != null && event.length()>0){
			 eventarray = JSONUtil.createObject(event);
		}
		// Only the two IDs decide readiness; both JSON extras are optional.
		return mEventID > 0 && mModuleID > 0;
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_attendance_userinfo);
	}
	
	@Override
	protected void findView() {
		edtName = (EditText) findViewById(R.id.edtName);
		edtSosok = (EditText) findViewById(R.id.edtSosok);
		edtDepartment = (EditText) findViewById(R.id.edtDepartment);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		baseNext = (LinearLayout) findViewById(R.id.baseNext);
		lllicense = (LinearLayout) findViewById(R.id.lllicense);
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		// 뒤로 버튼
		int back_button_bg_yn = 1;
		if( back_button_bg_yn == 0 )
			mBtnTopLeftImg.setBackground(null);
		JSONObject obj = JSONUtil.createObject(mjson);
		mTxtTopTitle.setText(JSONUtil.getString(obj,"name"));

		edtName.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_name));
		edtSosok.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_sosok));
		edtDepartment.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_department));
		edtPhone.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_phone));

		JSONObject userinfo = SPUtil.getInstance().getUserInfo(getContext());//프로필 정보 받아옴

		// A stored name of "visitor" is shown as an empty field, so validation then requires the
		// user to type a real name.
		edtName.setText(JSONUtil.getString(userinfo, "name","").equals("visitor")?"":JSONUtil.getString(userinfo, "name", ""));// visitor 이름은 빈 값으로 표시
		edtSosok.setText(JSONUtil.getString(userinfo, "institution",""));// 소속값
		edtDepartment.setText(JSONUtil.getString(userinfo, "position", ""));// 부서값
		edtPhone.setText(JSONUtil.getString(userinfo, "phone",""));// 전화번호값
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		baseNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The update request is sent only after every check in validateNext passes.
				if( validateNext() ){
					callApi_getUpdateUser();
				}
			}
		});

		lllicense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.association.example"));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * The checks run in a fixed order: name present, name at least 2 trimmed characters,
	 * department present, phone present. The first failure ends validation, so only one problem is
	 * reported per tap. Example: a name of " A " trims to length 1 and triggers the input_name1
	 * alert without checking the other fields. Affiliation is never checked.
	 */
	private boolean validateNext(){
		boolean valid = false;
		
		int nameSize =  edtName.getText().toString().trim().length();
		if( ValidateUtil.checkNull(edtName, LangUtil.getStringFromRes(getContext(), R.string.input_name)) ){
			if (nameSize<2) {
				new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.input_name1));
			} else if( ValidateUtil.checkNull(edtDepartment, LangUtil.getStringFromRes(getContext(), R.string.input_department)) ){
				if( ValidateUtil.checkNull(edtPhone, LangUtil.getStringFromRes(getContext(), R.string.input_phone)) ){
					valid = true;
					LogUtil.e("validateNext end");
				}
			}
		}
		
		return valid;
	}

	public void callApi_getUpdateUser(){
		// The name is sent untrimmed as both "name" and "name_en", while the department is trimmed
		// and sent as "position".
		String name = edtName.getText().toString();
		String interest =  edtDepartment.getText().toString().trim();
		int specialty_id = JSONUtil.getInteger(eventarray,"specialty_id");

		String inst = edtSosok.getText().toString().trim();
		GPClient client = new GPClient(getContext(), 100);
		// The user number saved in preferences picks which user record is updated.
		client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext()));
		client.addParameter("_method", "PUT");
		client.addParameter("name", name);
		client.addParameter("name_en", name);
		client.addParameter("position", interest);
		client.addParameter("specialty_id",specialty_id);
		client.addParameter("phone",edtPhone.getText().toString());
		client.addProgress();//prograss바 생기게 하는 메소드
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONObject json = (JSONObject)bean.get("entity");
				int userNumber = JSONUtil.getInteger(json, "id");
				// The profile and user number are replaced only when the response carries a
				// positive id. The attendance flag is still recorded with whatever id came back.
				if( userNumber > 0 ){
					SPUtil.getInstance().setUserInfo(getContext(), json);
					SPUtil.getInstance().setUserNumber(getContext(), userNumber);
				}
				SPUtil.getInstance().setAttendanceEventID(getContext(), mEventID, userNumber, true);
				Intent intent = new Intent(getContext(), AtvAttendance.class);
				intent.putExtra("EXTRAS_EVENT_ID", mEventID);
				intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
				intent.putExtra("EXTRAS_JSON_STRING", mjson);
				startActivity(intent);
				// Finishing here keeps the form off the back stack, so going back from
				// AtvAttendance does not reopen it.
				finish();
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}
}
