/*
 * Caches server data in SQLite tables: events, the user's own event ids, event modules and
 * banners, messages, blocked and starred users, memos and schedules. Write methods take JSON from
 * the server, usually clear the target table first, then insert or upsert rows inside a
 * transaction. Read methods turn each cursor row into a JSONObject keyed by column name with
 * string values. insertEventList_My hands its array on to insertEventModuleList, which hands the
 * same array on to insertEventBannerList, so one payload refreshes three tables in that order.
 * Every method fetches the helper's database itself and closes it before returning, so the methods
 * are called one after another and are never nested inside each other's transactions.
 */
package com.calledor.kscpt.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.calledor.kscpt.common.AlarmSetDTO;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the local SQLite cache. The schema is never migrated: raising DB_VERSION makes onUpgrade
 * rebuild every table from scratch.
 *
 * Local SQLite store for events, the user's own events and event modules. Each write opens its own
 * transaction and closes the database when it finishes.
 */
public class DBHelper extends SQLiteOpenHelper{
	/**
	 * Passed to SQLiteOpenHelper with DB_NAME. When an installed database has a lower version, the
	 * framework calls onUpgrade, which drops and recreates all nine tables. Every cached row is
	 * then lost, including local-only data such as memos, is_my_schedule flags and alarm_time
	 * values.
	 */
	private static final int DB_VERSION = 16;
	private static final String DB_NAME = "com.calledor.kscpt.db";

	private final static String TAG = "DBHelper";

	public static final String MESSAGE_TYPE_INBOX = "1";
	public static final String MESSAGE_TYPE_SENT = "2";
	public static final String MESSAGE_TYPE_SENT_TEMP = "3";

	/**
	 * Read through getContext when a query needs the signed-in user's number from SPUtil. The
	 * message insert, the message grouping query and the unread count depend on it.
	 */
	private Context mContext;
    private SQLiteDatabase mSQLiteDatabase;

	/**
	 * Opening the writable database here makes the framework run onCreate or onUpgrade at
	 * construction time instead of at the first query. A failure to open is only logged; every
	 * later method calls getWritableDatabase or getReadableDatabase again itself.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		setContext(context);
        try {
            mSQLiteDatabase = getWritableDatabase();
        } catch (Exception e) {
            LogUtil.w(e);
        }
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The framework calls this only when the database file has no schema yet. createDB runs its
	 * statements in sequence, so an exception stops at the failing table and leaves the tables
	 * after it uncreated. Here that exception is logged rather than rethrown, so opening still
	 * goes on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			createDB(db);
		} catch (SQLException e) {
            LogUtil.w(e);
		} catch (Exception e) {
            LogUtil.w(e);
		}
	}

	/**
	 * Unlike onCreate, an exception here is not caught, so it surfaces from getWritableDatabase.
	 * The constructor catches and logs it, while the other methods print it and treat it as a
	 * failure.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createDB(db);
	}

	/**
	 * Each create_ method drops its table before creating it, so the same sequence serves both
	 * first creation and the full rebuild on upgrade. No table declares a reference to another, so
	 * the order of these nine calls does not matter.
	 */
	private void createDB(SQLiteDatabase db) {
		create_tblEvent(db);
        create_tblEventMy(db);
		create_tblMessage(db);
		create_tblSchedule(db);
		create_tblUserBlock(db);
		create_tblUserStarred(db);
		create_tblUserMemo(db);
		create_tblEventModule(db);
		create_tblEventBanner(db);
	}

	//####################################
	// create table
	private void create_tblEvent(SQLiteDatabase db){
		// Dropping first means the CREATE below always builds the current column list. Without the
		// drop, an older tblEvent would survive an upgrade with its old columns, because IF NOT
		// EXISTS would skip the CREATE.
		db.execSQL("DROP TABLE IF EXISTS tblEvent ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblEvent ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, admin_id\t\t\tINT";
		strSQL = strSQL + " \t, category_id\t\tINT";
		strSQL = strSQL + " \t, name\t\t\t\tTEXT";
		strSQL = strSQL + " \t, name_en\t\t\tTEXT";
		strSQL = strSQL + " \t, location\t\t\tTEXT";
		strSQL = strSQL + "\t, location_en\t\tTEXT";
		strSQL = strSQL + "\t, desc\t\t\t\tTEXT";
		strSQL = strSQL + " \t, desc_en\t\t\tTEXT";
		// A declared type of DATE gives the column numeric affinity. Date strings bound from JSON
		// do not look numeric, so they are stored as text, and the list queries compare them as
		// strings against date('now') and datetime('now').
		strSQL = strSQL + " \t, begin_at\t\t\tDATE";
		strSQL = strSQL + " \t, end_at\t\t\tDATE";
		strSQL = strSQL + " \t, num_user\t\t\tINT";
		strSQL = strSQL + " \t, longitude\t\t\tTEXT";
		strSQL = strSQL + " \t, latitude\t\t\tTEXT";
		strSQL = strSQL + " \t, phone\t\t\t\tTEXT";
		strSQL = strSQL + " \t, icon\t\t\t\tTEXT";
		strSQL = strSQL + " \t, photo_1\t\t\tTEXT";
		strSQL = strSQL + " \t, photo_2\t\t\tTEXT";
		strSQL = strSQL + " \t, photo_3\t\t\tTEXT";
		strSQL = strSQL + " \t, photo_4\t\t\tTEXT";
		strSQL = strSQL + " \t, photo_1_thumb\t\tTEXT";
		strSQL = strSQL + " \t, photo_2_thumb\t\tTEXT";
		strSQL = strSQL + " \t, photo_3_thumb\t\tTEXT";
		strSQL = strSQL + " \t, photo_4_thumb\t\tTEXT";
		strSQL = strSQL + " \t, start_point\t\tINT";
		strSQL = strSQL + " \t, app_admin_id\t\tINT";
		strSQL = strSQL + " \t, is_main_event\t\tINT";
		// Because the server id is UNIQUE, inserting an event whose id is already stored raises a
		// constraint error. insertEventList catches that error per row and moves on, so the first
		// copy of a duplicated id is the one kept.
		strSQL = strSQL + " \t, CONSTRAINT unique_event_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

    /**
     * Holds nothing but event ids. The event list queries probe it with a correlated subquery to
     * compute isMy. The UNIQUE constraint makes a second insert of the same id fail instead of
     * adding a duplicate.
     */
    private void create_tblEventMy(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS tblEventMy ");

        String strSQL= "";
        strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblEventMy ";
        strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
        strSQL = strSQL + " \t, id\t\t\t\tINT";
        strSQL = strSQL + " \t, CONSTRAINT unique_event_my_id UNIQUE (id)  ";
        strSQL = strSQL + " ) ";
        db.execSQL(strSQL);
    }


    /**
     * Modules are tied to their event by event_id and are read back sorted by order_no. properties
     * keeps the raw string the server sent, so any structure inside it is parsed by the caller.
     */
    private void create_tblEventModule(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblEventModule ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblEventModule ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, event_id\t\t\tINT";
		strSQL = strSQL + " \t, type\t\t\t\tTEXT";
		strSQL = strSQL + " \t, name\t\t\t\tTEXT";
		strSQL = strSQL + " \t, name_en\t\t\tTEXT";
		strSQL = strSQL + " \t, icon\t\t\t\tTEXT";
		// Filled from the JSON key order rather than order_no. Numeric text becomes an integer
		// through INT affinity, while an empty string stays text and sorts after every number.
		strSQL = strSQL + " \t, order_no\t\t\tINT";
		strSQL = strSQL + " \t, properties\t\tTEXT";
		strSQL = strSQL + " \t, CONSTRAINT unique_event_module_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	/**
	 * One row per banner, linked to its event by event_id and to a module by module_id.
	 * getEventBannerList returns the banners of one event ordered by order_no.
	 */
	private void create_tblEventBanner(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblEventBanner ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblEventBanner ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, event_id\t\t\tINT";
		strSQL = strSQL + " \t, module_id\t\t\tINT";
		strSQL = strSQL + " \t, order_no\t\t\tINT";
		strSQL = strSQL + " \t, banner\t\t\tTEXT";
		strSQL = strSQL + " \t, href\t\t\t\tTEXT";
		strSQL = strSQL + " \t, CONSTRAINT unique_event_banner_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	/**
	 * The id column holds the server message id. The sender_* columns are filled from whichever
	 * side of the message is the other participant, so for messages the user sent they describe
	 * the receiver.
	 */
	private void create_tblMessage(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblMessage ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblMessage ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, event_id\t\t\tINT";
		// Does not hold a server message id: insertMessageList stores here the user id of the
		// other participant. Grouping or filtering by message_id therefore yields one conversation
		// per counterpart, in both directions.
		strSQL = strSQL + " \t, message_id\t\tINT";
		strSQL = strSQL + " \t, sender_id\t\t\tINT";
		strSQL = strSQL + " \t, receiver_id\t\tINT";
		strSQL = strSQL + " \t, contents\t\t\tTEXT";
		strSQL = strSQL + " \t, receiver_read\t\tINT";
		strSQL = strSQL + "\t, created_at\t\tDATE";
		strSQL = strSQL + "\t, updated_at\t\tDATE";
		strSQL = strSQL + " \t, sender_email\t\tTEXT";
		strSQL = strSQL + " \t, sender_name\t\tTEXT";
		strSQL = strSQL + " \t, sender_name_en\t\t\tTEXT";
		strSQL = strSQL + " \t, sender_photo_1_thumb\t\tTEXT";
		strSQL = strSQL + " \t, message_photo_1\t\tTEXT";
		strSQL = strSQL + " \t, message_photo_1_thumb\t\tTEXT";
		strSQL = strSQL + " \t, CONSTRAINT unique_message_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	/**
	 * Holds blocked user ids only. The message grouping and unread queries test message_id against
	 * this table, so blocking a user hides the conversation with that counterpart from both
	 * results.
	 */
	private void create_tblUserBlock(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblUserBlock ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblUserBlock ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, CONSTRAINT unique_user_block_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	/**
	 * Holds starred user ids only. The UNIQUE constraint makes starring the same user twice fail
	 * at the insert.
	 */
	private void create_tblUserStarred(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblUserStarred ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblUserStarred ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, CONSTRAINT unique_user_starred_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	/**
	 * updateUserMemo inserts only user_id and contents, so id is left NULL. SQLite lets several
	 * NULLs coexist under a UNIQUE constraint, so one memo per user depends on updateUserMemo
	 * checking the count before it inserts.
	 */
	private void create_tblUserMemo(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblUserMemo ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblUserMemo ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, user_id\t\t\tINT";
		strSQL = strSQL + " \t, contents\t\t\tTEXT";
		strSQL = strSQL + "\t, updated_at\t\tDATE";
		strSQL = strSQL + " \t, CONSTRAINT unique_user_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	//####################################
	// delete rows
	public void deleteEvent() {
		// Failures are only printed, so a caller cannot tell whether the table was emptied.
		// insertEventList calls this before opening its own transaction, so the clear commits on
		// its own, apart from the reload.
		SQLiteDatabase dbDelete = null;
		try {
			dbDelete = getWritableDatabase();
			dbDelete.beginTransaction();
			dbDelete.execSQL("delete from tblEvent ");
			dbDelete.setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(dbDelete != null){
				try {
					dbDelete.endTransaction();
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						dbDelete.close();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

    /**
     * Called by insertEventList_My before it reloads the list. The clear commits separately from
     * the inserts that follow.
     */
    public void deleteEventMy() {
        SQLiteDatabase dbDelete = null;
        try {
            dbDelete = getWritableDatabase();
            dbDelete.beginTransaction();
            dbDelete.execSQL("delete from tblEventMy ");
            dbDelete.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(dbDelete != null){
                try {
                    dbDelete.endTransaction();
                } catch(Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        dbDelete.close();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

	/**
	 * Removes a whole conversation rather than a single message, because message_id holds the
	 * counterpart's user id. The id is concatenated as a number into the statement.
	 */
	private void deleteMessage_My(int message_id) {
		SQLiteDatabase dbDelete = null;
		try {
			dbDelete = getWritableDatabase();
			dbDelete.beginTransaction();
			dbDelete.execSQL("delete from tblMessage where message_id = " +  message_id);
			dbDelete.setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(dbDelete != null){
				try {
					dbDelete.endTransaction();
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						dbDelete.close();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * insertMessageList calls this first, so the message cache is replaced by each download rather
	 * than merged with it.
	 */
	private void deleteMessage() {
		SQLiteDatabase dbDelete = null;
		try {
			dbDelete = getWritableDatabase();
			dbDelete.beginTransaction();
			dbDelete.execSQL("delete from tblMessage ");
			dbDelete.setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(dbDelete != null){
				try {
					dbDelete.endTransaction();
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						dbDelete.close();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}


	// 메시지 삭제
	public void deleteMessage(int id ) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			// Matches the server id column, not message_id, so only that one message goes. The
			// quotes make the number a text literal, which SQLite converts to a number against the
			// INT column's affinity, so '42' still matches 42.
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
	 * Returns 1 after the load, and 0 for a null or empty array, in which case the stored events
	 * are left untouched. It returns -1, -2 or -3 when the loop, endTransaction or close throws.
	 */
	public int insertEventList(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() < 1) {
			return 0;
		}

		// The old rows are removed in a transaction that has already committed. If the inserts
		// below then fail as a whole, the table is left empty rather than restored.
		deleteEvent();
		
		SQLiteDatabase db = null;
		int result = 1;

		try {

			JSONObject json_object = null;
					
			db = getWritableDatabase();
			db.beginTransaction();

			// The statement names 26 columns with 26 placeholders, and binding is positional, so
			// bindArgs must list its values in exactly this column order. start_point is not
			// named, so it is stored as NULL.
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
			for (int i = 0; i < jsonArray.length(); i++) {
				
		            json_object = JSONUtil.getJSONObject(jsonArray, i);

					// 설명은 그대로 바인딩해서 넣는다
					String desc = JSONUtil.getString(json_object, "descTT", "", false); 
					String desc_en = JSONUtil.getString(json_object, "descTT_en", "", false); 

					// The desc and desc_en columns are filled from the keys descTT and descTT_en,
					// while every other column is filled from a key of its own name. All values
					// are bound as strings, and INT affinity turns numeric text back into
					// integers.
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
					// A failing row, such as a duplicate id, is printed and skipped while the
					// transaction carries on. One bad event therefore does not roll back the
					// others, and the method still returns 1.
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
					// Each later failure overwrites result, so the code returned is that of the
					// last step that failed. For example, a loop failure followed by a failing
					// close returns -3, not -1.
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
	 * Replaces tblEventMy with the ids in the array, then passes the same array on, so each
	 * element needs a modules array (and, one step further, a banners array) beside its id. The
	 * value returned covers only the tblEventMy part; the module and banner results are dropped.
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
					// A duplicate id inside the array hits the UNIQUE constraint. That row is
					// logged and skipped, and the remaining ids are still inserted.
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
		
		// Runs after tblEventMy has been closed, whether or not that part failed, so modules and
		// banners are refreshed regardless of the result computed above.
		insertEventModuleList(jsonArray);
		
		return result;
	}			
	
	/**
	 * Adds one id to tblEventMy. A duplicate raises a constraint error that is logged and
	 * swallowed, so the method returns 1 whether or not a row was actually added.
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
					
					// %s with an int gives plain decimal digits; for 42 the statement becomes
					// "insert into tblEventMy(id)  values(42)".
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
	 * Clears all modules, then inserts each event's modules array in a transaction of its own, so
	 * a failed batch leaves the other events' modules stored. result is never reset to 1, so once
	 * a batch fails the method keeps returning the most recent failure code.
	 */
	public int insertEventModuleList(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() < 1) {
			return 0;
		}

		deleteEventModuleAllList();
		
		int result = 1;		

		// 이벤트마다 "modules" 배열을 별도 트랜잭션으로 넣는다
		for (int i = 0; i < jsonArray.length(); i++) {				

			// The outer array is the event list itself; only its nested modules arrays are written
			// here.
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
			for (int j = 0; j < json_event_module_array.length(); j++) {
				
		            JSONObject json_object = JSONUtil.getJSONObject(json_event_module_array, j);
					// order is the only JSON key that differs from its column name; it is stored
					// in order_no, which getEventModuleList sorts by.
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

		// Banners are refreshed from the same event array once all module batches are done, and
		// the code returned by that call is not used here.
		insertEventBannerList(jsonArray);
		
		return result;
	}



	/**
	 * 이벤트 모듈 리스트를 가져온다.
	 * @param event_id
	 * @return JSONArray
	 */
	public JSONArray getEventModuleList(int event_id) {
		// Returns the modules of one event as JSON objects with every value a string, _ID
		// included, so callers parse numbers themselves.
		LogUtil.d("DBHelper getEventModuleList", "start");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		JSONArray jsonArray = new JSONArray();

		try {
			// An empty order value is stored as text, and SQLite sorts text after all numbers, so
			// modules without an order come last.
			String sql = "select * from tblEventModule where event_id="+event_id+"  order by order_no asc";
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
						// A row that fails to convert is logged and left out, while the other rows
						// are still returned.
						LogUtil.w(ex);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Returns the rows gathered before the failure; the finally block still closes the
			// cursor and the database first.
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
	 * 이벤트 모듈 리스트를 삭제한다.
	 * @param event_id
	 * @return int
	 */
	public int deleteEventModuleList(int event_id) {
		// Removes the modules of one event only, leaving the other events' modules stored.
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			sql = "delete from tblEventModule where event_id = %s";
			String sqlString = String.format(sql, event_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				// failure is ignored; the transaction is still marked successful
			}
			db.setTransactionSuccessful();
			// A return inside try still runs finally. If endTransaction or close throws there, the
			// return in finally replaces 1 with -2 or -3.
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
	 * 이벤트 모듈 리스트를 삭제한다.
	 * @return int
	 */
	public int deleteEventModuleAllList() {
		SQLiteDatabase db = null;
		String sql = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// insertEventModuleList calls this before reloading, so the modules of every event are
			// removed, including events missing from the incoming array.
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
			// Returns an array rather than a single object. With id UNIQUE it holds at most one
			// element, and none when the event is not cached.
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
			// A second block of the same user violates the UNIQUE id. The error is printed, and
			// the method still commits and returns 1.
			sql = "insert into tblUserBlock(id) values(%s)";
			String sqlString = String.format(sql, user_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				ex.printStackTrace();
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
			// Deleting an id that is not stored changes nothing and still returns 1.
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
			// As with blocking, starring an already starred user fails at the UNIQUE constraint,
			// is printed, and still returns 1.
			sql = "insert into tblUserStarred(id) values(%s)";
			String sqlString = String.format(sql, user_id);
			LogUtil.d("sqlString : " + sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception ex) {
				ex.printStackTrace();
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
				// The id is bound as a parameter rather than formatted into the SQL. An error from
				// this statement is swallowed without being printed, so it still returns 1.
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

			// The quoted id becomes a text literal that SQLite converts for the INT column, so
			// '42' removes the row with id 42.
			String sql = "delete from tblEventMy where id = '%s'";
			String sqlString = String.format(sql, id);

			LogUtil.d("sqlString : " + sqlString);
			try {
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

		// Starts at 0 and is raised once per row that inserts, so if every row fails the result is
		// 0, the same as for an empty array.
		int returnCode = 0;

		SQLiteDatabase db = null;
		JSONObject jsonSender = null;
		int fromId = 0;
		if (jsonArray == null || jsonArray.length() < 1)
			return returnCode;

		// Clears the whole table in its own committed transaction before the new rows are
		// inserted.
		deleteMessage();

		// The signed-in user's number decides which side of each message is the counterpart. It is
		// read once, before the loop.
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

				// Say sender_id is 7 and receiver_id is 12, and the user is 12: fromId becomes 7
				// and the "sender" object supplies the profile columns. If neither id equals the
				// user, fromId and jsonSender keep their values from the previous row (0 and null
				// for the first row).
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

				// The third value, fromId, fills the message_id column. email, name, name_en and
				// photo_1_thumb come from the counterpart object, while photo_1 and photo_1_thumb
				// at the end come from the message itself.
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
	
					// Counted only after the statement succeeds, so rows rejected by the UNIQUE id
					// are not included.
					returnCode++;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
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

	/**
	 * Returns every cached event with all columns as strings, plus a ROW_NUMBER counting from 0.
	 * There is no ORDER BY, so rows come in whatever order SQLite returns them.
	 */
	public JSONArray getEventList_All() {
		JSONArray jsonArray = new JSONArray();

		SQLiteDatabase db = null;
		Cursor c = null;
		int rowNumber = 0;
		try {
			String sql = "select * from tblEvent ";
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
						// Keep the first non-empty value for duplicate column names
						if (!jsonObject.has(c.getColumnName(columnCount))) {
							// A NULL column such as start_point reaches put as null, and org.json
							// treats that as removing the key, so NULL columns are absent from the
							// object rather than present as null.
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
					// ROW_NUMBER is assigned only to rows that converted without an exception, so
					// the numbers stay consecutive across the returned array.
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
			// isMy is 1 when the event id appears in tblEventMy and 0 otherwise, because the
			// subquery yields NULL when no row matches. Only name and name_en are searched.
			String sql = "select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy" +
			" from tblEvent E " +
			"where name like ? or name_en like ?";
			// The keyword is bound as a parameter rather than spliced into the SQL, but % and _
			// inside it still act as LIKE wildcards. For "expo" the pattern is "%expo%", and a
			// null keyword becomes "%null%" through string concatenation.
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
			// All events of one category, in no set order and without the isMy column that the
			// overload below adds.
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
			// Upcoming compares begin_at as text with date('now'), which gives only the UTC date.
			// A begin_at holding today's date plus a time sorts after the bare date, so it still
			// counts as upcoming.
			if (stateTypeID == 1) {
				sql = String
						.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and begin_at >  date('now') order by begin_at asc",
								category_id);
			} else if (stateTypeID == 2) {

				// Ongoing means today's date lies between begin_at and end_at as strings. An
				// end_at holding today's date plus a time is greater than the bare date, so the
				// event stays ongoing for the whole day.
				sql = String
						.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and date('now') >= begin_at and date('now') <= end_at order by begin_at desc",
								category_id);
			} else {
				// Every other value, such as 0 or 3, selects finished events, meaning those whose
				// end_at sorts before today's date.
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



    /**
     * The same three-way split as getEventList(category_id, stateTypeID), filtered by app_admin_id
     * instead of category_id. Rows that fail to convert are skipped, and ROW_NUMBER counts only
     * the rows kept.
     */
    public JSONArray getAppEventList(int app_admin_id, int stateTypeID) {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        Log.i("dbhelper getEventList app_admin_id",""+app_admin_id);
        Log.i("dbhelper getEventList stateTypeID",""+stateTypeID);
        try {
            String sql;
            if (stateTypeID==1) {
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where app_admin_id = '%s' and " +
                                        "begin_at >  date('now') " +
                                        "order by begin_at asc"
                    , app_admin_id);
            } else if (stateTypeID==2) {
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where app_admin_id = '%s' and " +
                                       "date('now') >= begin_at and date('now') <= end_at " +
                                        "order by begin_at desc"
                    , app_admin_id);
            } else {
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where app_admin_id = '%s' and " +
                                        "date('now') > end_at " +
                                        "order by begin_at desc"
                    , app_admin_id);
            }

            Log.i("dbhelper getEventList sql", sql);
            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c == null)
                return ret;

            int record_number = 0;

            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                // a failing column skips the whole row
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column_name = c.getColumnName(i);
                        if (row.has(column_name) == false)
                            row.put(column_name, c.getString(i));
                        else if (row.has(column_name) && FormatUtil.isNullorEmpty(row.getString(column_name))) {
                            row.remove(column_name);
                            row.put(column_name, c.getString(i));
                        }
                    }
                    row.put("ROW_NUMBER", record_number++);

                    ret.put(row);
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        return ret;
    }


    /**
     * Covers all categories and compares against datetime('now'), which includes the UTC time. A
     * date-only begin_at equal to today is already earlier than now, so it is neither upcoming
     * here nor ongoing when its end_at is also today.
     */
    public JSONArray getEventAllList(int stateTypeID) {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        try {
            String sql;
            // String.format is given no arguments, so the text passes through unchanged; a literal
            // % added to these queries would be read as a format specifier.
            if (stateTypeID==1) {
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where " +
                        "begin_at >  datetime('now') " +
                        "order by begin_at asc");
            } else if (stateTypeID==2) {
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where " +
                        "datetime('now') between begin_at AND end_at " +
                        "order by begin_at desc");
            } else {
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where " +
                        "datetime('now') > end_at " +
                        "order by begin_at desc");
            }

            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c == null)
                return ret;

            int record_number = 0;

            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column_name = c.getColumnName(i);
                        if (row.has(column_name) == false)
                            row.put(column_name, c.getString(i));
                        else if (row.has(column_name) && FormatUtil.isNullorEmpty(row.getString(column_name))) {
                            row.remove(column_name);
                            row.put(column_name, c.getString(i));
                        }
                    }
                    row.put("ROW_NUMBER", record_number++);

                    ret.put(row);
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        return ret;
    }


    public JSONArray getEventGroupByCount() {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        try {
            // Returns one row per category_id with the number of events and the summed num_user.
            // sum() counts text that does not look like a number, such as an empty string, as 0.
            String sql = "select category_id, count(*) as counts, sum(num_user) as num_user from tblEvent group by category_id";

            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c == null)
                return ret;

            int record_number = 0;

            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column_name = c.getColumnName(i);
                        if (row.has(column_name) == false)
                            row.put(column_name, c.getString(i));
                        else if (row.has(column_name) && FormatUtil.isNullorEmpty(row.getString(column_name))) {
                            row.remove(column_name);
                            row.put(column_name, c.getString(i));
                        }
                    }
                    row.put("ROW_NUMBER", record_number++);

                    ret.put(row);
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        return ret;
    }


    public JSONArray getMessageGroupByCount() {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        try {
            int user_number = SPUtil.getInstance().getUserNumber(getContext());
            // The inner join keeps, for each counterpart, only the row with the highest message
            // id. newCount counts that conversation's unread messages received by the user, and
            // blocked counterparts are left out. For example, ids 100 and 105 with counterpart 7,
            // where 105 is unread, give one row for 105 with newCount 1.
            String sql = "select MM.* , (select count(*) from tblMessage M1 where M1.message_id = MM.message_id and M1.receiver_id = '" + user_number + "' and M1.receiver_read = 0) as newCount " +
                    "from tblMessage MM " +
                    "join ( select max(id) as max_id from tblMessage M group by message_id ) SUB " +
                    "ON MM.id = SUB.max_id " +
                    " AND MM.message_id NOT IN (SELECT id from tblUserBlock) " +
                    "order by MM.updated_at desc";

            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c == null)
                return ret;

            int record_number = 0;

            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column_name = c.getColumnName(i);
                        if (row.has(column_name) == false)
                            row.put(column_name, c.getString(i));
                        else if (row.has(column_name) && FormatUtil.isNullorEmpty(row.getString(column_name))) {
                            row.remove(column_name);
                            row.put(column_name, c.getString(i));
                        }
                    }
                    row.put("ROW_NUMBER", record_number++);
                    LogUtil.d(row.toString());
                    ret.put(row);
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        return ret;
    }

    /**
     * synchronized locks this helper instance, but no other method here does, so only concurrent
     * calls to this method are serialized.
     */
    public synchronized void updateMessageRead(int id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            // Matches the server message id. Once receiver_read is 1, the message drops out of
            // newCount and getMessageUnreadCount.
            db.execSQL("update tblMessage set receiver_read = 1 where id = " + id);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public JSONArray getMessageList(int sender_id) {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        try {
            // Although the parameter is named sender_id, it is matched against message_id, the
            // counterpart, so both directions of the conversation come back ordered by server id.
            String sql = String.format("select * from tblMessage where message_id = '%s' order by id ", sender_id);
            LogUtil.d("sql : " + sql);
            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c == null)
                return ret;

            int record_number = 0;

            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column_name = c.getColumnName(i);
                        if (row.has(column_name) == false)
                            row.put(column_name, c.getString(i));
                        else if (row.has(column_name) && FormatUtil.isNullorEmpty(row.getString(column_name))) {
                            row.remove(column_name);
                            row.put(column_name, c.getString(i));
                        }
                    }
                    row.put("ROW_NUMBER", record_number++);
                    LogUtil.d(row.toString());
                    ret.put(row);
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        return ret;
    }

    public JSONArray getMessageList() {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        try {
            // Unlike the grouped query, this includes conversations with blocked users.
            String sql = "select * from tblMessage order by id ";
            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c == null)
                return ret;

            int record_number = 0;

            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column_name = c.getColumnName(i);
                        if (row.has(column_name) == false)
                            row.put(column_name, c.getString(i));
                        else if (row.has(column_name) && FormatUtil.isNullorEmpty(row.getString(column_name))) {
                            row.remove(column_name);
                            row.put(column_name, c.getString(i));
                        }
                    }
                    row.put("ROW_NUMBER", record_number++);
                    LogUtil.d(row.toString());
                    ret.put(row);
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        return ret;
    }

    public int getMessageUnreadCount() {
        SQLiteDatabase db = null;
        Cursor c = null;
        int count = 0;
        try {
            int user_number = SPUtil.getInstance().getUserNumber(getContext());
            // Counts every unread message addressed to the user, leaving out blocked counterparts.
            // count(*) always returns exactly one row, so the loop sets count once.
            String sql = "select count(*) as counts from tblMessage where receiver_read = 0 "+
                         " and receiver_id = " + user_number +
                         " AND message_id NOT IN (SELECT id from tblUserBlock)";

            db = getReadableDatabase();
            c = db.rawQuery(sql, null);

            if (c != null) {
                while (c.moveToNext()) {
                    try {
                        count = c.getInt(0);
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        return count;
    }

    private void create_tblSchedule(SQLiteDatabase db) {
        // There is no UNIQUE constraint here; one row per event_id and id is kept by insert(),
        // which looks the row up before writing.
        db.execSQL("DROP TABLE IF EXISTS tblSchedule ");

        String sql = "";
        sql += "CREATE TABLE IF NOT EXISTS tblSchedule ";
        sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
        sql += " \t, id\t\t\t\tINT";
        sql += " \t, event_id\t\t\tINT";
        sql += " \t, module_id\t\t\tINT";
        sql += " \t, name\t\t\t\tTEXT";
        sql += " \t, name_en\t\t\tTEXT";
        sql += " \t, location\t\t\tTEXT";
        sql += "\t, location_en\t\tTEXT";
        sql += "\t, desc\t\t\t\tTEXT";
        sql += " \t, desc_en\t\t\tTEXT";
        sql += " \t, date\t\t\t\tTEXT";
        sql += " \t, begin_at\t\t\tTEXT";
        sql += " \t, end_at\t\t\tTEXT";
        sql += " \t, speakers\t\t\tTEXT";
        sql += " \t, documents\t\t\tTEXT";
        sql += " \t, links\t\t\t\tTEXT";
        sql += " \t, photo_1\t\t\tTEXT";
        sql += " \t, photo_1_thumb\t\tTEXT";
        sql += " \t, insert_dt\t\t\tTEXT";
        // is_my_schedule and alarm_time are local-only state. insert() sets both to 0 for new rows
        // and leaves them untouched on update, so a refresh keeps the user's choices for schedules
        // already stored.
        sql += " \t, is_my_schedule\tINT";
        sql += " \t, parent_schedule\tINT";
        sql += " \t, enabled\t        INT";
        sql += "    , alarm_time        INT";
        sql += " ) ";

        db.execSQL(sql);
    }

    /**
     * Upserts each schedule of one event under a shared insert_dt stamp and returns 1 for any
     * non-null list, even when the transaction rolled back. A null list returns 0; an empty list
     * with isDelete removes every row of that event.
     */
    public int addSchedule(int event_id, JSONArray list, boolean isDelete) {
        LogUtil.d("DBHelper insSchdule", "start");
        if (list == null) {
            LogUtil.d("DBHelper insSchdule", "end");
            return 0;
        }

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            // The current time in milliseconds, kept as a string. It marks every row written by
            // this call so that rows left out of the batch can be found below.
            String insert_dt = String.valueOf(System.currentTimeMillis());

            for (int i = 0; i < list.length(); i++) {
                JSONObject row = JSONUtil.getJSONObject(list, i);
                insert(db, row, event_id, insert_dt);
            }

            // Say event 5 has ids 1, 2 and 3 stored and the list contains 1 and 3: those two get
            // the new stamp, while 2 keeps its old one and is deleted, together with its
            // is_my_schedule and alarm_time.
            if(isDelete) {
                long result = db.delete("tblSchedule", "insert_dt != '" + insert_dt + "' AND event_id=" + event_id, null);
                LogUtil.d("DBHelper insSchdule", "delete : " + result);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the unfinished transaction is rolled back in finally
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        LogUtil.d("DBHelper insSchdule", "end");
        return 1;
    }



	/**
	 * Upserts a single schedule object without deleting anything else. It returns 0 for a null or
	 * empty object and 1 otherwise.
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

			String insert_dt = String.valueOf(System.currentTimeMillis());

			// Uses the same stamp logic as addSchedule, but no stale-row delete follows, so the
			// stamp only records when this row was last written.
			insert(db, json, eventID, insert_dt);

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

	/**
	 * Looks up the local _ID for this event and server id. If found, it updates the descriptive
	 * columns and the stamp; otherwise it inserts a new row with is_my_schedule and alarm_time at
	 * 0. Exceptions from insert or update propagate to the caller's transaction.
	 */
	private void insert(SQLiteDatabase db, JSONObject json, int eventID, String insert_dt) throws Exception {

		int existID = -1;
		long result = -1;
		Cursor c = null;

		int id = JSONUtil.getInteger(json, "id");

		try {
			String where = "event_id=" + eventID + " AND id=" + id;
			c = db.query("tblSchedule", new String[]{"_ID"}, where, null, null, null, null);
			// If the lookup throws, the error is swallowed and existID stays -1, so the row takes
			// the insert path.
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

		// An empty begin_at defaults to "00:00" and an empty end_at to "24:00", so a schedule with
		// no times spans the whole day when times are compared as text.
		if (FormatUtil.isNullorEmpty(begin_At)) {
			begin_At = "00:00";
		}

		if (FormatUtil.isNullorEmpty(end_At)) {
			end_At = "24:00";
		}

		// Pads four-character times with a leading zero so that text order matches clock order:
		// "9:30" becomes "09:30", which sorts before "10:00", while "9:30" would sort after it.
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

		// AUTOINCREMENT _ID values start at 1, so any stored row has a positive existID and only
		// the not-found value -1 takes this branch.
		if (existID <= 0) {
			values.put("id", id);
			values.put("event_id", eventID);
			values.put("is_my_schedule", 0);
			values.put("alarm_time", 0);

			result = db.insert("tblSchedule", null, values);
			LogUtil.d("DBHelper insSchdule", "insert : " + result);
		} else {
			// Updates by the local _ID found above. event_id and id are not among the values, so
			// the row keeps its identity.
			result = db.update("tblSchedule", values, "_ID=" + existID, null);
			LogUtil.d("DBHelper insSchdule", "update : " + result);
		}

	}

	/**
	 * Clears schedules for every event in its own transaction; failures are only printed.
	 */
	private void deleteSchedule() {
		LogUtil.d("DBHelper deleteSchdule", "start");

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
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
			// Returns one row per distinct date string with its schedule count, sorted as text, so
			// dates need a fixed-width format to sort in calendar order.
			sql = "select date, count(*) as counts from tblSchedule where  event_id=" + eventID + "  group by date order by date";
			LogUtil.d("DBHelper getScheduleGroupByDate", "sql : " + sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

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
			// The date is bound as a parameter and must match the stored string exactly. Ordering
			// by begin_at relies on the zero-padding applied in insert().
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
			// parent_schedule is bound as text, and SQLite converts it for the INT column, so
			// passing "0" matches rows stored with parent_schedule 0.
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
			// Matches the server id only within the given event, and returns an empty object when
			// no row is found.
			sql = "select * from tblSchedule where event_id=" + eventID + " AND id='" + scheduleID + "'";
			LogUtil.d("DBHelper getSchdule_scheduleID", "sql : " + sql);

			db = getReadableDatabase();
			c = db.rawQuery(sql, null);

			if (c != null) {
				int columnCount = c.getColumnCount();
				// Fills result from the first row and breaks out. If a row throws partway through,
				// its keys already set stay in place and the next row overwrites them.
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
	 * Matches on the server id without an event_id filter, so every row with that id changes. The
	 * return value is the number of rows updated, or -1 if the update threw.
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

			// Only is_my_schedule changes here; alarm_time keeps its stored value.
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
	 * Writes alarm_time and is_my_schedule together in one update, again across every event that
	 * has this schedule id.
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
		// Lets SQLite do the date arithmetic and returns the resulting time with its separators
		// stripped. datetime returns NULL for an unparseable start_time or modifier, and the
		// method then returns null.
		String result = "";
		SQLiteDatabase db = null;
		AlarmSetDTO dto = (AlarmSetDTO) AlarmSetDTO.getAlarmSetList().get(schedule_alarm);
		String minus_time = dto.getTime();
		String sql = "";
		String[] args;

		try {

			// With no offset, the separators are stripped from the input as given, so "YYYY-MM-DD
			// HH:MM" becomes "YYYYMMDDHHMM".
			if (minus_time.equals("0") || minus_time.trim().length() < 1) {  //알람을 0분전으로 설정할 경우
				sql = "SELECT replace(replace(replace(?, '-', ''), ' ', ''),':', '')";
				args = new String[]{String.valueOf(start_time)};
			} else {
				// The second argument is applied as a SQLite date modifier. datetime always
				// produces seconds, so this branch returns 14 digits even when start_time had
				// none.
				sql = "SELECT replace(replace(replace(datetime(?,?), '-', ''), ' ', ''),':', '')";
				args = new String[]{String.valueOf(start_time), minus_time};
			}

			db = getReadableDatabase();
			Cursor c = db.rawQuery(sql, args);
			Log.i("getAlarmTimeTrans sql", sql);


			if (c != null) {
				int columnCount = c.getColumnCount();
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

	public int getScheduleAlarm(int my_schedule_id) {

		int result = 0;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String sql = "";
			Cursor c = null;
			// ifnull turns a NULL alarm_time into 0. No matching row returns 0, and if several
			// events share the schedule id, the last row read wins.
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


	public int getScheduleStartTimeCheckAlarm(String start_date, String begin_at) {
		int result = 0;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String sql = "";
			Cursor c = null;
			// Counts schedules with any alarm at the same date and begin_at, across all events and
			// regardless of is_my_schedule. begin_at must be passed in the zero-padded form
			// insert() stores.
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
			
			// Only rows the user kept and gave an alarm are returned, with eight columns, all as
			// strings.
			String sql = "select id, alarm_time, is_my_schedule, name, location, date, begin_at, end_at from tblSchedule where " +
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
			
	        if(c != null) {
	            c.close();
	        }

			if(db != null) {
	            db.close();
	        }
		}
		
		LogUtil.d("DBHelper getMyScheduleAlarmList", jsonArray.toString());
		LogUtil.d("DBHelper getMyScheduleAlarmList", "end");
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
			
			// If several rows exist for the user, the last one read is returned; with none, the
			// result is an empty string.
			String sql = "select contents from tblUserMemo where user_id="+userID;
			db = getReadableDatabase();
            c	= db.rawQuery(sql.toString(), null);
            
            if(c != null) {
            	c.getColumnCount();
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
			// count(*) always returns one row, so moveToNext lands on it and the count is read by
			// the column alias.
			int index = c1.getColumnIndex("cnt");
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
		
		// getUserMemoCount opens and closes the database before this method opens it again, so the
		// existence check and the write are separate steps, not one transaction.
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
			
			returnCode = 1;
			db = getWritableDatabase();
			
			db.beginTransaction();
			
			// Removes every memo row for the user. A statement error is swallowed, and the method
			// still returns 1.
			String sql = "delete from tblUserMemo where user_id = '%s'";
			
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
			
			// Counts child schedules across all events, because only parent_schedule is filtered.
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
		
		// A null or empty array keeps the stored banners and returns 0. Otherwise every banner is
		// deleted before the new ones are written.
		if(jsonArray != null && jsonArray.length() >= 1) { // 기존 데이터 삭제 및 갱신
			
			deleteEventBanner();

			SQLiteDatabase db = null;
			
			Log.i("insertEventBannerList json", jsonArray.toString());
			
			returnCode = 1;

			// Each event's banners array is written in a transaction of its own, so one failing
			// batch leaves the others stored. returnCode keeps the most recent failure code.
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
						// order is stored as order_no, which getEventBannerList sorts by. A banner
						// that fails to insert is logged and skipped.
						Object[] bindArgs = new Object[] {
									JSONUtil.getString(banner_json, "id", "", false),
									JSONUtil.getString(banner_json, "event_id", "", false),
									JSONUtil.getString(banner_json, "module_id", "", false),
									JSONUtil.getString(banner_json, "order", "", false),
									JSONUtil.getString(banner_json, "banner", "", false),
									JSONUtil.getString(banner_json, "href", "", false)
									};
						LogUtil.d("insertEventBannerList sqlString j + " + j + " : " + sql);
						try { db.execSQL(sql, bindArgs); } 
						catch (Exception exx) {  
							exx.printStackTrace(); 
							Log.e("insertEventBannerList error", exx.toString());
						}
					}
					
					
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					ex.printStackTrace();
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
	 * Called by insertEventBannerList before reloading, so banners of every event are removed, not
	 * only those in the new array.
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
			
			// Returns one event's banners in order_no order, with every value as a string plus a
			// ROW_NUMBER counting from 0.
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
                        
                        // Counts only rows that converted without an exception, so the numbers
                        // stay consecutive across the returned array.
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
