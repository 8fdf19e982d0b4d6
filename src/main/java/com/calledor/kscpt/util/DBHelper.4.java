package com.calledor.kscpt.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	// Return codes: 1 = success, -1 = query failed, -2 = transaction end failed, -3 = close failed
	public int deleteUserStarred(int userID) {
		int returnCode = 1;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			String sql = "delete from tblUserStarred where id = ?";
			String sqlString = sql;

			LogUtil.d("sqlString : " + sqlString);
			try {
				// An exception from the delete itself is swallowed here, so the transaction still
				// commits and the method returns 1 even if no row was removed. A missing id also
				// deletes nothing and returns 1.
				db.execSQL(sqlString, new Object[] { userID });
			} catch (Exception ex) {
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			returnCode = -1;
		} finally {
			if (db != null) {
				try {
					// The transaction is ended before the database is closed. The close runs even
					// if endTransaction throws, and a close failure overrides any earlier code
					// with -3.
					db.endTransaction();
				} catch (Exception ex1) {
					ex1.printStackTrace();
					returnCode = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex2) {
						ex2.printStackTrace();
						returnCode = -3;
					}
				}
			}
		}

		return returnCode;
	}

	public int deleteEvent_My(int id) {
		int returnCode = 1;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			String sql = "delete from tblEventMy where id = '%s'";
			// The id is formatted straight into the SQL as a quoted literal rather than bound.
			// SQLite compares it as text against the id column.
			String sqlString = String.format(sql, id);

			LogUtil.d("sqlString : " + sqlString);
			try {
				// Failures of this statement are swallowed the same way, so only errors in
				// opening, committing or closing change the return code.
				db.execSQL(sqlString);
			} catch (Exception ex) {
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			returnCode = -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex1) {
					ex1.printStackTrace();
					returnCode = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex2) {
						ex2.printStackTrace();
						returnCode = -3;
					}
				}
			}
		}

		return returnCode;
	}

	// Returns the number of inserted rows, or a negative error code
	public int insertMessageList(JSONArray jsonArray) {

		int returnCode = 0;

		SQLiteDatabase db = null;
		JSONObject jsonSender = null;
		int fromId = 0;
		// Null or empty input returns 0 without touching the table.
		if (jsonArray == null || jsonArray.length() < 1)
			return returnCode;

		// Existing messages are cleared before the new list is written, so after this call
		// tblMessage holds only the rows from this array. The clear runs before the transaction
		// opens, so it is not undone if the inserts fail.
		deleteMessage();

		int myUserID = SPUtil.getInstance().getUserNumber(getContext());
		

		String sqlString = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			JSONObject jsonObject = null;
			String sql = "insert into tblMessage(id, event_id, message_id, sender_id, receiver_id, contents, receiver_read, created_at, updated_at, sender_email, sender_name, sender_name_en, sender_photo_1_thumb, message_photo_1, message_photo_1_thumb) "
					+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
					+ "\t\t";

			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = JSONUtil.getJSONObject(jsonArray, i);

				final int sender_id = JSONUtil.getInteger(jsonObject,
						"sender_id");
				final int receiver_id = JSONUtil.getInteger(jsonObject,
						"receiver_id");

				// The other party of the conversation is stored as message_id
				if (sender_id == myUserID) {
					fromId = receiver_id;
					jsonSender = JSONUtil.getJSONObject(jsonObject, "receiver");
				} else if (receiver_id == myUserID) {
					fromId = sender_id;
					jsonSender = JSONUtil.getJSONObject(jsonObject, "sender");
				}

				String content = JSONUtil.getString(jsonObject, "contents", "",
						false);

				// Column order must match the insert list: id, event_id, then fromId as
				// message_id, sender_id, receiver_id, and so on. Sender fields come from the other
				// party's object, and photo fields from the message itself.
				Object[] bindArgs = new Object[] { JSONUtil.getString(jsonObject,
						"id", "", false), JSONUtil.getString(jsonObject,
						"event_id", "", false), fromId, JSONUtil.getString(
						jsonObject, "sender_id", "", false), JSONUtil
						.getString(jsonObject, "receiver_id", "", false),
						content, JSONUtil.getString(jsonObject,
								"receiver_read", "", false), JSONUtil
								.getString(jsonObject, "created_at", "", false),
						JSONUtil.getString(jsonObject, "updated_at", "", false),
						JSONUtil.getString(jsonSender, "email", "", false),
						JSONUtil.getString(jsonSender, "name", "", false),
						JSONUtil.getString(jsonSender, "name_en", "", false),
						JSONUtil.getString(jsonSender, "photo_1_thumb", "",
								false), JSONUtil.getString(jsonObject,
								"photo_1", "", false), JSONUtil.getString(
								jsonObject, "photo_1_thumb", "", false) };

				sqlString = sql;

				LogUtil.d("sqlString : " + sqlString);
				try {
					db.execSQL(sqlString, bindArgs);
	
					// Counts only rows whose insert succeeded. A failed row is logged and skipped,
					// and the transaction still commits the others, so the result can be lower
					// than the array length.
					returnCode++;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any earlier count is replaced by -1. A later -2 or -3 from endTransaction or close
			// replaces it again.
			returnCode = -1;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex1) {
					ex1.printStackTrace();
					returnCode = -2;
				} finally {
					try {
						db.close();
					} catch (Exception ex2) {
						ex2.printStackTrace();
						returnCode = -3;
					}
				}
			}
		}

		return returnCode;
	}

	public JSONArray getEventList_All() {
		JSONArray jsonArray = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		int rowNumber = 0;
		try {
			String sql = "select * from tblEvent ";
			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

			// Read errors are only logged, so callers get an empty or partial array rather than an
			// exception.
			if (c == null)
				return jsonArray;
			JSONObject jsonObject = null;

			int columnCount = 0;
			while (c.moveToNext()) {
				jsonObject = new JSONObject();

				try {
					for (columnCount = 0; columnCount < c
							.getColumnCount(); columnCount++) {
						// Keep the first non-empty value for duplicate column names
						if (!jsonObject.has(c.getColumnName(columnCount))) {
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						} else if (jsonObject.has(c.getColumnName(columnCount))
								&& FormatUtil.isNullorEmpty(jsonObject
										.getString(c.getColumnName(columnCount)))) {
							jsonObject.remove(c.getColumnName(columnCount));
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						}
					}
					// ROW_NUMBER counts from 0 in cursor order. A row that throws while being
					// built is skipped without using a number.
					jsonObject.put("ROW_NUMBER", rowNumber++);
					jsonArray.put(jsonObject);
				} catch (Exception ex1) {
					LogUtil.w(ex1);

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		return jsonArray;
	}
	public JSONArray getEventList_All_Search(String keyword) {
		JSONArray jsonArray = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		int rowNumber = 0;
		try {
			// isMy is 1 when the event also appears in tblEventMy, otherwise 0. The two select
			// lists both carry an id column, which the duplicate-name rule above resolves.
			String sql = "select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy" +
			" from tblEvent E " +
			"where name like ? or name_en like ?";
			// The keyword is matched as a substring of name or name_en. Any % or _ in the keyword
			// also acts as a wildcard.
			String pattern = "%" + keyword + "%";
					
					
			db = getReadableDatabase();
			c = db.rawQuery(sql, new String[] { pattern, pattern });

			if (c == null)
				return jsonArray;
			JSONObject jsonObject = null;

			int columnCount = 0;
			while (c.moveToNext()) {
				jsonObject = new JSONObject();

				try {
					for (columnCount = 0; columnCount < c
							.getColumnCount(); columnCount++) {
						if (!jsonObject.has(c.getColumnName(columnCount))) {
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						} else if (jsonObject.has(c.getColumnName(columnCount))
								&& FormatUtil.isNullorEmpty(jsonObject
										.getString(c.getColumnName(columnCount)))) {
							jsonObject.remove(c.getColumnName(columnCount));
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						}
					}
					jsonObject.put("ROW_NUMBER", rowNumber++);
					jsonArray.put(jsonObject);
				} catch (Exception ex1) {
					LogUtil.w(ex1);

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		return jsonArray;
	}
	public JSONArray getEventList(int category_id) {
		JSONArray jsonArray = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		int rowNumber = 0;
		try {
			String sql = String.format("select * from tblEvent "
					+ "where category_id = '%s'", category_id);
			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

			if (c == null)
				return jsonArray;
			JSONObject jsonObject = null;

			int columnCount = 0;
			while (c.moveToNext()) {
				jsonObject = new JSONObject();

				try {
					for (columnCount = 0; columnCount < c
							.getColumnCount(); columnCount++) {
						if (!jsonObject.has(c.getColumnName(columnCount))) {
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						} else if (jsonObject.has(c.getColumnName(columnCount))
								&& FormatUtil.isNullorEmpty(jsonObject
										.getString(c.getColumnName(columnCount)))) {
							jsonObject.remove(c.getColumnName(columnCount));
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						}
					}
					jsonObject.put("ROW_NUMBER", rowNumber++);
					jsonArray.put(jsonObject);
				} catch (Exception ex1) {
					LogUtil.w(ex1);

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		return jsonArray;
	}

	// stateTypeID: 1 = upcoming, 2 = ongoing, otherwise finished
	public JSONArray getEventList(int category_id, int stateTypeID) {
		JSONArray jsonArray = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		int rowNumber = 0;
		
		LogUtil.i("dbhelper getEventList" +"category_id" + category_id);
		LogUtil.i("dbhelper getEventList" +"stateTypeID" +  stateTypeID);
		try {

			String sql = null;
			// These comparisons use date('now') in UTC and compare it as text with begin_at and
			// end_at. For example, begin_at "2020-01-02" is after "2020-01-01". An event on its
			// begin day counts as ongoing, not upcoming.
			if (stateTypeID == 1) {
				sql = String
						.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and begin_at >  date('now') order by begin_at asc",
								category_id);
			} else if (stateTypeID == 2) {

				sql = String
						.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and date('now') >= begin_at and date('now') <= end_at order by begin_at desc",
								category_id);
			} else {
				// Any value other than 1 or 2 selects finished events, meaning those whose end_at
				// is before today.
				sql = String
						.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and date('now') > end_at order by begin_at desc",
								category_id);
			}
			Log.i("dbhelper getEventList sql", sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

			if (c == null)
				return jsonArray;
			JSONObject jsonObject = null;

			int columnCount = 0;
			while (c.moveToNext()) {
				jsonObject = new JSONObject();

				try {
					for (columnCount = 0; columnCount < c
							.getColumnCount(); columnCount++) {
						if (!jsonObject.has(c.getColumnName(columnCount))) {
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						} else if (jsonObject.has(c.getColumnName(columnCount))
								&& FormatUtil.isNullorEmpty(jsonObject
										.getString(c.getColumnName(columnCount)))) {
							jsonObject.remove(c.getColumnName(columnCount));
							jsonObject.put(c.getColumnName(columnCount),
									c.getString(columnCount));
						}
					}
					jsonObject.put("ROW_NUMBER", rowNumber++);
					jsonArray.put(jsonObject);
				} catch (Exception ex1) {
					LogUtil.w(ex1);

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		return jsonArray;
	}
	
}
