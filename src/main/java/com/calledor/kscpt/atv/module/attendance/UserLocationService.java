/*
 * Runs a started-only background loop that, every 30 seconds, posts the device's GPS position for
 * one attendance record until a stored end time passes. onStartCommand takes the attendance id and
 * end time from the intent extras, saves them through SPUtil, and falls back to the saved values
 * when reading the intent fails. It then arms the handler. Each handler tick parses the end time:
 * if the time has passed, the loop stops; otherwise the tick calls callApi_UpdateLocation, which
 * schedules the next tick itself. The flg field is shared by all three, and clearing it in
 * onDestroy makes later ticks do nothing.
 */
package com.calledor.kscpt.atv.module.attendance;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.GpsInfo;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class UserLocationService extends Service {

    /**
     * Gate read by the handler on every tick; onStartCommand sets it and onDestroy clears it, so a
     * tick that arrives after clearing is dropped without being rescheduled.
     */
    private boolean flg = true ;
    /**
     * End time as text in the yyyy-MM-dd HH:mm:ss form the handler parses; it stays empty until an
     * intent or the saved value supplies it.
     */
    private String limit = "";
    private int attendance_id = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // requests and onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-enabled on every start, so a service that an earlier onDestroy call flagged off
        // resumes its loop.
        flg = true ;

        try {
            // With a null intent, as when the system recreates the service, this call throws
            // NullPointerException and the catch block restores both values from SPUtil instead.
            int id = intent.getIntExtra("EXTRAS_ID", 0);
            // An id of 0 or less keeps the previous field value, so a start intent without
            // EXTRAS_ID does not erase the running id.
            if (id > 0) {
                SPUtil.getInstance().setServiceAttendanceID(getApplicationContext() , id);
                attendance_id = id;
            }


            String date = intent.getStringExtra("EXTRAS_DATA");
            if (date != null && date.length() > 0) {
                SPUtil.getInstance().setServiceAttendanceLimit(getApplicationContext() , date);
                limit = date;
            }


        }catch (Exception e){
            e.printStackTrace();
            limit = SPUtil.getInstance().getServiceAttendanceLimit(getApplicationContext());
            attendance_id = SPUtil.getInstance().getServiceAttendanceID(getApplicationContext());
        }

        // attendance_id 값이 없으면
        if (attendance_id <= 0) {
            // Calling onDestroy here only clears flg. Execution continues, and the tick queued
            // below will be ignored by the handler.
            onDestroy();
        }

        // 출석 종료날짜가 없으면
        if (limit == null || limit.length() == 0) {
            onDestroy();
        }

        LogUtil.e("UserLocationService onStartCommand");

        // 30초 주기 루프
        alarmHadler.removeMessages(0);
        // removeMessages comes first so repeated start commands replace the pending tick instead
        // of running parallel loops. The first check happens 30 seconds after start, not
        // immediately.
        alarmHadler.sendEmptyMessageDelayed(0, 30 * 1000);

        // The base implementation's return value asks the system to recreate the service if its
        // process is killed, which leads to the null-intent case handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 사용자 위치 업데이트
     */
    private void callApi_UpdateLocation(){
        LogUtil.e("check_attendance_range start");

        // 자동로그인 체크
        if (SPUtil.getInstance().getIsAutoLogin(getApplicationContext())==false) {
            return;
        }

        GpsInfo gpsInfo = new GpsInfo(getApplicationContext());
        // With no location fix, the method waits for the next 30-second tick without contacting
        // the server.
        if (gpsInfo.isGetLocation() == false) {
            alarmHadler.sendEmptyMessageDelayed(0, 30 * 1000);
            return;
        }

        double lat = gpsInfo.getLatitude();
        double lon = gpsInfo.getLongitude();
        // Values of 0 or below are treated as no fix. Because negative degrees are rejected too,
        // only positions with positive latitude and longitude are ever sent.
        if (lat <= 0 || lon <=0) {
            LogUtil.e("check_attendance_range latitude longitude value is 0");
            alarmHadler.sendEmptyMessageDelayed(0, 30 * 1000);
            return;
        }

        GPClient client = new GPClient(this, 100);
        // The attendance id goes into the path, and the request is marked as a POST through the
        // _method parameter, with the coordinates as parameters.
        client.setUri("http://203.0.113.10/api/v1/attendance/" + (attendance_id) + "/check_attendance_range");
        client.addParameter("_method",		  "POST");
        client.addParameter("longitude",      lon);
        client.addParameter("latitude",       lat);
        client.setDecoder(new GJSONDecoder(3));
        // Failures are only logged, and the loop continues because the next tick is scheduled
        // below regardless of the outcome.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean result)
            {
                LogUtil.d("failedExecute bean : " + result.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + result.getHttpStatus() );
                LogUtil.d("check_attendance_range error");
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object json, int intRetCode, String strRetMsg, JSONObject jsonAll) {
                LogUtil.d("check_attendance_range success");
                return null;
            }
        });
        // 처리가 실패 하면 그냥 넘어간다.
        GExecutor.getInstance().execute(client);
        // Scheduled unconditionally after the request is handed to GExecutor, so ticks keep their
        // 30-second spacing whether or not the server answers.
        alarmHadler.sendEmptyMessageDelayed(0, 30 * 1000);
    }

    /**
     * 30초 주기 위치 체크 핸들러
     */
    final Handler alarmHadler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Once flg is false, the message is consumed without rescheduling, which ends the
                // loop.
                if (flg == true) {
                    try {
                        LogUtil.e("alarmHadler in " + flg + ", limit " + limit);

                        // 종료날짜와 현재날짜 체크한다.

                        long now = System.currentTimeMillis();
                        Date now_date = new Date(now);

                        // The pattern must match the stored limit exactly. An empty or differently
                        // formatted value makes parse throw, the catch below only logs it, and no
                        // further tick is scheduled.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date limit_date = sdf.parse(limit);

                        // 현재 날짜가 종료날짜를 지났으면 true
                        boolean result = now_date.after(limit_date);


                        // If the end time has passed, the loop is flagged off and nothing more is
                        // scheduled; otherwise the location call both uploads the position and
                        // queues the next tick.
                        if (result == true) {
                            LogUtil.e("alarmHadler in now_date.after(limit_date) " + result);
                            UserLocationService.this.onDestroy();
                        } else {
                            callApi_UpdateLocation();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Clearing flg is what stops the handler loop; pending messages stay queued but are
        // ignored when they run.
        flg = false;
        LogUtil.e("onDestroy set flg " + flg);
        super.onDestroy();
    }
}
