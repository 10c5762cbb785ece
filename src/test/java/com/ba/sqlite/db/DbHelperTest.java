/*
 * Robolectric tests of DbHelper's JS-facing methods, each driven by name through reflection with
 * options written as JSON text and the callback's object read back. peopleTable builds a fixture
 * of three rows that most tests start from. The tests cover opening databases, table management,
 * row changes, reads with filters and paging, rejected input and a failed batch leaving rows
 * untouched. Answers are read by key: ok and msg for the outcome, data and totalCount for results,
 * plus flags such as isOpen.
 */
package com.ba.sqlite.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ba.sqlite.DbHelper;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private Activity activity;
    private DbHelper helper;

    @Before
    public void setUp() {
        Database.instance = null; // the singleton keeps the first context; each test has its own app
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // createModule ties the helper to an SDK instance over this activity.
        helper = new UniSDKInstance(activity).createModule(new DbHelper());
    }

    private JSONObject call(String method, String options) throws Exception {
        // A one-element array lets the lambda store the reply; the reply is read right after
        // invoke, so a callback made later leaves call returning null.
        JSONObject[] reply = new JSONObject[1];
        // Every tested method takes a JSONObject and a UniJSCallback, so one lookup by name serves
        // them all; an exception thrown inside comes back wrapped in InvocationTargetException.
        Method m = DbHelper.class.getMethod(method, JSONObject.class, UniJSCallback.class);
        m.invoke(helper, JSON.parseObject(options), (UniJSCallback) data -> reply[0] = (JSONObject) data);
        return reply[0];
    }

    private void peopleTable() throws Exception {
        call("initDb", "{dbName:'t.db'}");
        // id is an auto-increment key, name must not be null and score is real; single quotes
        // become escaped double quotes so the list survives as a JSON string inside the options.
        String cols = "[{name:'id',type:'int',isId:true,isAuto:true},{name:'name',type:'text',notNull:true},{name:'score',type:'real'}]";
        assertTrue(call("createTable", "{tableName:'people',columnNames:\"" + cols.replace("'", "\\\"") + "\"}").getBooleanValue("ok"));
        // The rows get ids 1, 2 and 3 in order: ann 1.5, bob 3, cy 2; later assertions count on
        // these values.
        assertTrue(call("insert", "{tableName:'people',values:'[{\"name\":\"ann\",\"score\":1.5},{\"name\":\"bob\",\"score\":3},{\"name\":\"cy\",\"score\":2}]'}").getBooleanValue("ok"));
    }

    @Test
    public void opensDatabases() throws Exception {
        assertTrue(call("initDb", "{dbName:'a.db'}").getBooleanValue("ok"));
        assertTrue(call("isOpen", "{}").getBooleanValue("isOpen"));
        assertTrue(call("isHasDb", "{}").getBooleanValue("isHasDb"));
        // Without a path the file goes to the app's database folder.
        assertTrue(activity.getDatabasePath("a.db").exists());
        call("closeDb", "{}");
        assertFalse(call("isOpen", "{}").getBooleanValue("isOpen"));

        File folder = new File(activity.getFilesDir(), "dbs");
        folder.mkdirs();
        // With dbPath the file is made in that folder; action names the method that answered.
        JSONObject opened = call("openOrCreate", "{dbName:'b.db',dbPath:'" + folder + "'}");
        assertTrue(opened.getBooleanValue("ok"));
        assertEquals("openOrCreate", opened.getString("action"));
        assertTrue(new File(folder, "b.db").exists());
        // With no name it answers true for the database just opened; an unknown name answers
        // false.
        assertTrue(call("isHasDb", "{}").getBooleanValue("isHasDb"));
        assertFalse(call("isHasDb", "{dbName:'none.db'}").getBooleanValue("isHasDb"));
        // Without dbPath openOrCreate uses the default database folder, like initDb.
        assertTrue(call("openOrCreate", "{dbName:'c.db'}").getBooleanValue("ok"));
        assertTrue(activity.getDatabasePath("c.db").exists());
    }

    @Test
    public void managesTables() throws Exception {
        peopleTable();
        assertTrue(call("isHasTable", "{tableName:'people'}").getBooleanValue("isHasTable"));
        assertTrue(call("getTables", "{}").getString("data").contains("people"));
        assertTrue(call("createTable", "{tableName:'plain',columnNames:'[{\"name\":\"v\",\"type\":\"text\"}]'}").getBooleanValue("ok"));
        assertTrue(call("execSQL", "{sql:'insert into plain (v) values (\"x\")'}").getBooleanValue("ok"));
        // The plain table, made with no id column, still has an _ID column starting at 1.
        assertEquals(1, call("rawQuery", "{sql:'select _ID from plain'}").getJSONObject("data").getIntValue("_ID"));
        assertTrue(call("deleteTable", "{tableName:'people'}").getBooleanValue("ok"));
        assertFalse(call("isHasTable", "{tableName:'people'}").getBooleanValue("isHasTable"));
    }

    @Test
    public void changesRows() throws Exception {
        peopleTable();
        // ann's score becomes 9 and row 2 is replaced whole, so ordered by id the first row scores
        // 9 and the second is named bo.
        assertTrue(call("update", "{tableName:'people',values:'{\"score\":9}',selection:'name = ?',selectionArgs:'[\"ann\"]'}").getBooleanValue("ok"));
        assertTrue(call("replace", "{tableName:'people',values:'[{\"id\":2,\"name\":\"bo\",\"score\":4}]'}").getBooleanValue("ok"));
        JSONArray rows = call("query", "{tableName:'people',orderBy:'id'}").getJSONArray("data");
        assertEquals(9.0, rows.getJSONObject(0).getDoubleValue("score"), 0.001);
        assertEquals("bo", rows.getJSONObject(1).getString("name"));
        // Delete by key and by selection each remove one row, reported as "delete 1"; clear then
        // empties the table.
        assertEquals("delete 1", call("delete", "{tableName:'people',idKey:'id',idValue:'1'}").getString("msg"));
        assertEquals("delete 1", call("delete", "{tableName:'people',selection:'name = ?',selectionArgs:'[\"cy\"]'}").getString("msg"));
        assertTrue(call("clear", "{tableName:'people'}").getBooleanValue("ok"));
        assertEquals(0, call("query", "{tableName:'people'}").getLongValue("totalCount"));
    }

    @Test
    public void readsRows() throws Exception {
        peopleTable();
        // totalCount counts all three rows of the table, not the two matching or the one returned;
        // of scores above 1.6 (bob 3, cy 2) the highest is bob.
        JSONObject q = call("query", "{tableName:'people',columns:'[\"name\"]',selection:'score > ?',selectionArgs:'[\"1.6\"]',orderBy:'score desc',limit:'1'}");
        assertEquals(3, q.getLongValue("totalCount"));
        assertEquals("[{\"name\":\"bob\"}]", q.getJSONArray("data").toJSONString());
        // Grouping on score > 1.6 gives a group of 1 (ann) and one of 2 (bob, cy); having keeps
        // only the latter, so n is 2.
        JSONObject grouped = call("query", "{tableName:'people',columns:'[\"count(*) as n\"]',groupBy:'score > 1.6',having:'count(*) > 1'}");
        assertEquals(2, grouped.getJSONArray("data").getJSONObject(0).getIntValue("n"));
        // Page 2 of size 2 ordered by id skips ann and bob and holds only cy.
        JSONArray page = call("queryPage", "{tableName:'people',orderBy:'id',pageNum:2,pageSize:2}").getJSONArray("data");
        assertEquals(1, page.size());
        assertEquals("cy", page.getJSONObject(0).getString("name"));
        // rawQuery answers no data for no rows, one object for one row and an array for several.
        assertNull(call("rawQuery", "{sql:'select * from people where id > 9'}").get("data"));
        assertEquals("ann", call("rawQuery", "{sql:'select name from people where id = ?',selectionArgs:'[\"1\"]'}").getJSONObject("data").getString("name"));
        assertEquals(3, call("rawQuery", "{sql:'select * from people'}").getJSONArray("data").size());

        assertTrue(call("createTable", "{tableName:'ticks',columnNames:'[{\"name\":\"at\",\"type\":\"int\"},{\"name\":\"price\",\"type\":\"real\"}]'}").getBooleanValue("ok"));
        // A value beyond the int range and a price with cents check that query and rawQuery both
        // read int columns as long and real ones as double without loss.
        assertTrue(call("insert", "{tableName:'ticks',values:'[{\"at\":1700000000123,\"price\":1234567.89}]'}").getBooleanValue("ok"));
        for (JSONObject tick : new JSONObject[]{call("query", "{tableName:'ticks'}").getJSONArray("data").getJSONObject(0),
                call("rawQuery", "{sql:'select at, price from ticks'}").getJSONObject("data")}) {
            assertEquals(1700000000123L, tick.getLongValue("at"));
            assertEquals(1234567.89, tick.getDoubleValue("price"), 0);
        }
    }

    @Test
    public void refusesBadInput() throws Exception {
        peopleTable();
        // Each method taking a table rejects a missing tableName the same way even with its other
        // options present; update gets a values object instead of an array.
        for (String method : new String[]{"createTable", "deleteTable", "insert", "update", "replace", "delete", "clear", "query", "isHasTable"}) {
            JSONObject r = call(method, method.equals("update") ? "{values:'{}'}" : "{columnNames:'[]',values:'[]'}");
            assertEquals(method, "tableName is null", r.getString("msg"));
            assertFalse(r.getBooleanValue("ok"));
        }
        // A delete with no selection and no id key is refused; only clear empties a whole table.
        assertEquals("selection is null", call("delete", "{tableName:'people'}").getString("msg"));
        // pageNum 0 and pageSize -1 are each refused before any query runs.
        assertEquals("pageNum error", call("queryPage", "{tableName:'people',pageNum:0}").getString("msg"));
        assertEquals("pageSize error", call("queryPage", "{tableName:'people',pageSize:-1}").getString("msg"));
        // Only the column types the helper knows are accepted, and blob is not among them.
        JSONObject typed = call("createTable", "{tableName:'odd',columnNames:'[{\"name\":\"v\",\"type\":\"blob\"}]'}");
        assertFalse(typed.getBooleanValue("ok"));
        assertEquals("type error", typed.getString("msg"));
    }

    @Test
    public void rollsBackABadBatch() throws Exception {
        peopleTable();
        // The second row lacks the not-null name, so the whole batch fails and dee is not kept
        // either, leaving three rows.
        JSONObject r = call("insert", "{tableName:'people',values:'[{\"name\":\"dee\"},{\"score\":1}]'}");
        assertFalse(r.getBooleanValue("ok"));
        assertEquals(3, call("query", "{tableName:'people'}").getJSONArray("data").size());
        // Deleting an id that matches nothing counts as an error, not as "delete 0".
        assertEquals("delete error", call("delete", "{tableName:'people',idKey:'id',idValue:'99'}").getString("msg"));
    }
}
