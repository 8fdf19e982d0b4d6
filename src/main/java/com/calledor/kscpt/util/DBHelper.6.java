package com.calledor.kscpt.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calledor.kscpt.common.AlarmSetDTO;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Upserts one schedule item into tblSchedule inside a transaction. Returns 0 only for a null
	 * or empty json. Any other call returns 1, even when the write fails and the transaction is
	 * rolled back.
	 */
	public int addScheduleForDetail(int eventID, JSONObject json) {
		LogUtil.d("DBHelper insSchdule", "start");

		int result = 0;
		if (json == null || json.length() < 1) {
			LogUtil.d("DBHelper insSchdule", "end");
			return result;
		}

		SQLiteDatabase db = null;

		// 저장 중 오류가 나도 1을 리턴
		result = 1;

		try {
			db = getWritableDatabase();
			db.beginTransaction();

			// Every row written in this call gets the same insert_dt, the current time in epoch
			// milliseconds as text.
			String insert_dt = String.valueOf(System.currentTimeMillis());

			insert(db, json, eventID, insert_dt);

			// Without this mark, endTransaction in the finally block rolls the upsert back.
			db.setTransactionSuccessful();

		} catch (Exception ex) {
		} finally {
			try {
				db.endTransaction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		LogUtil.d("DBHelper insSchdule", "end");

		return result;
	}

	private void insert(SQLiteDatabase db, JSONObject json, int eventID, String insert_dt) throws Exception {

		// existID is the local _ID of the row matching this event_id and server id. A failed
		// lookup is swallowed and treated as "not found".
		int existID = -1;
		long result = -1;
		Cursor c = null;

		int id = JSONUtil.getInteger(json, "id");

		try {
			String where = "event_id=" + eventID + " AND id=" + id;
			c = db.query("tblSchedule", new String[]{"_ID"}, where, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				existID = c.getInt(0);
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}

		ContentValues values = new ContentValues();

		values.put("name", JSONUtil.getString(json, "name", "", false));
		values.put("name_en", JSONUtil.getString(json, "name_en", "", false));
		values.put("location", JSONUtil.getString(json, "location", "", false));
		values.put("location_en", JSONUtil.getString(json, "location_en", "", false));
		values.put("desc", JSONUtil.getString(json, "desc", "", false));
		values.put("desc_en", JSONUtil.getString(json, "desc_en", "", false));
		values.put("date", JSONUtil.getString(json, "date", "", false));

		String begin_At = JSONUtil.getString(json, "begin_at", "", false);
		String end_At = JSONUtil.getString(json, "end_at", "", false);

		// An empty start or end time widens the item to the whole day, from "00:00" to "24:00".
		if (FormatUtil.isNullorEmpty(begin_At)) {
			begin_At = "00:00";
		}

		if (FormatUtil.isNullorEmpty(end_At)) {
			end_At = "24:00";
		}

		// Single-digit hours are padded to HH:MM, e.g. "9:30" becomes "09:30", so that the text
		// sort on begin_at (and the exact begin_at match in getScheduleStartTimeCheckAlarm) orders
		// and compares times correctly.
		if (begin_At.length() == 4) {
			begin_At = "0" + begin_At;
		}

		if (end_At.length() == 4) {
			end_At = "0" + end_At;
		}

		values.put("begin_at", begin_At);
		values.put("end_at", end_At);

		values.put("speakers", JSONUtil.getString(json, "speakers", "", false));
		values.put("documents", JSONUtil.getString(json, "documents", "", false));
		values.put("links", JSONUtil.getString(json, "links", "", false));
		values.put("photo_1", JSONUtil.getString(json, "photo_1", "", false));
		values.put("photo_1_thumb", JSONUtil.getString(json, "photo_1_thumb", "", false));
		values.put("parent_schedule", JSONUtil.getString(json, "parent_schedule", "0", false));
		values.put("enabled", JSONUtil.getString(json, "enabled", "0", false));
		values.put("insert_dt", insert_dt);

		// No existing row (existID stays -1 when the lookup finds nothing or fails) means insert.
		// On insert the user's own fields, is_my_schedule and alarm_time, start at 0. On update
		// they are left out of values, so a refresh from the server keeps what the user chose.
		if (existID <= 0) {
			values.put("id", id);
			values.put("event_id", eventID);
			values.put("is_my_schedule", 0);
			values.put("alarm_time", 0);

			result = db.insert("tblSchedule", null, values);
			LogUtil.d("DBHelper insSchdule", "insert : " + result);
		} else {
			result = db.update("tblSchedule", values, "_ID=" + existID, null);
			LogUtil.d("DBHelper insSchdule", "update : " + result);
		}

	}

	private void deleteSchedule() {
		LogUtil.d("DBHelper deleteSchdule", "start");

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// Removes every row in the table, for all events.
			db.execSQL("delete from tblSchedule ");
			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					db.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		LogUtil.d("DBHelper deleteSchdule", "end");
	}

	public JSONArray getScheduleList_GroupByDate(int eventID) {
		LogUtil.d("DBHelper getScheduleGroupByDate", "start");

		JSONArray result = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		String sql = "";

		try {
			// One row per date with the number of items on that date. Every value is returned as a
			// string; for example, count comes out as "3", not 3.
			sql = "select date, count(*) as counts from tblSchedule where  event_id=" + eventID + "  group by date order by begin_at";
			LogUtil.d("DBHelper getScheduleGroupByDate", "sql : " + sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

			if (c != null) {
				JSONObject json = null;

				int columnCount = c.getColumnCount();
				while (c.moveToNext()) {
					json = new JSONObject();
					try {
						// Each column becomes a JSON key under its column name. A row that fails
						// part-way is skipped instead of ending the whole list.
						for (int i = 0; i < columnCount; i++)
							JSONUtil.put(json, c.getColumnName(i), c.getString(i));

						result.put(json);
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}

			if (db != null) {
				db.close();
			}
		}

		LogUtil.d("DBHelper getScheduleGroupByDate", result.toString());
		LogUtil.d("DBHelper getScheduleGroupByDate", "end");

		return result;
	}


	public JSONArray getScheduleList_Date(int eventID, String date) {
		LogUtil.d("DBHelper getScheduleList_Date", "start");

		JSONArray result = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		String sql = "";

		try {
			sql = "select * from tblSchedule where event_id=" + eventID + " AND date=?  order by begin_at";
			LogUtil.d("DBHelper getScheduleList_Date", "sql : " + sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, new String[]{String.valueOf(date)});

			if (c != null) {
				JSONObject json = null;

				int columnCount = c.getColumnCount();
				while (c.moveToNext()) {
					json = new JSONObject();
					try {
						for (int i = 0; i < columnCount; i++)
							JSONUtil.put(json, c.getColumnName(i), c.getString(i));

						result.put(json);
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}

			if (db != null) {
				db.close();
			}
		}

		LogUtil.d("DBHelper getScheduleList_Date", result.toString());
		LogUtil.d("DBHelper getScheduleList_Date", "end");

		return result;
	}


	public JSONArray getScheduleParentZeroList_Date(int eventID, String myParentScheduleId, String date) {
		LogUtil.d("DBHelper getScheduleParentZeroList_Date", "start");

		JSONArray result = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		String sql = "";

		try {
			// Only items whose parent_schedule equals myParentScheduleId are listed. Both values
			// are compared as text.
			sql = "select * from tblSchedule where  parent_schedule = ? AND  event_id=" + eventID + " AND date=?  order by begin_at";
			LogUtil.d("DBHelper getScheduleList_Date", "sql : " + sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, new String[]{String.valueOf(myParentScheduleId), String.valueOf(date)});

			if (c != null) {
				JSONObject json = null;

				int columnCount = c.getColumnCount();
				while (c.moveToNext()) {
					json = new JSONObject();
					try {
						for (int i = 0; i < columnCount; i++)
							JSONUtil.put(json, c.getColumnName(i), c.getString(i));

						result.put(json);
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}

			if (db != null) {
				db.close();
			}
		}

		LogUtil.d("DBHelper getScheduleList_Date", result.toString());
		LogUtil.d("DBHelper getScheduleList_Date", "end");

		return result;
	}


	public JSONObject getSchdule_scheduleID(int eventID, int scheduleID) {
		JSONObject result = new JSONObject();
		LogUtil.d("DBHelper getSchdule_scheduleID", "start");

		SQLiteDatabase db = null;
		Cursor c = null;
		String sql = "";

		try {
			sql = "select * from tblSchedule where event_id=" + eventID + " AND id='" + scheduleID + "'";
			LogUtil.d("DBHelper getSchdule_scheduleID", "sql : " + sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

			if (c != null) {
				int columnCount = c.getColumnCount();
				// Only the first row that converts without error is kept. A row that fails is
				// skipped in favor of the next one. When nothing matches, an empty object is
				// returned.
				l2: while (c.moveToNext()) {
					try {
						for (int i = 0; i < columnCount; i++)
							JSONUtil.put(result, c.getColumnName(i), c.getString(i));
					} catch (Exception e) {
						LogUtil.w(e);
						continue l2;
					}

					break l2;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		LogUtil.d("DBHelper getSchdule_scheduleID", result.toString());
		LogUtil.d("DBHelper getSchdule_scheduleID", "end");

		return result;
	}

	/**
	 * Returns the number of rows changed, or -1 if the update throws.
	 */
	public int updateSchedule_isMySchedule(int id, int is_my_schedule) {
		LogUtil.d("DBHelper updateSchedule_isMySchedule", "start");

		SQLiteDatabase db = null;
		int result = -1;

		try {
			db = getWritableDatabase();
			db.beginTransaction();


			ContentValues values = new ContentValues();
			values.put("is_my_schedule", is_my_schedule);

			// Matches on the server id column, not on _ID. Every local row with this id is
			// updated, whatever its event_id.
			result = db.update("tblSchedule", values, "id = " + id, null);


			LogUtil.d("DBHelper updateSchedule_isMySchedule", "result : " + result);

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		LogUtil.d("DBHelper updateSchedule_isMySchedule", "end");

		return result;
	}

	/**
	 * Stores the alarm setting index and the my-schedule flag together, in one update.
	 */
	public int updateSchedule_isMySchedule(int id, int is_my_schedule, int schedule_alarm) {
		LogUtil.d("DBHelper updateSchedule_isMySchedule", "start");

		SQLiteDatabase db = null;
		int result = -1;

		try {
			db = getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("alarm_time", schedule_alarm);
			values.put("is_my_schedule", is_my_schedule);
			result = db.update("tblSchedule", values, "id = " + id, null);


			LogUtil.d("DBHelper updateSchedule_isMySchedule", "result : " + result);

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		LogUtil.d("DBHelper updateSchedule_isMySchedule", "end");

		return result;
	}


	/**
	 * 알림 설정에 따라 일정시작시간에서 알림시간을 뺀 시각을 구분자 없는 문자열로 리턴
	 * @param start_time
	 * @return
	 */
	public String getAlarmTimeTrans(String start_time, int schedule_alarm) {
		String result = "";
		SQLiteDatabase db = null;
		AlarmSetDTO dto = (AlarmSetDTO) AlarmSetDTO.getAlarmSetList().get(schedule_alarm);
		String minus_time = dto.getTime();
		String sql = "";
		String[] args;

		try {

			// With no offset, the input is only stripped of '-', ' ' and ':'. For example,
			// "2020-05-01 09:30" becomes "202005010930".
			if (minus_time.equals("0") || minus_time.trim().length() < 1) {  //알람을 0분전으로 설정할 경우
				sql = "SELECT replace(replace(replace(?, '-', ''), ' ', ''),':', '')";
				args = new String[]{String.valueOf(start_time)};
			} else {
				// SQLite datetime(start, modifier) applies minus_time as a modifier. The result
				// comes out with seconds included, e.g. "2020-05-01 09:20:00" becomes
				// "20200501092000". It is null if SQLite cannot parse the start time or the
				// modifier.
				sql = "SELECT replace(replace(replace(datetime(?,?), '-', ''), ' ', ''),':', '')";
				args = new String[]{String.valueOf(start_time), minus_time};
			}

			db = getReadableDatabase();
			Cursor c = db.rawQuery(sql, args);
			Log.i("getAlarmTimeTrans sql", sql);


			if (c != null) {
				int columnCount = c.getColumnCount();
				// The query yields a single row, so result holds that row's one value.
				while (c.moveToNext()) {
					try {
						result = c.getString(0);
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns alarm_time for the given server id, with NULL read as 0. When several rows match,
	 * the last one wins. On any error the result is 0.
	 */
	public int getScheduleAlarm(int my_schedule_id) {

		int result = 0;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String sql = "";
			Cursor c = null;
			sql = "select ifnull(alarm_time, 0)  from tblSchedule where id=" + my_schedule_id;

			c = db.rawQuery(sql, null);

			if (c != null) {

				int columnCount = c.getColumnCount();
				while (c.moveToNext()) {
					try {
						result = c.getInt(0);
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("설정값 셋팅 에러 ", e.toString());
		}

		return result;
	}


	/**
	 * Counts items on the same date and begin_at that already have an alarm set (alarm_time above
	 * 0), across all events. Returns 0 on error.
	 */
	public int getScheduleStartTimeCheckAlarm(String start_date, String begin_at) {
		int result = 0;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String sql = "";
			Cursor c = null;
			// The comparison is exact text, so begin_at must use the zero-padded HH:MM form that
			// insert stores.
			sql = "select count(*) as cnt  from tblSchedule where alarm_time > 0  and date = ? and begin_at = ? ";

			c = db.rawQuery(sql, new String[]{String.valueOf(start_date), String.valueOf(begin_at)});

			Log.i("알림 중복시간 체크 sql", sql);

			if (c != null) {

				int columnCount = c.getColumnCount();
				while (c.moveToNext()) {
					try {
						result = c.getInt(0);  //cnt
					} catch (Exception e) {
						LogUtil.w(e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("체크  에러 ", e.toString());
		}

		return result;
	}


}
