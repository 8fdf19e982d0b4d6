package com.calledor.kscpt.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * 나의일정중 알람이 설정된 일정 목록을 JSONArray 로 리턴함
	 * @return JSONArray
	 */
	public JSONArray getMyScheduleAlarmList() {
		LogUtil.d("DBHelper getMyScheduleAlarmList", "start");
		SQLiteDatabase db = null;
        Cursor	c	= null;
		JSONArray jsonArray = new JSONArray();
		try {
			
			// Only rows that are the user's own schedules and have a positive alarm_time are
			// listed; every column comes back as a string.
			String sql = "select id, alarm_time, is_my_schedule from tblSchedule where " +
						" is_my_schedule = 1 and alarm_time > 0 ";
			
			
			LogUtil.d("DBHelper getMyScheduleAlarmList", "sql : " + sql);
			
			db = getReadableDatabase();
            c	= db.rawQuery(sql.toString(), null);
            
            if(c != null) {
            	int columnCount	= c.getColumnCount();
    			while (c.moveToNext()){
    				JSONObject result = new JSONObject();
    				try{
    					for(int i = 0; i < columnCount; i++){
    						JSONUtil.put(result, c.getColumnName(i), c.getString(i));
    					}
    					jsonArray.put(result);
    				}catch(Exception e){ 
    					LogUtil.w(e);
    				}
    			}
            }
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			
	        // The cursor is closed before the database so it is not left open on a closed
	        // connection.
	        if(c != null) {
	            c.close();
	        }

			if(db != null) {
	            db.close();
	        }
		}
		
		LogUtil.d("DBHelper getMyScheduleAlarmList", jsonArray.toString());
		LogUtil.d("DBHelper getMyScheduleAlarmList", "end");
		// On any query error this is an empty array, never null.
		return jsonArray;
	}
	
	/**
	 * 해당 user_id의 memo 텍스트를 리턴함
	 * @param userID
	 * @return String
	 */
	public String getUserMemo(int userID) {
		String memo_content = "";
		
		SQLiteDatabase db = null;
        Cursor	c	= null;
		try {
			
			String sql = "select contents from tblUserMemo where user_id="+userID;
			db = getReadableDatabase();
            c	= db.rawQuery(sql.toString(), null);
            
            if(c != null) {
            	c.getColumnCount();
    			// Reads every row, so with several rows for one user the last one's contents win;
    			// no row leaves the empty string.
    			while (c.moveToNext()){
    				try{
    					memo_content = c.getString(0);
    				}catch(Exception e){ 
    					LogUtil.w(e);
    				}
    			}
            }
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			
	        if(c != null) {
	            c.close();
	        }

			if(db != null) {
	            try {
					db.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	        }
		}
		
		return memo_content;
	}
	
	/**
	 * 해당 user_id에 memo가 등록되어있는지 확인
	 * @param userID
	 * @return int
	 */	
	public int getUserMemoCount(int userID) {
		int memo_count = 0;
		
		SQLiteDatabase db = null;
		Cursor c1 = null;
		try {
			
			String sql = "select count(*) as cnt from tblUserMemo where user_id="+userID;
			db = getReadableDatabase();
			c1	= db.rawQuery(sql.toString(), null);
			int index = c1.getColumnIndex("cnt");
		    // Safe without a check because count(*) always yields exactly one row; 0 means no memo
		    // for the user.
		    c1.moveToNext();
		    memo_count = c1.getInt(index);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(c1 != null)		c1.close();
			if(db != null)		db.close();
		}
		
		return memo_count;
	}
	
	/**
	 * 해당 user_id에 memo 등록/수정
	 * @param user_id
	 * @return int
	 */
	
	public int updateUserMemo(int user_id, String contents) {
		int result = -1;
		
		// The count is read on its own connection that is closed before this one opens, so the
		// choice between update and insert is made outside the write transaction.
		int rowCount = getUserMemoCount(user_id);
		SQLiteDatabase db = getWritableDatabase();
		
		if(rowCount > 0) {
			db.beginTransaction();
			String sql = "update tblUserMemo set contents=? where user_id =?";
	        LogUtil.d("sqlString : " + sql);
	    	try {
	    		db.execSQL(sql, new Object[] { contents, user_id });
	        	db.setTransactionSuccessful();
	    	} catch(Exception e) {
	    		Log.e("sqlite exception", e.toString());
	    	} finally {
	    		try { db.endTransaction(); } catch(Exception e) { Log.i("sqlite finally exception", e.toString()); }
				try { db.close(); } catch(Exception e) { Log.i("sqlite finally exception", e.toString()); }
	    	}
		} else {
			db.beginTransaction();
			String sql = "insert into tblUserMemo(user_id, contents) values(?, ? )";
	        LogUtil.d("sqlString : " + sql);
	    	try {
	    		db.execSQL(sql, new Object[] { user_id, contents });
	        	db.setTransactionSuccessful();
	    	} catch(Exception e) {
	    		Log.e("sqlite exception", e.toString());
	    	} finally {
	    		try { db.endTransaction(); } catch(Exception e) { Log.i("sqlite finally exception", e.toString()); }
				try { db.close(); } catch(Exception e) { Log.i("sqlite finally exception", e.toString()); }
	    	}
		}
		// Always returns -1 here, whichever branch ran and whether or not the statement succeeded.
		return result;
	}
	
	/**
	 * 해당 user_id에 memo 삭제
	 * @param user_id
	 * @return int
	 */
	public int deleteUserMemo(int user_id) {
		SQLiteDatabase db = null;
		int returnCode = 0;
		try {
			
			// Set to 1 before any work, so a delete that throws inside the inner catch still
			// reports 1.
			returnCode = 1;
			db = getWritableDatabase();
			
			db.beginTransaction();
			
			String sql = "delete from tblUserMemo where user_id = '%s'";
			
			// The id is formatted inside quotes, e.g. 7 gives "user_id = '7'"; SQLite's column
			// affinity lets this match an integer user_id.
			String sqlString = String.format(sql, user_id);
			
			LogUtil.d("sqlString : " + sqlString);
			
			try {
				db.execSQL(sqlString);
			} catch (Exception e){
			}
			
			db.setTransactionSuccessful();
			
			
			
		} catch (Exception ex){
			ex.printStackTrace();
			returnCode = -1;
		} finally{
			
			try{
				if(db != null)
					db.endTransaction();
			} catch (Exception ex){
				ex.printStackTrace();
				returnCode = -2;
			} finally{
			
				try{
					if(db != null)
						db.close();
				} catch (Exception ex){
					ex.printStackTrace();
					returnCode = -3;
				}
			}
		}
		
		return returnCode;
	}
	
	/**
	 * 부모일정테이블에서 해당 id의 자식일정 개수를 리턴함
	 * @param id
	 * @return int
	 */
	public int getChildScheduleCount(int id){
		
		SQLiteDatabase db = null;
        Cursor	    c = null;
        
        int counts = 0;
        
		try {
			StringBuffer sql = new StringBuffer();

			SPUtil.getInstance().getUserNumber(getContext());
			
			sql.append("select count(*) as counts");
			sql.append(" from tblSchedule where parent_schedule = %s");
			
			// The int id is put into the SQL directly with %s, e.g. 12 gives "parent_schedule =
			// 12".
			String sqlString = String.format(sql.toString(), id);
			
			
			db = getReadableDatabase();
            c	= db.rawQuery(sqlString, null);
            
            if(c != null) {
    			while (c.moveToNext()){
    				try{
    					counts = c.getInt(0);
    				}catch(Exception e){ 
    					LogUtil.w(e);
    				}
    			}
            }
            
            // Returning from try still runs finally, so cursor and database are closed before the
            // count leaves.
            return counts;
			
            
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			if(c != null)		c.close();
			if(db != null)		db.close();
		}
		return counts;
        
	}
	
	/**
	 * event banner list json을 tblEventBanner 테이블에 insert
	 * @param jsonArray
	 * @return 1(성공), 0(데이터 없음), -1(excepton), -2(db.endTransaction 에러), -3(db.close 에러)
	 */
	public int insertEventBannerList(JSONArray jsonArray){
		int returnCode = 0;
		
		// A null or empty array returns 0 without touching the table, so existing banners are
		// kept; any non-empty array first wipes every banner, even when none of its elements hold
		// a "banners" entry.
		if(jsonArray != null && jsonArray.length() >= 1) { // 기존 데이터 삭제 및 갱신
			
			deleteEventBanner();

			SQLiteDatabase db = null;
			
			Log.i("insertEventBannerList json", jsonArray.toString());
			
			returnCode = 1;

			// Each outer element gets its own open, transaction and close, so one element's rows
			// commit or roll back together; a failure in a later element never undoes rows already
			// committed by an earlier one.
			for(int i = 0; i < jsonArray.length(); i++) {
				
				JSONArray json_event_banner_array =
						JSONUtil.getJSONArray(
								JSONUtil.getJSONObject(jsonArray, i),
								"banners");
				
				try {
					db = getWritableDatabase();
					db.beginTransaction();
					
					String sql = "insert into tblEventBanner "
								+ " (id, event_id, module_id, order_no, banner, href) "
								+ " values(?, ?, ?, ?, ?, ?)\t";
					
					for(int j = 0; j < json_event_banner_array.length(); j++) {
						JSONObject banner_json = JSONUtil.getJSONObject(json_event_banner_array, j);
						Object[] bindArgs = new Object[] {
									JSONUtil.getString(banner_json, "id", "", false),
									JSONUtil.getString(banner_json, "event_id", "", false),
									JSONUtil.getString(banner_json, "module_id", "", false),
									JSONUtil.getString(banner_json, "order", "", false),
									JSONUtil.getString(banner_json, "banner", "", false),
									JSONUtil.getString(banner_json, "href", "", false)
									};
						LogUtil.d("insertEventBannerList sqlString j + " + j + " : " + sql);
						// A failing row is only logged, so the transaction still commits the other
						// rows and the method still returns 1.
						try { db.execSQL(sql, bindArgs); } 
						catch (Exception exx) {  
							exx.printStackTrace(); 
							Log.e("insertEventBannerList error", exx.toString());
						}
					}
					
					
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					ex.printStackTrace();
					// Codes are overwritten, not combined: a later element that succeeds does not
					// reset a -1, but a later -2 or -3 replaces it.
					returnCode = -1;
					Log.e("insertEventBannerList error", ex.toString());
				} finally{
					try{ 
						if(db != null){
							db.endTransaction();
						}
					} catch (Exception ex){
						ex.printStackTrace();
						returnCode = -2;
					} finally{
					
						try{
							if(db != null) db.close();
						} catch (Exception ex){
							ex.printStackTrace();
							returnCode = -3;
						}
					}
				}
			}
			
		}
		
		return returnCode;
	}
	/**
	 * Removes all banners in one transaction; errors are only printed, so callers cannot tell if
	 * the table was cleared.
	 */
	public void deleteEventBanner(){
		
		SQLiteDatabase db = null;
		try {
			
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from tblEventBanner ");
			db.setTransactionSuccessful();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(db != null) {
				try{ db.endTransaction(); } catch (Exception ex){ ex.printStackTrace(); }
				finally {
					try{ db.close(); } catch (Exception ex){ ex.printStackTrace(); }
				}
			}
		}
		
	}
	/**
	 * 이벤트 id에 해당되는 banner json array 리스트를 리턴함
	 * @param event_id
	 * @return
	 */
	public JSONArray getEventBannerList(int event_id){
		
		SQLiteDatabase db = null;
        Cursor c = null;

		JSONArray jsonArray = new JSONArray();
		
		try {
			
			String sql = String.format("select * from tblEventBanner where event_id = %s order by order_no asc", event_id);


			db	= getReadableDatabase();
            c	= db.rawQuery(sql, null);
            
            if(c != null) {
            	
            	int ROW_NUMBER	= 0;
            	
    			while (c.moveToNext()){
    				
    				JSONObject result = new JSONObject();
    				
    				try{
    					for(int i = 0; i < c.getColumnCount(); i++){
                        	
                        	String columnName	= c.getColumnName(i);
                        	
                        	// 같은 컬럼명이 이미 있으면 빈 값일 때만 덮어씀
                        	if ( !(result.has(columnName)) )
                        		result.put(columnName,	c.getString(i));
                        	else if (result.has(columnName) && FormatUtil.isNullorEmpty(result.getString(columnName) ) ) {
                        		result.remove(columnName);
                        		result.put(columnName,	c.getString(i));
                        	}
                        	

                        }
                        
                        // ROW_NUMBER counts from 0 in order_no order across the rows actually
                        // added; a row whose conversion throws is skipped without using up a
                        // number.
                        result.put("ROW_NUMBER", ROW_NUMBER++);
                        jsonArray.put(result);
    					
    				}catch(Exception e){ 
    					LogUtil.w(e);
    				}
    			}
            }
            
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("getEventBannerList error", ex.toString());
		} finally {
			if(c != null)		c.close();
			if(db != null)		db.close();
		}
		
		Log.i("getEventBannerList jsonArray", jsonArray.toString());
		return jsonArray;
	}
	
}
