/*
 * Shows a guide screen whose start button creates an anonymous guest account and then signs it in.
 * A click first copies the launcher icon into an app folder on external storage, recording the
 * copy's path in ImgFileName. It then posts a user-creation request with a random guest email and
 * password, attaching that image only when a path was recorded. A non-empty creation response is
 * saved through SPUtil, and callApi_login reads those saved credentials back to post a login
 * request. A successful login saves the user fields again and finishes the host activity with
 * RESULT_OK, so activity must be set by then.
 */
package com.calledor.kscpt.atv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class frgGuide extends Fragment {

    /**
     * Path of the copied profile image. It is reset to empty at the start of every setMemberCreate
     * and set only after a copy completes without an exception, so callApi_insertUser attaches a
     * photo only in that case.
     */
    String ImgFileName = "";
    /**
     * Host activity that is finished after a successful login. It is set by the one-argument
     * constructor or, if still null, by onAttach.
     */
    Activity activity = null;

    /**
     * Until onAttach runs, activity holds whatever getActivity() returns at construction time.
     * onAttach replaces it only when it is still null.
     */
    public frgGuide(){
        this.activity = getActivity();
    }
    public frgGuide(Activity act){
        this.activity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.atv_guide_03, null);

        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Order matters: setMemberCreate runs synchronously first, so ImgFileName is
                // already decided when callApi_insertUser checks it.
                setMemberCreate();
                callApi_insertUser();
            }
        });

        return view;
    }

        public void onAttach(Context context) {
            super.onAttach(context);
            // The context is used only when no activity was given, so an activity passed to the
            // constructor is kept.
            if (activity == null && context instanceof Activity) {
                activity = (Activity) context;
            }
        }

        public void onDetach() {
            super.onDetach();
        }

    // Copies the launcher icon to external storage to use as the default profile photo
    public void setMemberCreate() {
        ImgFileName="";

        // When external storage is not mounted, nothing is copied and ImgFileName stays empty, so
        // registration goes ahead without a photo.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String path = Environment.getExternalStorageDirectory()+"/android/data/"+getContext().getPackageName()+"/.image";
            File f1 = new File(path);

            // Both branches perform the same copy and overwrite any existing default_profile.png.
            // They differ only in creating the directory first when it is missing.
            if(!f1.exists()){
                f1.mkdirs();

                int size = Integer.parseInt("8192");
                byte[] buf = new byte[size];
                InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);
                try{
                    FileOutputStream fos = new FileOutputStream(path+"/default_profile.png");
                    int n = 0;
                    // read returns -1 at end of stream, and each pass writes only the n bytes just
                    // read. For example, a 10000-byte resource is written as 8192 bytes and then
                    // 1808, with no stale buffer bytes.
                    while((n=bis.read(buf))>=0){
                        fos.write(buf, 0, n);
                    }
                    fos.flush();
                    fos.close();

                    // The path is recorded only after flush and close succeed. If the copy throws,
                    // the path stays empty.
                    ImgFileName = path+"/default_profile.png";
                }catch(Exception e){
                    LogUtil.e("파일복사 에러",e.toString());
                }
            }else{
                int size = Integer.parseInt("8192");
                byte[] buf = new byte[size];
                InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);
                try{
                    FileOutputStream fos = new FileOutputStream(path+"/default_profile.png");
                    int n = 0;
                    while((n=bis.read(buf))>=0){
                        fos.write(buf, 0, n);
                    }
                    fos.flush();
                    fos.close();

                    ImgFileName = path+"/default_profile.png";
                }catch(Exception e){
                    LogUtil.e("파일복사 에러",e.toString());
                }
            }
        }
    }

    private void callApi_insertUser() {

        // This log line calls getRandomNumber separately, so the value it shows differs from
        // random_num below.
        LogUtil.i("랜덤번호", getRandomNumber());
        String random_num = getRandomNumber();


        // The password is a separate six-digit draw from the email's number. For example,
        // random_num "004217" gives an email beginning "guest004217@".
        String password = getRandomNumber();
        String email = "guest" + random_num + "@guest-app.example";

        GPClient client = new GPClient(getContext());
        client.setUri("http://203.0.113.10/api/v1/user").addParameter("_method", "POST")
                .addParameter("app_id", 2)
                .addParameter("email", email)
                .addParameter("password", password)
                .addParameter("name","")
                .addParameter("name_en","")
                .addParameter("institution","")
                .addParameter("institution_en","")
                .addParameter("position","")
                .addParameter("position_en","")
                .addParameter("greeting","")
                .addParameter("greeting_en","")
                .addParameter("introduction","")
                .addParameter("introduction_en","")
                .addParameter("admin_level","51")
                .addProgress()
        ;
        // A photo is attached only when setMemberCreate recorded a path, meaning the copy finished
        // without an exception.
        if(!FormatUtil.isNullorEmpty(ImgFileName))
            client.addParameter("photo_1", ImageUtil.toFile(ImgFileName));

        client.setDecoder(new GJSONDecoder(1))
                .addHandler(new GFailedHandler() {
                    @Override
                    public void failedExecute(GBean bean) {
                        // Statuses 401 and 500 are ignored, and 400 is only logged. Any other
                        // failure status shows a long toast with the alert_system string.
                        if(bean.getHttpStatus() == 401){

                        } else if(bean.getHttpStatus() == 400){
                            //API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                            LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                        } else if(bean.getHttpStatus() == 500){

                        } else {
                            Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                        }
                    }
                })
                .addHandler(new GResultHandler() {
                    @Override
                    public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                        JSONObject json = (JSONObject) result;
                        LogUtil.json(json);
                        // A null or empty response skips storing and login, so the screen simply
                        // stays open.
                        if(json != null && json.length() > 0){
                            int userNumber = JSONUtil.getInteger(json, "id");

                            int userLevel = JSONUtil.getInteger(json, "admin_level");

                            LogUtil.d("GResultHandler userNumber : "+userNumber);

                            LogUtil.i("회원가입후 리턴 데이터 ",json.toString());
                            // The email and password stored here are what callApi_login reads
                            // next. The Facebook id is stored as empty so that login takes the
                            // email-and-password branch.
                            SPUtil.getInstance().setCookie(getContext(), (Cookie[]) bean.get("cookies"));
                            SPUtil.getInstance().setIsLogin(getContext(), true);
                            SPUtil.getInstance().setUserInfo(getContext(), json);
                            SPUtil.getInstance().setUserID(getContext(), email);
                            SPUtil.getInstance().setUserFBID(getContext(), "");
                            SPUtil.getInstance().setUserPW(getContext(), password);
                            SPUtil.getInstance().setUserNumber(getContext(), userNumber);
                            SPUtil.getInstance().setUserLevel(getContext(), userLevel);

                            // Login runs only from this success path, after the new credentials
                            // have been saved.
                            callApi_login();
                        }
                        return null;
                    }
                });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    // Six-digit random number, zero-padded on the left
    public String getRandomNumber(){
        SecureRandom rnd = new SecureRandom();
        // nextInt(1000000) returns 0 through 999999, so the decimal string has one to six digits.
        int num = rnd.nextInt(1000000);

        String r_number = Integer.toString(num);
        int num_length = r_number.length();

        // Short values are left-padded to exactly six digits. For example, 4217 has length 4, two
        // zeros are added, and the result is "004217". A draw of 0 becomes "000000".
        if(num_length < 6){
            int num_compare = 6 - num_length;

            String s_zero = "";
            for(int i = 0; i < num_compare; i++){
                s_zero = "0" + s_zero;
            }
            r_number = s_zero + r_number;
        }

        return r_number;
    }

    private void callApi_login(){
        String id = SPUtil.getInstance().getUserID(getContext());
        String pw = SPUtil.getInstance().getUserPW(getContext());
        String fb_id = SPUtil.getInstance().getUserFBID(getContext());

        // If the email or password is missing, login falls back to the Facebook id alone with an
        // empty email and password. If that is also empty, the method returns without any request.
        // Otherwise the Facebook id is blanked and the email and password are used.
        if(FormatUtil.isNullorEmpty(id) || FormatUtil.isNullorEmpty(pw)){
            if(FormatUtil.isNullorEmpty(fb_id))
                return;
            id = "";
            pw = "";
        } else {
            fb_id = "";
        }

        // These final copies are captured by the result handler, which writes the same values back
        // to SPUtil.
        final String final_id = id;
        final String final_pw = pw;
        final String final_fb_id = fb_id;

        // The stored cookie is removed before logging in, so only cookies from this response are
        // saved afterwards.
        SPUtil.getInstance().removeCookie(getContext());

        GPClient client = new GPClient(getContext());
        client.setUri("http://203.0.113.10/api/v1/auth/login")
                .addParameter("_method", "POST")
                .addParameter("email", final_id)
                .addParameter("password", final_pw)
                .addParameter("fb_id", final_fb_id);

        String push_key = SPUtil.getInstance().getRegistPushFCMKey(getContext());
        // A null or empty push key is replaced by "not_push_key", so device_key is always sent.
        if(push_key == null || push_key.equals("")){
            push_key = "not_push_key";
        }

        client.addParameter("device_key", push_key);
        client.addParameter("device_type", "1");
        client.addParameter("app_id", 2);
        client.setDecoder(new GJSONDecoder(1))
                .addHandler(new GFailedHandler() {
                    @Override
                    public void failedExecute(GBean bean) {
                        LogUtil.d("failedExecute bean : "+bean.toString());
                        LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                        // A failed login is only logged. No toast is shown and the activity is not
                        // finished.
                        if(bean.getHttpStatus() == 401){

                        } else if(bean.getHttpStatus() == 400){
                            //API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                            LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                        } else if(bean.getHttpStatus() == 500){
                            //API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
                            LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                        }
                    }
                })
                .addHandler(new GResultHandler() {
                    @Override
                    public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                        JSONObject json = (JSONObject) result;

                        int userNumber = JSONUtil.getInteger(json, "id");

                        int userLevel = JSONUtil.getInteger(json, "admin_level");

                        LogUtil.d("GResultHandler json : "+json.toString());
                        LogUtil.d("GResultHandler userNumber : "+userNumber);
                        LogUtil.d("GResultHandler userLevel : "+userLevel);

                        // These values overwrite those saved after registration, now taken from
                        // the login response and its cookies.
                        SPUtil.getInstance().setCookie(getContext(), (Cookie[]) bean.get("cookies"));
                        SPUtil.getInstance().setIsLogin(getContext(), true);
                        SPUtil.getInstance().setUserInfo(getContext(), json);
                        SPUtil.getInstance().setUserID(getContext(), final_id);
                        SPUtil.getInstance().setUserFBID(getContext(), final_fb_id);
                        SPUtil.getInstance().setUserPW(getContext(), final_pw);
                        SPUtil.getInstance().setUserNumber(getContext(), userNumber);
                        SPUtil.getInstance().setUserLevel(getContext(), userLevel);

                        // The caller sees RESULT_OK only after the login response has been handled
                        // and stored.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();

                        return null;
                    }
                });

        GExecutor.getInstance().cancelAndExecute(client);
    }

        public interface OnFragmentInteractionListener {
            void onFragmentInteraction(Uri uri);
        }
}
