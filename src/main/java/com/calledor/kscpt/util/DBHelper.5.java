package com.calledor.kscpt.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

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


    public JSONArray getEventAllList(int stateTypeID) {
        SQLiteDatabase db = null;
        Cursor c = null;
        JSONArray ret = new JSONArray();
        try {
            String sql;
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

    public synchronized void updateMessageRead(int id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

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
        sql += " \t, is_my_schedule\tINT";
        sql += " \t, parent_schedule\tINT";
        sql += " \t, enabled\t        INT";
        sql += "    , alarm_time        INT";
        sql += " ) ";

        db.execSQL(sql);
    }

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

            String insert_dt = String.valueOf(System.currentTimeMillis());

            for (int i = 0; i < list.length(); i++) {
                JSONObject row = JSONUtil.getJSONObject(list, i);
                insert(db, row, event_id, insert_dt);
            }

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
}
