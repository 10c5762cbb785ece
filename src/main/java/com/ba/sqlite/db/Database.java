/*
 * Wraps one Android SQLite database behind a process-wide singleton. It turns JSON input into SQL
 * statements and cursor rows into maps, and reports each outcome as a DbResult instead of
 * throwing. The database name is persisted through MySharedPreUtil: the constructor restores the
 * last stored name, and initDb and openOrCreate store the new one. Most public operations first
 * call openDb, which opens through DbOpenHelper only when no open handle exists. openOrCreate
 * instead opens a file path directly, and later calls reuse that handle while it stays open.
 * Multi-row writes run in one transaction, so a failing row leaves none of the rows applied.
 */
package com.ba.sqlite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ba.sqlite.utils.MySharedPreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Database {

    /**
     * Created on the first getInstance call and kept for the process, so the Context passed on
     * that first call is the one every later operation uses.
     */
    static Database instance;
    Context context;
    public static final String TAG = "Ba-Splite";
    /**
     * Handle shared by every operation; closeDb sets it to null, which makes the next openDb
     * reopen.
     */
    SQLiteDatabase db;

    /**
     * Set only by openDb; openOrCreate leaves it null because it opens without a helper.
     */
    DbOpenHelper dbOpenHelper;
    String dbName;
    int dbVersion = 1;

    /**
     * Picks up the name stored by an earlier initDb or openOrCreate, so a restarted process
     * reopens the same file.
     */
    private Database(Context context){
        this.context = context;
        this.dbName = MySharedPreUtil.getDbName(context);
    }
    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static Database getInstance(Context context){
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }

    /**
     * The name is stored before opening, so it is kept even if opening fails. closeDb must run
     * first because openDb returns early while any handle is open, which would keep the previous
     * database.
     */
    public DbResult initDb(String dbName){
        MySharedPreUtil.setDbName(context, dbName);
        this.dbName = dbName;
        DbResult dbResult = new DbResult(dbName, "initDb");
        try {
            closeDb();
            openDb();
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("initDb error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    /**
     * Opens the file at the path built by MySharedPreUtil.getDbPath, without DbOpenHelper.
     * Afterwards dbOpenHelper stays null, and openDb keeps using this handle until it is closed.
     */
    public DbResult openOrCreate(String dbName){
        MySharedPreUtil.setDbName(context, dbName);
        this.dbName = dbName;
        DbResult dbResult = new DbResult(dbName, "openOrCreate");
        try {
            closeDb();
            db = SQLiteDatabase.openOrCreateDatabase(MySharedPreUtil.getDbPath(context, dbName), null);
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("openOrCreate error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    /**
     * Does nothing while a handle is open. Otherwise it closes any stale helper and builds a new
     * one from the current dbName and dbVersion. An exception from getWritableDatabase propagates
     * to the caller; only initDb wraps this call in a try.
     */
    private void openDb(){
        if (isDbOpen()) {
            return;
        }
        if (dbOpenHelper != null) {
            dbOpenHelper.close();
        }
        dbOpenHelper = new DbOpenHelper(context, dbName, null, dbVersion);
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Errors from closing are only logged. Both fields are nulled regardless, so the next openDb
     * always builds a fresh helper.
     */
    public void closeDb(){
        try {
            if (dbOpenHelper != null) {
                dbOpenHelper.close();
            }
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbOpenHelper = null;
        db = null;
    }

    /**
     * Returns false when there is no handle, when the handle is closed, or when the check itself
     * throws.
     */
    public boolean isDbOpen(){
        boolean isOpen = false;
        try {
            if (db != null && db.isOpen()) {
                isOpen = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOpen;
    }

    /**
     * Each tableData element is read as a TableOption with name, type, isId, isAuto and notNull.
     * For columns age/int and nick/text with notNull set and no isId, the statement is "CREATE
     * TABLE t (age INTEGER,nick TEXT NOT NULL,_ID INTEGER PRIMARY KEY autoincrement)".
     */
    public DbResult createTable(String tableName, JSONArray tableData){
        DbResult dbResult = new DbResult(dbName, tableName, "createTable");
        if (TextUtils.isEmpty(tableName)) {
            dbResult.setOk(false);
            dbResult.setMsg("tableName is null");
            return dbResult;
        }
        openDb();

        boolean hasId = false;//默认没有设置主键
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE " + tableName + " (");
        List<TableOption> tableOptions = JSONObject.parseArray(tableData.toJSONString(), TableOption.class);
        for (int index = 0; index < tableOptions.size(); index++) {
            TableOption option = tableOptions.get(index);
            if (index > 0) {
                buffer.append(",");
            }
            buffer.append(option.name);
            switch (option.type){
                case "int":
                    buffer.append(" INTEGER");
                    break;
                case "real":
                    buffer.append(" REAL");
                    break;
                case "text":
                    buffer.append(" TEXT");
                    break;
                default:
                    dbResult.setMsg("type error");
                    dbResult.setOk(false);
                    break;
            }
            if (option.isId) {
                buffer.append(" PRIMARY KEY");
                if (option.isAuto) {
                    buffer.append(" autoincrement");
                }
                hasId = true;
            }
            if (option.notNull) {
                buffer.append(" NOT NULL");
            }
        }
        // When no column was flagged isId, an _ID autoincrement key column is appended after the
        // caller's columns.
        if (!hasId) {
            buffer.append(",_ID INTEGER PRIMARY KEY autoincrement");
        }
        buffer.append(")");
        // The statement has no IF NOT EXISTS, so creating a table that already exists throws here
        // and is reported as "createTable error".
        try {
            db.execSQL(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("createTable error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    public DbResult deleteTable(String tableName){
        openDb();
        DbResult dbResult = new DbResult(dbName, tableName, "deleteTable");
        StringBuffer buffer = new StringBuffer();
        // IF EXISTS makes dropping a missing table succeed rather than fail.
        buffer.append("DROP TABLE IF EXISTS " + tableName);
        try {
            db.execSQL(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("deleteTable error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    /**
     * Every element of data must be a JSON object. A different element fails the cast inside the
     * try and rolls back the whole batch.
     */
    public DbResult insert(String tableName, JSONArray data){
        openDb();
        DbResult dbResult = new DbResult(dbName, tableName, "insert");
        db.beginTransaction();
        try {
            for (JSONObject jsonObject : (Iterable<JSONObject>) (Iterable) data) {
                long insertResult = insert(db, tableName, jsonObject);
                // SQLiteDatabase.insert returns -1 on failure. Throwing here skips
                // setTransactionSuccessful, so endTransaction rolls back rows already inserted in
                // this batch.
                if (insertResult < 0) {
                    throw new Exception("");
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("insert error");
            dbResult.setOk(false);
        } finally {
            db.endTransaction();
        }
        return dbResult;
    }

    private long insert(SQLiteDatabase database, String tableName, JSONObject jsonObject){
        return database.insert(tableName, null, getContentValues(jsonObject));
    }

    /**
     * whereArgs bind to "?" placeholders in whereClause. db.update returns the number of rows
     * affected, so a clause that matches nothing still reports success.
     */
    public DbResult update(String tableName, String whereClause, String[] whereArgs, JSONObject data){
        openDb();
        DbResult dbResult = new DbResult(dbName, tableName, "replace");
        db.beginTransaction();
        try {
            ContentValues contentValues = getContentValues(data);
            long updateResult = db.update(tableName, contentValues, whereClause, whereArgs);
            if (updateResult < 0) {
                throw new Exception("");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("update error");
            dbResult.setOk(false);
        } finally {
            db.endTransaction();
        }
        return dbResult;
    }

    /**
     * Each object is written with SQLite's INSERT OR REPLACE. A row whose key matches an existing
     * one replaces it, and nullColumnHack names the column that is set to NULL when an object has
     * no fields.
     */
    public DbResult replace(String tableName, String nullColumnHack, JSONArray data){
        openDb();
        DbResult dbResult = new DbResult();
        dbResult.setAction("replace");
        dbResult.setDbName(dbName);
        dbResult.setTableName(tableName);
        db.beginTransaction();
        try {
            for (JSONObject jsonObject : (Iterable<JSONObject>) (Iterable) data) {
                // The helper below catches its own exceptions and returns -1, which is turned into
                // a throw here so the whole batch rolls back.
                long replaceResult = replace(tableName, nullColumnHack, jsonObject);
                if (replaceResult < 0) {
                    throw new Exception("");
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("replace error");
            dbResult.setOk(false);
        } finally {
            db.endTransaction();
        }
        return dbResult;
    }

    private long replace(String tableName, String nullColumnHack, JSONObject jsonData){
        ContentValues contentValues = getContentValues(jsonData);
        long replaceResult = -1;
        try {
            replaceResult = db.replace(tableName, nullColumnHack, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return replaceResult;
    }

    public DbResultList query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        openDb();
        DbResultList dbResult = new DbResultList();
        dbResult.setAction("query");
        dbResult.setDbName(dbName);
        dbResult.setTableName(tableName);
        try {
            // The count ignores selection and limit, so totalCount is the table's full row count,
            // usable for paging. With 35 rows and limit "10", totalCount is 35 and data holds 10
            // maps. A failure here is only logged and leaves totalCount unset.
            String sql = "select count(*) from "+ tableName;
            Cursor cursor_total = db.rawQuery(sql, null);
            cursor_total.moveToFirst();
            long total = cursor_total.getLong(0);
            dbResult.setTotalCount(total);
            cursor_total.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            String[] columnNames = cursor.getColumnNames();
            List list = new ArrayList<>();
            while (cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<>();
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    int index = cursor.getColumnIndexOrThrow(columnName);
                    // The value type is read per cell, since SQLite columns can hold mixed types.
                    int type = cursor.getType(index);
                    //android.database.Cursor#getType
                    switch (type) {
                        // Integers become Long and floats become Double, whatever the declared
                        // column type.
                        case Cursor.FIELD_TYPE_INTEGER:
                            map.put(columnName, cursor.getLong(index));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            map.put(columnName, cursor.getDouble(index));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            map.put(columnName, cursor.getString(index));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            map.put(columnName, cursor.getBlob(index));
                            break;
                        // Covers NULL cells, where getString returns null, so the map holds the
                        // key with a null value.
                        default:
                            map.put(columnName, cursor.getString(index));
                            break;
                    }
                }
                list.add(map);
            }
            dbResult.data = list;
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("query error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    /**
     * selectionArgs bind to "?" placeholders in sql. The rows are returned as a JSON string, not a
     * list.
     */
    public DbResultData rawQuery(String sql, String[] selectionArgs){
        openDb();
        DbResultData dataResult = new DbResultData();
        dataResult.setAction("rawQuery");
        dataResult.setDbName(dbName);
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            String[] columnNames = cursor.getColumnNames();
            List<Map<String, Object>> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<>();
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    int index = cursor.getColumnIndexOrThrow(columnName);
                    int type = cursor.getType(index);
                    //android.database.Cursor#getType
                    switch (type) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            map.put(columnName, cursor.getLong(index));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            map.put(columnName, cursor.getDouble(index));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            map.put(columnName, cursor.getString(index));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            map.put(columnName, cursor.getBlob(index));
                            break;
                        default:
                            map.put(columnName, cursor.getString(index));
                            break;
                    }
                }
                list.add(map);
            }
            // One row gives a JSON object, such as {"c":5} for "select count(*) c from t". Several
            // rows give a JSON array. No rows leave data null while the result still reports ok.
            if (list.size() == 1) {
                dataResult.setData(((JSONObject)JSONObject.toJSON(list.get(0))).toJSONString());
            } else if (list.size() > 1) {
                dataResult.setData(((JSONArray)JSONArray.toJSON(list)).toJSONString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataResult.setMsg("query error");
            dataResult.setOk(false);
        }
        return dataResult;
    }

    /**
     * Meant for statements that return no rows; any output of the statement is not read.
     */
    public DbResult execSQL(String sql){
        openDb();
        DbResultList dbResult = new DbResultList();
        dbResult.setAction("execSQL");
        dbResult.setDbName(dbName);
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("execSQL error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    public DbResult delete(String tableName, String whereClause, String[] whereArgs){
        openDb();
        DbResultList dbResult = new DbResultList();
        dbResult.setAction("delete");
        dbResult.setDbName(dbName);
        dbResult.setTableName(tableName);
        try {
            // A null whereClause deletes every row in the table.
            int delete = db.delete(tableName, whereClause, whereArgs);
            // Deleting zero rows is reported as a failure. Otherwise the message carries the
            // count, for example "delete 3".
            if (delete < 1) {
                dbResult.setMsg("delete error");
                dbResult.setOk(false);
            } else {
                dbResult.setMsg("delete "+delete);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbResult.setMsg("delete error");
            dbResult.setOk(false);
        }
        return dbResult;
    }

    /**
     * Each value is copied with the ContentValues overload that matches its runtime type, so
     * SQLite stores it with that type. Any other type, such as a nested object or array, goes
     * through getString and is stored as its string form.
     */
    private ContentValues getContentValues(JSONObject jsonObject) {
        Iterator<Map.Entry<String, Object>> iterator = jsonObject.entrySet().iterator();
        ContentValues contentValues = new ContentValues();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object o = jsonObject.get(key);
            if (o instanceof Integer) {
                contentValues.put(key, jsonObject.getIntValue(key));
            } else if (o instanceof Boolean) {
                contentValues.put(key, jsonObject.getBooleanValue(key));
            } else if (o instanceof String) {
                contentValues.put(key, jsonObject.getString(key));
            } else if (o instanceof Double) {
                contentValues.put(key, jsonObject.getDoubleValue(key));
            } else if (o instanceof Float) {
                contentValues.put(key, jsonObject.getFloatValue(key));
            } else if (o instanceof Long) {
                contentValues.put(key, jsonObject.getLongValue(key));
            } else if (o instanceof Byte) {
                contentValues.put(key, jsonObject.getByteValue(key));
            } else {
                contentValues.put(key, jsonObject.getString(key));
            }
        }
        return contentValues;
    }

}
