/*
 * Shows the invite screen for the currently selected event and wires up three share buttons and a
 * back button. The event name is read from the selected event info in SPUtil. The Kakao and
 * MyPeople buttons pass that name to CommonUtil, while the address-book button opens an SMS
 * composer with a formatted invitation.
 */
package com.calledor.kscpt.atv;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.calledor.kscpt.R;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.json.JSONObject;

public class AtvInvite extends AtvBase {
	

	private LinearLayout mBaseCacao = null;
	private LinearLayout mBaseMyPeople = null;
	private LinearLayout mBaseAdr = null;
	
	
	@Override
	protected void setView() {
		setView(R.layout.atv_event_invite);		
	}
	
	@Override
	protected void findView() {
		mBaseCacao = (LinearLayout)findViewById(R.id.baseCacao);
		mBaseMyPeople = (LinearLayout)findViewById(R.id.baseMyPeople);
		mBaseAdr = (LinearLayout)findViewById(R.id.baseAdr);
	}	
	
	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		// mLanguageType 1 selects title_invite, and any other value selects the _en title.
		if(mLanguageType == 1){
			mTxtTopTitle.setText(getString(R.string.title_invite));
		}else{
			mTxtTopTitle.setText(getString(R.string.title_invite_en));
		}
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
	}
	
	@Override
	protected void configureListener() {
		
			JSONObject json = SPUtil.getInstance().getSelectedEventInfo(getContext());
			LogUtil.d("json : "+json.toString());
		final String eventName = JSONUtil.getString(json, "name");
		
		// Built once while the listeners are set up, so it reflects the event selected at that
		// moment. Only the SMS button uses it.
		final String inviteMsg = String.format("[%s]에서 귀하를 초대합니다.\n어플 다운받기>", eventName);
		
		mBaseCacao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.sendKakao(AtvInvite.this, eventName);
			}
		});
		
		mBaseMyPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.sendMyPeople(AtvInvite.this, eventName);
			}
		});
		
		mBaseAdr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An "smsto:" URI with no number lets the user pick the recipient in the messaging
				// app. The body goes in the sms_body extra with a trailing CRLF.
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				sendIntent.putExtra("sms_body", inviteMsg+"\r\n");
				startActivity(sendIntent);
			}
		});
		
		
		// The top-left button acts as back and simply closes this screen.
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
