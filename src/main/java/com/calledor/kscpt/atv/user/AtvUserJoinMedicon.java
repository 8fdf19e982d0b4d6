/*
 * Shows a two-button screen that reads a code and a phone number from the launching intent, then
 * opens either the login gate or the sign-up screen. The login button forwards only the code,
 * while the join button forwards both values.
 */
package com.calledor.kscpt.atv.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.util.DBHelper;

public class AtvUserJoinMedicon extends AtvBase {

	/**
	 * Set to the most recent instance in getBundle, so it holds whichever screen last read its
	 * extras until another instance replaces it.
	 */
	public static AtvUserJoinMedicon userJoinMedicon = null;
	
	MainApplication myApp = (MainApplication) getApplication();
	
	private DBHelper mDbHelper = null;
	
	private DBHelper getDBHelper(){
		if(mDbHelper == null){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	
	private Button btnLogin = null;
	private Button btnJoin = null;
	
	private String code = null;
	private String phone = null;
	
	/**
	 * Both extras may be null if the caller did not supply them, and they are forwarded unchanged.
	 * The method also publishes this instance in the static field before returning true.
	 */
	@Override
	protected boolean getBundle() {
		code = getIntent().getStringExtra("code");
		phone = getIntent().getStringExtra("phone");
		userJoinMedicon = this;
		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_user_join_medicon);
	}

	@Override
	protected void findView() {
		mBaseTopTitle.setVisibility(View.GONE);
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnJoin = (Button) findViewById(R.id.btnJoin);
	}

	@Override
	protected void init() {
	}

	@Override
	protected void configureListener() {
		
		// Only the code is passed on here; the phone number is not sent to the login gate.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AtvUserJoinMedicon.this, AtvUserLoginGateBefore.class);
				intent.putExtra("code", code);
				startActivity(intent);
			}
		});
		
		// Passes both code and phone so the sign-up screen receives the same values this screen
		// got.
		btnJoin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AtvUserJoinMedicon.this, AtvUserJoinNew.class);
				intent.putExtra("code", code);
				intent.putExtra("phone", phone);
				startActivity(intent);
			}
		});
		
	}
	
}
