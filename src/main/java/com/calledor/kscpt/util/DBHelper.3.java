package com.calledor.kscpt.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * 이벤트 모듈 리스트를 가져온다.
	 * @param event_id
	 * @return JSONArray
	 */
	public JSONArray getEventModuleList(int event_id) {
		LogUtil.d("DBHelper getEventModuleList", "start");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		JSONArray jsonArray = new JSONArray();

		try {
			// Rows come back in ascending order_no. If no module has this event_id, the array is
			// empty.
			String sql = "select * from tblEventModule where event_id="+event_id+"  order by order_no asc";
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);

			if (cursor != null) {

				int colCount = cursor.getColumnCount();

				while (cursor.moveToNext()) {
					JSONObject json = new JSONObject();
					// A row that fails to convert is logged and left out, while the other rows are
					// still added.
					try {
						for (int i = 0; i < colCount; i++) {
							// Each column is read with getString, so numeric columns arrive as
							// text. For example, order_no 3 becomes "3".
							JSONUtil.put(json, cursor.getColumnName(i), cursor.getString(i));
						}
						jsonArray.put(json);
					} catch (Exception ex) {
						LogUtil.w(ex);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Returns the rows collected before the failure, possibly none. The finally block
			// still closes the cursor and the database.
			return jsonArray;
		} finally {
			// The cursor is closed before its database. Both are released on every path, including
			// the early return.
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return jsonArray;
	}

	/**
	 * 이벤트 모듈 리스트를 삭제한다.
	 * @param event_id
	 * @return int
	 */
	public int deleteEventModuleList(int event_id) {
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			sql = "delete from tblEventModule where event_id = %s";
			// %s formats the int in decimal. For example, event_id 42 gives "delete from
			// tblEventModule where event_id = 42".
			String sqlString = String.format(sql, event_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				// failure is ignored; the transaction is still marked successful
			}
			db.setTransactionSuccessful();
			// This point is reached even when execSQL threw, so 1 means the transaction ended, not
			// that any row was removed.
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				try {
					// endTransaction commits only because setTransactionSuccessful already ran. A
					// return from this catch replaces the 1 or -1 chosen earlier, so the caller
					// sees -2.
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					return -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						// Java lets a return in a finally override every earlier return, so a
						// failed close yields -3 even after -2, -1 or 1.
						return -3;
					}
				}
			}
		}
	}

	/**
	 * 이벤트 모듈 리스트를 삭제한다.
	 * @return int
	 */
	public int deleteEventModuleAllList() {
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// With no where clause, this removes the modules of every event.
			sql = "delete from tblEventModule";
			String sqlString = sql;
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				// failure is ignored; the transaction is still marked successful
			}
			db.setTransactionSuccessful();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					return -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						return -3;
					}
				}
			}
		}
	}

	/**
	 * 이벤트 정보를 가져온다.
	 * @param event_id
	 * @return JSONArray
	 */
	public JSONArray getEventInfo(int event_id) {
		LogUtil.d("DBHelper getEventInfo", "start");
		SQLiteDatabase db = null;
		Cursor cursor = null;

		JSONArray jsonArray = new JSONArray();
		try {
			// Every row whose id matches becomes one JSON object. If none match, the array is
			// empty.
			String sql = "select * from tblEvent where id="+event_id;
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);

			if (cursor != null) {

				int colCount = cursor.getColumnCount();

				while (cursor.moveToNext()) {
					JSONObject json = new JSONObject();
					try {
						for (int i = 0; i < colCount; i++) {
							JSONUtil.put(json, cursor.getColumnName(i), cursor.getString(i));
						}
						jsonArray.put(json);
					} catch (Exception ex) {
						LogUtil.w(ex);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return jsonArray;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return jsonArray;
	}

	/**
	 * 차단유저를 추가한다.
	 * @param user_id
	 * @return int
	 */
	public int insertUserBlock(int user_id){
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			sql = "insert into tblUserBlock(id) values(%s)";
			String sqlString = String.format(sql, user_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Any execSQL failure above is only printed, so this still commits and the method
			// returns 1.
			db.setTransactionSuccessful();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					return -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						return -3;
					}
				}
			}
		}
	}

	/**
	 * 차단유저를 삭제한다.
	 * @param user_id
	 * @return int
	 */
	public int deleteUserBlock(int user_id) {
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			sql = "delete from tblUserBlock where id = %s";
			String sqlString = String.format(sql, user_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				// failure is ignored; the transaction is still marked successful
			}
			db.setTransactionSuccessful();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					return -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						return -3;
					}
				}
			}
		}
	}

	/**
	 * 즐겨찾기 유저를 추가한다.
	 * @param user_id
	 * @return int
	 */
	public int insertUserStarred(int user_id){
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			sql = "insert into tblUserStarred(id) values(%s)";
			String sqlString = String.format(sql, user_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// As with the block list, an insert failure is only printed and the method still
			// returns 1.
			db.setTransactionSuccessful();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					return -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						return -3;
					}
				}
			}
		}
	}

}
