/*
 * Drives a test screen of seven buttons, each sending one hand-built request to the same API host:
 * login, logout, user lookup, user creation, user update, document post and message post. Every
 * call follows one pattern. It builds a GPClient with a URI and form parameters, picks a
 * GJSONDecoder, adds a GFailedHandler that branches on HTTP status, adds a success handler, and
 * passes the client to the shared GExecutor. Calls share state only through the SPUtil singleton.
 * Login and user creation store the user number that the lookup and update calls later append to
 * their URIs, and login stores the session cookies and login flag that logout's SPUtil.logOut
 * deals with.
 */
package com.calledor.kscpt.atv;

import android.view.View;
import android.widget.EditText;

import com.calledor.kscpt.R;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * init writes to the two EditText fields and the login and insert calls read them, so findView
 * must have assigned them first; otherwise those calls throw NullPointerException.
 */
public class AtvApiTest extends AtvBase {

	/**
	 * Read when login and insertUser build their parameters, and read again by the login success
	 * handler, which stores its text as the user ID.
	 */
	private EditText edtEmail = null;
	/**
	 * Used like edtEmail: sent as "password" by login and insertUser, and stored as the user
	 * password after a successful login.
	 */
	private EditText edtPWD = null;

	@Override
	protected void setView() {
		setView(R.layout.atv_api_test);
	}

	@Override
	protected void findView() {
		// The casts assume the atv_api_test layout declares both ids as EditText; any other widget
		// type fails here with ClassCastException.
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPWD = (EditText) findViewById(R.id.edtPWD);
	}

	@Override
	protected void init() {
		// Prefills a test account, so the buttons work without typing; these values are exactly
		// what login and insertUser send unless edited.
		edtEmail.setText("tester@mail.example");
		edtPWD.setText("password");
	}

	@Override
	protected void configureListener() {
		// Each button maps to one call in order. Every click builds a brand-new GPClient with its
		// own handlers, so no request object is reused between taps.
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callApi_login();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callApi_logout();
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callApi_getUserInfo();
			}
		});
		findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callApi_insertUser();
			}
		});
		findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callApi_updateUser();
			}
		});
		findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callApi_writeDocument();
			}
		});
		findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callApi_sendMessage();
			}
		});
	}

	/**
	 * Removes the stored cookie before building the request. On success the handler stores the
	 * response cookies, the login flag, the returned user JSON, the typed ID and password, and the
	 * "id" field as the user number that getUserInfo and updateUser later read.
	 */
	private void callApi_login() {
		SPUtil.getInstance().removeCookie(this.getContext());
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/auth/login");
		client.addParameter("_method", "POST" );
		client.addParameter("email", edtEmail.getText().toString() );
		client.addParameter("password", edtPWD.getText().toString() );
		client.addParameter("device_key", SPUtil.getInstance().getRegistPushFCMKey( getBaseContext() ) );	// FCM용 등록키
		client.addParameter("device_type", "1" );
		// app_id is passed as an int, while every other parameter in this class is a String.
		client.addParameter("app_id", 2);
		// Entity를 BEAN 으로 바꾸지 않고 JSON 형식으로 사용할때 아래와 같이 파라메터 지정
		client.setDecoder(new GJSONDecoder(1));
		// 실패, http정보
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				// Only 401 gives the user feedback, and 400 and 500 are just logged. Any other
				// status falls through silently here, unlike the later calls, which show the
				// generic alert_system string.
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(AtvApiTest.this.getContext(), "아이디, 패스워드를 확인해 주세요.");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
			}
		});
		// Entity를 BEAN 으로 바꾸지 않고 JSON 형식으로 사용할때 핸들러 처리
		client.addHandler( new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// Decoder 1 is always paired with handlers that cast the entity to JSONObject,
				// while getUserInfo with decoder 3 casts it to String; changing the decoder
				// without changing the cast fails with ClassCastException.
				JSONObject json = (JSONObject) bean.get("entity");
				LogUtil.json(json);
				// The user number comes from the same JSON object that is saved as user info two
				// lines below.
				int userNumber = JSONUtil.getInteger(json, "id");
				LogUtil.d("GResultHandler json : "+json.toString());
				LogUtil.d("GResultHandler userNumber : "+userNumber);


				// The cookies arrive as a commons-httpclient Cookie array and are kept in SPUtil,
				// so the session survives beyond this handler.
				SPUtil.getInstance().setCookie( AtvApiTest.this.getBaseContext(), (Cookie[])bean.get( "cookies" ) );

				SPUtil.getInstance().setIsLogin( AtvApiTest.this.getBaseContext(), true );
				SPUtil.getInstance().setUserInfo( getBaseContext(), json );
				// ID, PW 저장
				SPUtil.getInstance().setUserID(AtvApiTest.this.getBaseContext(), edtEmail.getText().toString() );
				// Email and password are read from the fields when the response arrives, not when
				// the request was sent, so text edited while the request is in flight is what gets
				// saved.
				SPUtil.getInstance().setUserPW(AtvApiTest.this.getBaseContext(), edtPWD.getText().toString() );
				SPUtil.getInstance().setUserNumber(AtvApiTest.this.getBaseContext(), userNumber );

				Alert.toastLong(AtvApiTest.this.getContext(), "로그인 되었습니다.");
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Sends only _method. On success, local cleanup is handed to SPUtil.logOut, and a 401 is
	 * reported to the user as already logged out rather than as an error.
	 */
	private void callApi_logout() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/auth/logout");
		client.addParameter("_method", "GET" );
		client.setDecoder(new GJSONDecoder(3));
		// 실패, http정보
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(AtvApiTest.this.getContext(), "이미 로그아웃 되었습니다.");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
			}
		});
		client.addHandler( new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				SPUtil.getInstance().logOut( getContext() );
				LogUtil.d("IHttpHandler bean : "+bean.toString());
				Alert.toastLong(AtvApiTest.this.getContext(), "로그 아웃 되었습니다.");
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * The URI ends with whatever SPUtil holds as the user number, so login or insertUser should
	 * have run first. This is the only call that passes a second constructor argument. Its success
	 * path only logs the entity and stores nothing.
	 */
	private void callApi_getUserInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/user/"+SPUtil.getInstance().getUserNumber(this.getContext()) );
		client.addParameter("_method", "GET" );
		client.setDecoder(new GJSONDecoder(3));
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				// Here 401 is reported as missing member information, and any status other than
				// 401, 400 or 500 shows the generic alert_system string.
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(AtvApiTest.this.getContext(), "회원정보가 없습니다.");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(AtvApiTest.this.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler( new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				String resultEntity = (String) bean.get("entity");
				LogUtil.e("resultEntity : "+resultEntity);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Creates a user from the two fields plus fixed profile values. Every _en field except name_en
	 * is sent as an empty string. On success the response's user JSON and "id" are stored, but no
	 * cookies or login flag are, so creating a user does not log it in.
	 */
	private void callApi_insertUser() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user");
		client.addParameter("_method", "POST" );
		client.addParameter("email", edtEmail.getText().toString() );
		client.addParameter("password", edtPWD.getText().toString() );
		client.addParameter("name", "홍길동005" );
		client.addParameter("name_en", "홍길동005" );
		client.addParameter("country", "대한민국" );
		client.addParameter("institution", "소속부서" );
		client.addParameter("institution_en", "" );
		client.addParameter("position", "직책" );
		client.addParameter("position_en", "" );
		client.addParameter("greeting", "인사말입니다" );
		client.addParameter("greeting_en", "" );
		client.addParameter("introduction", "자기소개입니다.." );
		client.addParameter("introduction_en", "" );
		client.setDecoder(new GJSONDecoder(3));
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(AtvApiTest.this.getContext(), "401 이메일이 중복됩니다. 다시 시도해 주십시오. ");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					Alert.toastLong(AtvApiTest.this.getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
				} else {
					Alert.toastLong(AtvApiTest.this.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		// GResultHandler receives the decoded response as the data JSONObject; result, returnCode
		// and returnMessage are not used here.
		client.addHandler( new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject data) {

				// With decoder 3 the raw entity is still available as a String, which is only
				// logged.
				String resultEntity = (String) bean.get("entity");
				LogUtil.e("resultEntity : "+resultEntity);
				int userNumber = JSONUtil.getInteger(data, "id");

				SPUtil.getInstance().setUserInfo( getContext(), data );
				SPUtil.getInstance().setUserNumber(AtvApiTest.this.getContext(), userNumber );

				Alert.toastShort(AtvApiTest.this.getContext(), "회원 가입 되었습니다.");

				return null;

			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Updates the stored user number's profile with fixed values and sends no email or password.
	 * On success the stored user info and number are replaced with the response's values, so a
	 * changed "id" in the reply would redirect later lookups and updates.
	 */
	private void callApi_updateUser() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user/"+SPUtil.getInstance().getUserNumber(this.getContext()) );
		client.addParameter("_method", "PUT" );
		client.addParameter("name", "홍길동017" );
		client.addParameter("name_en", "호호호호" );
		client.addParameter("country", "대한민국" );
		client.addParameter("institution", "소속부서=Honga" );
		client.addParameter("institution_en", "" );
		client.addParameter("position", "직책" );
		client.addParameter("position_en", "" );
		client.addParameter("greeting", "인사말입니다" );
		client.addParameter("greeting_en", "" );
		client.addParameter("introduction", "자기소개입니다.." );
		client.addParameter("introduction_en", "" );
		client.setDecoder(new GJSONDecoder(3));
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if( bean.getHttpStatus() == 401 ) {
					// A 401 here is read as not logged in, so the toast asks the user to log in
					// before using this.
					Alert.toastLong(AtvApiTest.this.getContext(), "로그인 이후에 이용 바랍니다.");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					Alert.toastLong(AtvApiTest.this.getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
				} else {
					Alert.toastLong(AtvApiTest.this.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler( new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject data) {
				LogUtil.d("GResultHandler bean : "+data.toString());
				int userNumber = JSONUtil.getInteger(data, "id");
				LogUtil.d("GResultHandler userNumber : "+userNumber);

				SPUtil.getInstance().setUserInfo( getContext(), data );
				SPUtil.getInstance().setUserNumber(AtvApiTest.this.getContext(), userNumber );

				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Posts a document with fixed module and component ids. The response JSON is shown raw in a
	 * short toast, and nothing is stored.
	 */
	private void callApi_writeDocument() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/document");
		client.addParameter("_method", "POST" );
		client.addParameter("module_id", "3" );
		client.addParameter("component_id", "1");
		client.addParameter("component_type", "exhibitor");
		client.addParameter("contents", "호호호호");
		// Entity를 BEAN 으로 바꾸지 않고 JSON 형식으로 사용할때 아래와 같이 파라메터 지정
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(AtvApiTest.this.getContext(), "로그인 이후에 이용 바랍니다.");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					Alert.toastLong(AtvApiTest.this.getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
				} else {
					Alert.toastLong(AtvApiTest.this.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		// Entity를 BEAN 으로 바꾸지 않고 JSON 형식으로 사용할때 핸들러 처리
		client.addHandler( new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONObject json = (JSONObject) bean.get("entity");
				Alert.toastShort(AtvApiTest.this.getContext(), json.toString());
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Posts a message with fixed ids. user_id is sent as the literal "3" rather than the stored
	 * user number. As in writeDocument, the reply is only shown raw in a toast.
	 */
	private void callApi_sendMessage() {
		/**
		 * Array ( [_method] => POST [event_id] => 1 [receiver_id] => 4 [contents] => 123123 [user_id] => 3 )
		 */

		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addParameter("_method", "POST" );
		client.addParameter("event_id", "1" );
		client.addParameter("receiver_id", "4");
		client.addParameter("contents", "123123");
		// The sender travels as an explicit parameter; nothing in this request ties it to the
		// login state kept in SPUtil.
		client.addParameter("user_id", "3");
		// Entity를 BEAN 으로 바꾸지 않고 JSON 형식으로 사용할때 아래와 같이 파라메터 지정
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler( new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(AtvApiTest.this.getContext(), "로그인 이후에 이용 바랍니다.");
				} else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if( bean.getHttpStatus() == 500 ){
					Alert.toastLong(AtvApiTest.this.getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
				} else {
					Alert.toastLong(AtvApiTest.this.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		// Entity를 BEAN 으로 바꾸지 않고 JSON 형식으로 사용할때 핸들러 처리
		client.addHandler( new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// Relies on decoder 1 having produced a JSONObject entity, the same as in
				// writeDocument.
				JSONObject json = (JSONObject) bean.get("entity");
				Alert.toastShort(AtvApiTest.this.getContext(), json.toString());
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}
}
