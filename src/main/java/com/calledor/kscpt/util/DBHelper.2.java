package com.calledor.kscpt.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Local SQLite store for events, the user's own events and event modules. Each write opens its own
 * transaction and closes the database when it finishes.
 */
public class DBHelper extends SQLiteOpenHelper {

	// 메시지 삭제
	public void deleteMessage(int id ) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			String sql = "delete from tblMessage where id = "+ String.format("'%s'", id);
			db.execSQL(sql);

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();			
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Replaces all of tblEvent with the given array. A null or empty array returns 0 before the
	 * delete, so the existing rows are kept. Returns 1 on success, -1 if the insert pass fails, -2
	 * if ending the transaction fails, and -3 if closing fails. A later stage overwrites an
	 * earlier code.
	 */
	public int insertEventList(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() < 1) {
			return 0;
		}

		// The delete runs as a separate call before this transaction opens. If the inserts below
		// fail, the table stays empty and is not restored.
		deleteEvent();
		
		SQLiteDatabase db = null;
		int result = 1;

		try {

			JSONObject json_object = null;
					
			db = getWritableDatabase();
			db.beginTransaction();

			String sql = "insert into tblEvent(id, admin_id, app_admin_id,"
						+ "is_main_event, category_id, name, name_en,"						
						+ " location, location_en,"
						+ " desc, desc_en, begin_at, end_at, num_user,"
						+ " longitude, latitude, phone, icon,"
						+ " photo_1, photo_2, photo_3, photo_4,"
						+ " photo_1_thumb, photo_2_thumb, photo_3_thumb, photo_4_thumb )"
						+ "  values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
						+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
						+ " ?, ?, ?, ?, ?, ? )\t\t";
			// The 26 bind values must stay in the same order as the 26 columns and 26 placeholders
			// above.
			for (int i = 0; i < jsonArray.length(); i++) {
				
		            json_object = JSONUtil.getJSONObject(jsonArray, i);

					// 설명은 그대로 바인딩해서 넣는다
					String desc = JSONUtil.getString(json_object, "descTT", "", false); 
					String desc_en = JSONUtil.getString(json_object, "descTT_en", "", false); 

					Object[] bindArgs = new Object[] { 
							JSONUtil.getString(json_object, "id", "", false),
							JSONUtil.getString(json_object, "admin_id", "", false),
							JSONUtil.getString(json_object, "app_admin_id", "", false),
							JSONUtil.getString(json_object, "is_main_event", "", false),
							JSONUtil.getString(json_object, "category_id", "", false),
							JSONUtil.getString(json_object, "name", "", false),
							JSONUtil.getString(json_object, "name_en", "", false),
							JSONUtil.getString(json_object, "location", "", false),
							JSONUtil.getString(json_object, "location_en", "", false),
							desc, 
							desc_en, 
							JSONUtil.getString(json_object, "begin_at", "", false),
							JSONUtil.getString(json_object, "end_at", "", false),
							JSONUtil.getString(json_object, "num_user", "", false),
							JSONUtil.getString(json_object, "longitude", "", false),
							JSONUtil.getString(json_object, "latitude", "", false),
							JSONUtil.getString(json_object, "phone", "", false),
							JSONUtil.getString(json_object, "icon", "", false),
							JSONUtil.getString(json_object, "photo_1", "", false),
							JSONUtil.getString(json_object, "photo_2", "", false),
							JSONUtil.getString(json_object, "photo_3", "", false),
							JSONUtil.getString(json_object, "photo_4", "", false),
							JSONUtil.getString(json_object, "photo_1_thumb", "", false),
							JSONUtil.getString(json_object, "photo_2_thumb", "", false),
							JSONUtil.getString(json_object, "photo_3_thumb", "", false),
							JSONUtil.getString(json_object, "photo_4_thumb", "", false) };
							LogUtil.d("sqlString i + " + i + " : " + sql + " " + Arrays.toString(bindArgs));
					// A failing row is only logged, so the remaining rows are still inserted and
					// the transaction still commits. Because of this, the result can be 1 even
					// when some rows were skipped.
					try { 
					db.execSQL(sql, bindArgs);
					}catch(Exception exx){
						exx.printStackTrace();
					}
			}

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					result = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						result = -3;
					}
				}
			}
		}

		return result;
	}	
	
	/**
	 * Replaces tblEventMy with the ids in the array. It then rebuilds the module table from the
	 * same array. A null or empty array returns 0 and changes neither table.
	 */
	public int insertEventList_My(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() < 1) {
			return 0;
		}

		deleteEventMy();
		
		SQLiteDatabase db = null;
		int result = 1;

		try {

			db = getWritableDatabase();
			db.beginTransaction();
			String sql = "insert into tblEventMy(id)"
						+ "  values(?)"
						+ "\t\t";
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json_object = JSONUtil.getJSONObject(jsonArray, i);
					
					Object[] bindArgs = new Object[] { 
												JSONUtil.getString(json_object, "id", "", false) };
				LogUtil.d("sqlString : " + sql + " " + Arrays.toString(bindArgs));
				try { 
					db.execSQL(sql, bindArgs);
				}catch(Exception exx){
					Log.e("insertEventList_My error", exx.toString());
				}
			}

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("insertEventList_My error", ex.toString());
			result = -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					result = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						result = -3;
					}
				}
			}
		}
		
		// This runs after the database is closed and whatever the result above was. Its own return
		// value is ignored.
		insertEventModuleList(jsonArray);
		
		return result;
	}			
	
	/**
	 * Adds one id to tblEventMy without clearing the table first. An insert error is logged at
	 * info level and the method still returns 1.
	 */
	public int insertEvent_My(int id) {
		SQLiteDatabase db = null;
		int result = 1;

		try {

			db = getWritableDatabase();
			db.beginTransaction();
			String sql = "insert into tblEventMy(id)"
						+ "  values(%s)"
						+ "\t\t";
					
					String sqlString = String.format(sql, 
												id);
				LogUtil.d("insertEvent_My sqlString : " + sqlString);
				try { 
					db.execSQL(sqlString);
				}catch(Exception exx){
					Log.i("insertEvent_My error", exx.toString());
				}

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					result = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						result = -3;
					}
				}
			}
		}
		
		return result;
	}			
	
	/**
	 * Clears all module rows once, then inserts each event's "modules" array in its own
	 * transaction. A failure in one event does not undo the modules already stored for earlier
	 * events. The result keeps the last error code that was set, so an earlier failure can be
	 * hidden by a later one.
	 */
	public int insertEventModuleList(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() < 1) {
			return 0;
		}

		deleteEventModuleAllList();
		
		int result = 1;		

		// 이벤트마다 "modules" 배열을 별도 트랜잭션으로 넣는다
		for (int i = 0; i < jsonArray.length(); i++) {				

			JSONObject json_object_1 = JSONUtil.getJSONObject(jsonArray, i);
			JSONArray json_event_module_array = JSONUtil.getJSONArray(json_object_1, "modules");

			SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			String sql = "insert into tblEventModule(id, event_id, type, name, name_en,"						
						+ " icon, order_no, properties )"
						+ "  values(?, ?, ?, ?, ?, ?, ?, ?)"
						+ "\t\t";
			// Each module row is bound in column order. The JSON key "order" is stored in the
			// order_no column.
			for (int j = 0; j < json_event_module_array.length(); j++) {
				
		            JSONObject json_object = JSONUtil.getJSONObject(json_event_module_array, j);
					Object[] bindArgs = new Object[] { 
							JSONUtil.getString(json_object, "id", "", false),
							JSONUtil.getString(json_object, "event_id", "", false),
							JSONUtil.getString(json_object, "type", "", false),
							JSONUtil.getString(json_object, "name", "", false),
							JSONUtil.getString(json_object, "name_en", "", false),
							JSONUtil.getString(json_object, "icon", "", false),
							JSONUtil.getString(json_object, "order", "", false),
							JSONUtil.getString(json_object, "properties", "", false) };
					
						LogUtil.d("sqlString j + " + j + " : " + sql + " " + Arrays.toString(bindArgs));
					try { 
					// As in the event insert, a failing module row is skipped and the rest of that
					// event's modules still commit.
					db.execSQL(sql, bindArgs);
					}catch(Exception exx){
						exx.printStackTrace();
					}
			}

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					result = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						result = -3;
					}
				}
			}
		}
		}

		// Banners are refreshed from the same event array after all module transactions have
		// ended. This happens regardless of the result.
		insertEventBannerList(jsonArray);
		
		return result;
	}
		
}
