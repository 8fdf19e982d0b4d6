package com.calledor.kscpt.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the local SQLite cache. The schema is never migrated: raising DB_VERSION makes onUpgrade
 * rebuild every table from scratch.
 */
public class DBHelper extends SQLiteOpenHelper{
	/**
	 * Any change to a create_tbl method needs this number raised, or existing installs keep the
	 * old schema.
	 */
	private static final int DB_VERSION = 16;
	private static final String DB_NAME = "com.calledor.kscpt.db";

	private final static String TAG = "DBHelper";

	/**
	 * The message type values are stored and compared as strings, not ints.
	 */
	public static final String MESSAGE_TYPE_INBOX = "1";
	public static final String MESSAGE_TYPE_SENT = "2";
	public static final String MESSAGE_TYPE_SENT_TEMP = "3";

	private Context mContext;
    private SQLiteDatabase mSQLiteDatabase;

	/**
	 * Opens the database at once so onCreate or onUpgrade runs here. If opening fails, the error
	 * is only logged and mSQLiteDatabase stays null.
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

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failed table creation is logged, not rethrown, so the database can open with some
		// tables missing.
		try {
			createDB(db);
		} catch (SQLException e) {
            LogUtil.w(e);
		} catch (Exception e) {
            LogUtil.w(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade, from any old version, drops and recreates all tables, so locally cached
		// rows are lost and reloaded later; unlike onCreate, a failure here is not caught and
		// reaches the caller.
		createDB(db);
	}

	/**
	 * Each step drops and recreates its own table. None of the statements declares a foreign key,
	 * so the order of steps does not matter for SQLite.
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
		// Dropping first means the IF NOT EXISTS below never finds an old table, so the new column
		// list always takes effect.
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
		// The UNIQUE constraint on id makes a plain insert of an id that is already stored fail,
		// so one row exists per id; _ID is only the local row key.
		strSQL = strSQL + " \t, CONSTRAINT unique_event_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

    private void create_tblEventMy(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS tblEventMy ");

        String strSQL= "";
        strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblEventMy ";
        strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
        strSQL = strSQL + " \t, id\t\t\t\tINT";
        // This table holds only ids, and the constraint stops the same id from being stored twice.
        strSQL = strSQL + " \t, CONSTRAINT unique_event_my_id UNIQUE (id)  ";
        strSQL = strSQL + " ) ";
        db.execSQL(strSQL);
    }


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
		strSQL = strSQL + " \t, order_no\t\t\tINT";
		strSQL = strSQL + " \t, properties\t\tTEXT";
		// event_id here is a plain column with no foreign key, so removing rows from tblEvent
		// leaves these rows in place.
		strSQL = strSQL + " \t, CONSTRAINT unique_event_module_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	private void create_tblEventBanner(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblEventBanner ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblEventBanner ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, event_id\t\t\tINT";
		// module_id and event_id link a banner to its module and event only by value; SQLite does
		// not check them.
		strSQL = strSQL + " \t, module_id\t\t\tINT";
		strSQL = strSQL + " \t, order_no\t\t\tINT";
		strSQL = strSQL + " \t, banner\t\t\tTEXT";
		strSQL = strSQL + " \t, href\t\t\t\tTEXT";
		strSQL = strSQL + " \t, CONSTRAINT unique_event_banner_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	private void create_tblMessage(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblMessage ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblMessage ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, event_id\t\t\tINT";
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

	private void create_tblUserMemo(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tblUserMemo ");

		String strSQL= "";
		strSQL = strSQL + "CREATE TABLE IF NOT EXISTS tblUserMemo ";
		strSQL = strSQL + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
		strSQL = strSQL + " \t, id\t\t\t\tINT";
		strSQL = strSQL + " \t, user_id\t\t\tINT";
		strSQL = strSQL + " \t, contents\t\t\tTEXT";
		strSQL = strSQL + "\t, updated_at\t\tDATE";
		// The constraint is on id, not user_id, so one user_id can appear on several rows.
		strSQL = strSQL + " \t, CONSTRAINT unique_user_id UNIQUE (id)  ";
		strSQL = strSQL + " ) ";
		db.execSQL(strSQL);
	}

	//####################################
	// delete rows
	public void deleteEvent() {
		SQLiteDatabase dbDelete = null;
		try {
			dbDelete = getWritableDatabase();
			// With the transaction, a failed delete leaves the table unchanged, because
			// setTransactionSuccessful is then never reached and endTransaction rolls back.
			dbDelete.beginTransaction();
			dbDelete.execSQL("delete from tblEvent ");
			dbDelete.setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(dbDelete != null){
				try {
					// endTransaction runs before close, and each has its own try so a failure in
					// one still lets the other run.
					dbDelete.endTransaction();
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						// This closes the database that getWritableDatabase returned, so later
						// calls must open it again.
						dbDelete.close();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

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
	 * Deletes every row whose message_id matches, which can be more than one row, since only id is
	 * unique.
	 */
	private void deleteMessage_My(int message_id) {
		SQLiteDatabase dbDelete = null;
		try {
			dbDelete = getWritableDatabase();
			dbDelete.beginTransaction();
			// message_id is an int, so the concatenated SQL holds only a number.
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



}
