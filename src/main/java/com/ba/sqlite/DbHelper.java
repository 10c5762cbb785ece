/*
 * Connects a uni-app JavaScript page to a SQLite layer. Each method marked @UniJSMethod reads its
 * arguments from the options JSON, fills in defaults and checks the keys it needs before passing
 * the work to the shared Database instance built from the module's context. Every entry method
 * except getTables first stores its callback in a shared field, and the onResult helpers read that
 * field. getTables and queryPage do not query directly: they rewrite the options and call rawQuery
 * or query. Results from Database are serialized whole, while a failed check here sends a small
 * object with only ok and msg.
 */
package com.ba.sqlite;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ba.sqlite.db.Database;
import com.ba.sqlite.db.DbResult;
import com.ba.sqlite.db.DbResultData;
import com.ba.sqlite.utils.MySharedPreUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.List;

public class DbHelper extends UniModule {

    /**
     * Holds the callback of the most recent JS call. Each entry method overwrites it before doing
     * any work, so the onResult helpers reply to whichever call set it last. It is null before the
     * first call, and in that case onResult sends nothing.
     */
    UniJSCallback callback;


    @UniJSMethod(uiThread = true)
    public void initDb(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String dbName;
        // A dbName key that is present counts as given even when its value is null. Only an absent
        // key falls back to the name stored by MySharedPreUtil.
        if (options.containsKey("dbName")) {
            dbName = options.getString("dbName");
        } else {
            dbName = MySharedPreUtil.getDbName(mUniSDKInstance.getContext());
        }

        // Database's result is passed on to JS unchanged through onResult(DbResult).
        onResult(Database.getInstance(mUniSDKInstance.getContext()).initDb(dbName));
    }

    @UniJSMethod(uiThread = true)
    public void openOrCreate(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String dbName;
        if (options.containsKey("dbName")) {
            dbName = options.getString("dbName");
        } else {
            dbName = MySharedPreUtil.getDbName(mUniSDKInstance.getContext());
        }

        String dbPath;
        // When dbPath is absent it becomes an empty string rather than null, so the save below
        // always writes a value.
        if (options.containsKey("dbPath")) {
            dbPath = options.getString("dbPath");
        } else {
            dbPath = "";
        }

        // The path is saved before the open call, so any lookup of the stored path made during
        // opening sees this value. Calling without dbPath replaces the stored path with an empty
        // string.
        MySharedPreUtil.setDbPath(mWXSDKInstance.getContext(), dbPath);

        onResult(Database.getInstance(mUniSDKInstance.getContext()).openOrCreate(dbName));
    }

    @UniJSMethod(uiThread = true)
    public void isHasDb(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        try {

            String dbName;
            if (options.containsKey("dbName")) {
                dbName = options.getString("dbName");
            } else {
                dbName = MySharedPreUtil.getDbName(mUniSDKInstance.getContext());
            }

            // The file location comes from the stored settings for this name, not from anything
            // built here.
            String dbPath = MySharedPreUtil.getDbPath(mUniSDKInstance.getContext(), dbName);

            // Only checks whether the file exists on disk. The database is not opened, so a file
            // that exists but is unreadable still gives true.
            boolean isHasDb = new File(dbPath).exists();

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ok", true);
            jsonObj.put("msg", "success");
            jsonObj.put("isHasDb", isHasDb);

            // Replies through the parameter directly with ok, msg and isHasDb, without going
            // through onResult.
            callback.invoke(jsonObj);
        } catch (Exception e) {
            // Any failure, such as one from the settings lookup or the file check, is reported as
            // ok false with a fixed message.
            e.printStackTrace();
            onResult(false, "isHasDb error");
        }
    }

    @UniJSMethod(uiThread = true)
    public void closeDb(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        Database.getInstance(mUniSDKInstance.getContext()).closeDb();
    }

    @UniJSMethod(uiThread = true)
    public void isOpen(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ok", true);
        jsonObj.put("msg", "success");
        // Reports Database's current open state. There is no validation here and no failure path.
        jsonObj.put("isOpen", Database.getInstance(mUniSDKInstance.getContext()).isDbOpen());
        callback.invoke(jsonObj);
    }

    @UniJSMethod(uiThread = true)
    public void isHasTable(JSONObject options, UniJSCallback callback) {
        this.callback = callback;
        try {

            String tableName;
            if (options.containsKey("tableName")) {
                tableName = options.getString("tableName");
            } else {
                tableName = "";
            }

            // An absent or empty tableName is rejected before any query runs.
            if (TextUtils.isEmpty(tableName)) {
                onResult(false, "tableName is null");
                return;
            }

            // The name is bound as a parameter, so it needs no quoting. Only rows of type 'table'
            // match, so views and indexes of the same name give false.
            String sql = "SELECT * FROM sqlite_master WHERE type='table' and name=?";

            DbResultData result = Database.getInstance(mUniSDKInstance.getContext()).rawQuery(sql, new String[]{tableName});


            // The query result is turned into a JSONObject so that its own fields reach JS
            // unchanged, with isHasTable added next to them.
            JSONObject jsonObj = (JSONObject) JSON.toJSON(result);

            // The table counts as present when getData() returns non-empty text. An empty result
            // gives false.
            jsonObj.put("isHasTable", !TextUtils.isEmpty(result.getData()));

            callback.invoke(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(false, "isHasTable error");
        }
    }

    @UniJSMethod(uiThread = true)
    public void createTable(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }

        if (options.containsKey("columnNames")) {

            // columnNames is read as a string and parsed into a JSONArray. Parsing runs before the
            // tableName check, so malformed columnNames text throws even when tableName is
            // missing.
            JSONArray columnNames = JSONArray.parseArray(options.getString("columnNames"));

            if (TextUtils.isEmpty(tableName)) {
                onResult(false, "tableName is null");
                return;
            }

            onResult(Database.getInstance(mUniSDKInstance.getContext()).createTable(tableName, columnNames));
        } else {
            // A missing columnNames key is reported with the same "values is null" message that
            // the write methods use.
            onResult(false, "values is null");
        }
    }

    @UniJSMethod(uiThread = true)
    public void deleteTable(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }


        if (TextUtils.isEmpty(tableName)) {
            onResult(false, "tableName is null");
            return;
        }

        onResult(Database.getInstance(mUniSDKInstance.getContext()).deleteTable(tableName));
    }


    @UniJSMethod(uiThread = true)
    public void insert(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }
        if (options.containsKey("values")) {
            // For insert, values must parse as a JSON array. A key that is present but not array
            // text throws here, before the tableName check.
            JSONArray values = JSONArray.parseArray(options.getString("values"));

            if (TextUtils.isEmpty(tableName)) {
                onResult(false, "tableName is null");
                return;
            }

            onResult(Database.getInstance(mUniSDKInstance.getContext()).insert(tableName, values));
        } else {
            onResult(false, "values is null");
        }
    }

    @UniJSMethod(uiThread = true)
    public void update(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }
        if (options.containsKey("values")) {

            // update takes values as a single JSON object, not as an array as insert and replace
            // do.
            JSONObject values = JSONObject.parseObject(options.getString("values"));
            if (TextUtils.isEmpty(tableName)) {
                onResult(false, "tableName is null");
                return;
            }

            // selection stays null when absent and is passed to Database unchanged, so this method
            // does not require a condition.
            String selection = null;
            if (options.containsKey("selection")) {
                selection = options.getString("selection");
            }

            String[] selectionArgs = null;
            if (options.containsKey("selectionArgs")) {
                // If selectionArgs cannot be parsed, the exception is only printed and
                // selectionArgs stays null. The update then runs with no arguments bound.
                try {
                    JSONArray selectionArgsArray = JSONArray.parseArray(options.getString("selectionArgs"));
                    selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            onResult(Database.getInstance(mUniSDKInstance.getContext()).update(tableName, selection, selectionArgs, values));
        } else {
            onResult(false, "values is null");
        }
    }

    @UniJSMethod(uiThread = true)
    public void replace(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }
        if (options.containsKey("values")) {
            JSONArray values = JSONArray.parseArray(options.getString("values"));

            if (TextUtils.isEmpty(tableName)) {
                onResult(false, "tableName is null");
                return;
            }

            // The second argument is always null here, so replace exposes only the table name and
            // values to JS.
            onResult(Database.getInstance(mUniSDKInstance.getContext()).replace(tableName, null, values));
        } else {
            onResult(false, "values is null");
        }
    }


    @UniJSMethod(uiThread = true)
    public void delete(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }


        if (TextUtils.isEmpty(tableName)) {
            onResult(false, "tableName is null");
            return;
        }

        String idValue = "";
        if (options.containsKey("idValue")) {
            idValue = options.getString("idValue");
        }

        // Without idKey, the id column is assumed to be "_id".
        String idKey = "_id";
        if (options.containsKey("idKey")) {
            idKey = options.getString("idKey");
        }

        String selection = null;
        if (options.containsKey("selection")) {
            selection = options.getString("selection");
        }

        String[] selectionArgs = null;
        if (options.containsKey("selectionArgs")) {
            try {
                JSONArray selectionArgsArray = JSONArray.parseArray(options.getString("selectionArgs"));
                selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Database dbManager = Database.getInstance(mUniSDKInstance.getContext());

        // An explicit selection takes priority, and idValue is used only when selection is empty.
        // Example: idValue "5" with no idKey and no selection gives selection "_id = ?" and args
        // ["5"].
        if (TextUtils.isEmpty(selection) && !TextUtils.isEmpty(idValue)) {
            selection = idKey + " = ?";
            selectionArgs = new String[]{idValue};
        }

        // This guard stops delete from running with no condition at all. clear is the path that
        // passes no selection.
        if (TextUtils.isEmpty(selection)) {
            onResult(false, "selection is null");
            return;
        }

        onResult(dbManager.delete(tableName, selection, selectionArgs));
    }


    @UniJSMethod(uiThread = true)
    public void clear(JSONObject options, UniJSCallback callback) {
        this.callback = callback;
        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }

        if (TextUtils.isEmpty(tableName)) {
            onResult(false, "tableName is null");
            return;
        }

        // Passes null for both selection and its args, which delete above refuses.
        onResult(Database.getInstance(mUniSDKInstance.getContext()).delete(tableName, null, null));
    }


    @UniJSMethod(uiThread = true)
    public void query(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String tableName;
        if (options.containsKey("tableName")) {
            tableName = options.getString("tableName");
        } else {
            tableName = "";
        }

        if (TextUtils.isEmpty(tableName)) {
            onResult(false, "tableName is null");
            return;
        }

        String[] columns = null;
        if (options.containsKey("columns")) {
            // As with selectionArgs, an unparsable columns value is printed and left null instead
            // of failing the call.
            try {
                JSONArray columnsArray = JSONArray.parseArray(options.getString("columns"));
                columns = columnsArray.toArray(new String[columnsArray.size()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String selection = null;
        if (options.containsKey("selection")) {
            selection = options.getString("selection");
        }

        String[] selectionArgs = null;
        if (options.containsKey("selectionArgs")) {

            try {
                JSONArray selectionArgsArray = JSONArray.parseArray(options.getString("selectionArgs"));
                selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String groupBy = null;
        if (options.containsKey("groupBy")) {
            groupBy = options.getString("groupBy");
        }

        String having = null;
        if (options.containsKey("having")) {
            having = options.getString("having");
        }

        String orderBy = null;
        if (options.containsKey("orderBy")) {
            orderBy = options.getString("orderBy");
        }

        // limit is passed as text, which lets queryPage supply the "offset,count" form.
        String limit = null;
        if (options.containsKey("limit")) {
            limit = options.getString("limit");
        }

        // Every optional part that was absent reaches Database as null.
        onResult(Database.getInstance(mUniSDKInstance.getContext()).query(tableName, columns,
                selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    @UniJSMethod(uiThread = true)
    public void queryPage(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        // pageNum defaults to 1 and pageSize to 10 when their keys are absent.
        int pageNum = 1;
        if (options.containsKey("pageNum")) {
            pageNum = options.getIntValue("pageNum");
        }

        int pageSize = 10;
        if (options.containsKey("pageSize")) {
            pageSize = options.getIntValue("pageSize");
        }

        // Both values must be positive. Zero or a negative value is rejected before any query is
        // built.
        if (pageNum <= 0) {
            onResult(false, "pageNum error");
            return;
        }
        if (pageSize <= 0) {
            onResult(false, "pageSize error");
            return;
        }
        // The offset counts the rows on all earlier pages. Example: pageNum 3 and pageSize 20 give
        // startIndex 40 and limit "40,20", which is SQLite's offset,count form for rows 41 to 60.
        // pageNum 1 with the defaults gives "0,10".
        int startIndex = (pageNum - 1) * pageSize;
        String limit = startIndex + "," + pageSize;

        // This writes into the caller's options object and replaces any limit the caller gave.
        options.put("limit", limit);

        // query stores the callback again and applies its own tableName check, so queryPage does
        // not repeat that check.
        query(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void rawQuery(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String sql;
        if (options.containsKey("sql")) {
            sql = options.getString("sql");
        } else {
            // A missing sql key becomes an empty string and is passed to Database rather than
            // rejected here.
            sql = "";
        }

        String[] selectionArgs = null;
        if (options.containsKey("selectionArgs")) {

            try {
                JSONArray selectionArgsArray = JSONArray.parseArray(options.getString("selectionArgs"));
                selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        onResult(Database.getInstance(mUniSDKInstance.getContext()).rawQuery(sql, selectionArgs));
    }

    @UniJSMethod(uiThread = true)
    public void getTables(JSONObject options, UniJSCallback callback) {

        // Replaces any sql in the options, listing every row of type 'table' in sqlite_master. The
        // callback field is set by rawQuery, not here.
        options.put("sql", "SELECT * FROM sqlite_master WHERE type='table'");

        rawQuery(options, callback);
    }


    @UniJSMethod(uiThread = true)
    public void execSQL(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        String sql;
        if (options.containsKey("sql")) {
            sql = options.getString("sql");
        } else {
            // As with rawQuery, an absent sql key becomes an empty string and is passed to
            // Database without any check.
            sql = "";
        }

        onResult(Database.getInstance(mUniSDKInstance.getContext()).execSQL(sql));
    }


    private void onResult(boolean ok, String msg) {
        // Used for failed checks. These replies carry no data key.
        onResult(ok, msg, null);
    }

    private void onResult(boolean ok, String msg, List data) {
        // Returns silently when no callback has been stored, so nothing is sent.
        if (callback == null) return;
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ok", ok);
        jsonObj.put("msg", msg);
        // The data key is added only when a list is supplied.
        if (data != null) {
            jsonObj.put("data", data);
        }
        callback.invoke(jsonObj);
    }


    private void onResult(DbResult result) {
        if (callback == null) return;
        // fastjson converts the DbResult as a bean, so JS receives its properties as keys, for
        // example ok and msg as set by Database.
        callback.invoke(JSON.toJSON(result));
    }


}
