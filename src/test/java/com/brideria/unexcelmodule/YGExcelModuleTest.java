/*
 * Exercises YGExcelModule inside a Robolectric activity through a UniSDKInstance. Each test grants
 * or withholds storage permission, calls one callNative method with a JSON options object, and
 * captures the module's answer in reply through callback. It then checks the code and msg fields,
 * and either the data returned or the file written. Exported .xls files are read back with jxl and
 * .xlsx files with POI, while inputs for the read methods are built with POI by workbook inside a
 * temporary directory made fresh in setUp. Without a grant, a call only requests permission and
 * waits until onRequestPermissionsResult arrives with its request code.
 */
package com.brideria.unexcelmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import jxl.Sheet;
import jxl.format.Colour;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YGExcelModuleTest {

    /**
     * Base64 text of an image file; png() writes it to disk so that exports have a picture to
     * embed.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";
    /**
     * Two data entries, each holding excelData beans. Each bean becomes one row and its cell_value
     * items become the cells, so sheet A gets x,y in row 0 and z in row 1, and sheet B gets w, as
     * assertXlsxExport checks. Replacing "B" by "A" gives two sheets the same name, which the
     * module rejects with the data format error.
     */
    private static final String XLSX_DATA = "{\"data\":[{\"excelData\":[{\"sheetName\":\"A\",\"cell_value\":[\"x\",\"y\"]},"
            + "{\"cell_value\":[\"z\"]}]},{\"excelData\":[{\"sheetName\":\"B\",\"cell_value\":[\"w\"]}]}]}";

    private Activity activity;
    private UniSDKInstance inst;
    private YGExcelModule module;
    /**
     * Stays null until the module answers; the permission test relies on this to see that a call
     * is still waiting.
     */
    private JSONObject reply;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inst = new UniSDKInstance(activity);
        // The module is created through the instance, which is the path
        // inst.onRequestPermissionsResult uses to reach it in the permission test.
        module = inst.createModule(new YGExcelModule());
        // Each test gets a new directory, so file names such as in.xls or m.xlsx can repeat across
        // tests without clashing.
        dir = Files.createTempDirectory("excel").toFile();
    }

    private void grant() {
        // Marks the storage permissions granted on the shadow application, so the module's check
        // passes and the call runs at once instead of requesting permission.
        shadowOf(activity.getApplication()).grantPermissions(YGExcelModule.PERMISSIONS_STORAGE);
    }

    /**
     * Keys and values alternate; an odd count throws at kv[i + 1]. The true flag keeps insertion
     * order, and every value goes in as a string, so sizes and colours such as "14" reach the
     * module as text.
     */
    private static JSONObject opts(String... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o;
    }

    private void callback(Object data) {
        // The cast fails with ClassCastException if the module ever answers with something other
        // than a JSONObject.
        reply = (JSONObject) data;
    }

    private void assertReply(int code, String msg) {
        // The message is compared first, so a wrong reply shows the module's own text in the
        // failure.
        assertEquals(msg, reply.getString("msg"));
        assertEquals(code, reply.getIntValue("code"));
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    private String png() throws Exception {
        // Every call rewrites the same p.png and returns its path.
        return Files.write(new File(dir, "p.png").toPath(), Base64.getDecoder().decode(PNG)).toString();
    }

    /** One .xls column: title with its styles (14 pt, red on yellow), values below. */
    private static JSONObject column(String sheet, String title, String... values) {
        // The colour codes "10" and "13" come back as Colour.RED and Colour.YELLOW in the first
        // export test. cell_value_font_size is required: removing it yields the data format error.
        JSONObject o = opts("sheetName", sheet, "cell_title", title, "cell_title_font_size", "14",
                "cell_title_color", "10", "cell_title_bg_color", "13", "cell_value_font_size", "10");
        o.put("cell_value", Arrays.asList(values));
        return o;
    }

    /** A workbook written with POI; sheet i is named "S" + (i + 1). */
    private String workbook(String name, String[][]... sheets) throws Exception {
        // The extension picks the format: HSSF for .xls, XSSF for anything else. FileOutputStream
        // does not create folders, so name must lie directly in dir.
        try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(path(name))) {
            for (int s = 0; s < sheets.length; s++) {
                org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("S" + (s + 1));
                for (int r = 0; r < sheets[s].length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < sheets[s][r].length; c++) {
                        // Every cell is stored as a string, so "30" reads back as text. A short
                        // row such as {"Bob"} simply has no later cells.
                        row.createCell(c).setCellValue(sheets[s][r][c]);
                    }
                }
            }
            wb.write(out);
        }
        return path(name);
    }

    @Test
    public void exportExcelWritesStyledTitlesValuesAndPicture() throws Exception {
        grant();
        JSONObject name = column("S1", "name", "Ann", "Bob");
        // Only the first column bean carries the picture keys.
        name.putAll(opts("picture_path", png(), "picture_cellRow", "4", "picture_cellCol", "1"));
        JSONObject data = new JSONObject();
        // Both beans name sheet S1, so they become columns 0 and 1 in list order.
        data.put("excelData", Arrays.asList(name, column("S1", "age", "30")));
        // The folder out does not yet exist in dir, but the export still reports success and the
        // file can be opened below.
        module.callNativeExportExcel(opts("outFilePath", path("out/one.xls"), "inExcelData", data.toJSONString()), this::callback);
        assertReply(200, "操作成功");

        // jxl's getCell takes (column, row). Titles sit in row 0 and values start in row 1, so
        // Bob, the second value, is at (0, 2).
        Sheet sheet = jxl.Workbook.getWorkbook(new File(path("out/one.xls"))).getSheet("S1");
        assertEquals("name", sheet.getCell(0, 0).getContents());
        assertEquals("age", sheet.getCell(1, 0).getContents());
        assertEquals("Bob", sheet.getCell(0, 2).getContents());
        assertEquals("30", sheet.getCell(1, 1).getContents());
        assertEquals(14, sheet.getCell(0, 0).getCellFormat().getFont().getPointSize());
        assertEquals(Colour.RED, sheet.getCell(0, 0).getCellFormat().getFont().getColour());
        assertEquals(Colour.YELLOW, sheet.getCell(0, 0).getCellFormat().getBackgroundColour());
        // Value cells take cell_value_font_size (10 pt), while the title keeps 14 pt.
        assertEquals(10, sheet.getCell(0, 1).getCellFormat().getFont().getPointSize());
        assertEquals(1, sheet.getNumberOfImages());
    }

    @Test
    public void exportExcelMoreSheetWritesEverySheetAndPicturesBySheetName() throws Exception {
        grant();
        // Each data entry becomes one sheet, named by the sheetName of its bean.
        JSONObject data = JSON.parseObject("{\"data\":[{\"excelData\":[" + column("A", "t", "1") + "]},"
                + "{\"excelData\":[" + column("B", "u", "2", "3") + "]}]}");
        // Pictures are matched to sheets by sheetName, so only sheet B gets an image; A has none.
        data.put("imageExcelData", Arrays.asList(opts("sheetName", "B", "picture_path", png(),
                "picture_cellRow", "3", "picture_cellCol", "0", "row_height", "600")));
        module.callNativeExportExcelMoreSheet(opts("outFilePath", path("more.xls"), "inExcelData", data.toJSONString()), this::callback);
        assertReply(200, "操作成功");

        jxl.Workbook wb = jxl.Workbook.getWorkbook(new File(path("more.xls")));
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(wb.getSheetNames()));
        assertEquals("1", wb.getSheet("A").getCell(0, 1).getContents());
        assertEquals("u", wb.getSheet("B").getCell(0, 0).getContents());
        assertEquals("3", wb.getSheet("B").getCell(0, 2).getContents());
        assertEquals(0, wb.getSheet("A").getNumberOfImages());
        assertEquals(1, wb.getSheet("B").getNumberOfImages());
        // This pins where row_height lands: row 1 of sheet B gets size 600.
        assertEquals(600, wb.getSheet("B").getRowView(1).getSize());
    }

    @Test
    public void exportExcelMoreSheetXlsxWritesEachBeanAsARow() throws Exception {
        grant();
        module.callNativeExportExcelMoreSheetXlsx(opts("outFilePath", path("more.xlsx"), "inExcelData", XLSX_DATA), this::callback);
        assertReply(200, "操作成功");
        assertXlsxExport(path("more.xlsx"));
    }

    /**
     * Used both by the direct xlsx export and by the export resumed after a permission result,
     * since both write XLSX_DATA.
     */
    private static void assertXlsxExport(String path) throws Exception {
        try (Workbook wb = WorkbookFactory.create(new File(path))) {
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("y", wb.getSheet("A").getRow(0).getCell(1).getStringCellValue());
            assertEquals("z", wb.getSheet("A").getRow(1).getCell(0).getStringCellValue());
            assertEquals("w", wb.getSheet("B").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void readExcelGivesEverySheetOrTheRowsByColumnTitles() throws Exception {
        grant();
        // The last row holds a single cell, which makes the table ragged.
        String[][] rows = {{"name", "age"}, {"Ann", "30"}, {"Bob"}};
        module.callNativeReadExcel(opts("inFilePath", workbook("in.xls", rows)), this::callback);
        assertReply(200, "操作成功");
        String xlsData = reply.getString("data");
        ExcelParseBean bean = JSON.parseArray(xlsData, ExcelParseBean.class).get(0);
        assertEquals("S1", bean.getSheetName());
        // Counts come back as strings: 3 rows, and 2 columns taken from the widest row.
        assertEquals("3", bean.getRows());
        assertEquals("2", bean.getColums());
        // Cells are listed column by column, and the absent cell of Bob's row is skipped: name,
        // Ann, Bob, then age, 30. rowCells holds only the first row.
        assertEquals(Arrays.asList("name", "Ann", "Bob", "age", "30"), bean.getColumCells());
        assertEquals(Arrays.asList("name", "age"), bean.getRowCells());

        module.callNativeReadExcelXlsx(opts("inFilePath", workbook("in.xlsx", rows)), this::callback);
        // The xlsx reader must give exactly the same JSON text for the same rows, so field order
        // is checked as well.
        assertEquals(xlsData, reply.getString("data"));

        // With columTitles, the first row is skipped and each later row becomes an object keyed by
        // the given titles in column order. A missing cell becomes an empty string.
        String byTitles = "[{\"n\":\"Ann\",\"a\":\"30\"},{\"n\":\"Bob\",\"a\":\"\"}]";
        module.callNativeReadExcel(opts("inFilePath", path("in.xls"), "columTitles", "n,a"), this::callback);
        assertEquals(byTitles, reply.getString("data"));
        module.callNativeReadExcelXlsx(opts("inFilePath", path("in.xlsx"), "columTitles", "n,a"), this::callback);
        assertEquals(byTitles, reply.getString("data"));
    }

    @Test
    public void readExcelMoreSheetsGivesEverySheetsRows() throws Exception {
        grant();
        String in = workbook("m.xlsx", new String[][]{{"a", "b"}}, new String[][]{{"c"}, {"d"}});
        module.callNativeReadExcelMoreSheets(opts("inFilePath", in), this::callback);
        assertReply(200, "操作成功");
        // Sheets are keyed by name, each a list of rows of cell strings, keeping the ragged shape.
        assertEquals("{\"S1\":[[\"a\",\"b\"]],\"S2\":[[\"c\"],[\"d\"]]}", reply.getString("data"));
    }

    @Test
    public void storagePermissionResultResumesTheWaitingCallOrRepliesDenied() throws Exception {
        // One result for each permission in PERMISSIONS_STORAGE.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        String in = workbook("m.xlsx", new String[][]{{"a"}});
        // No permission has been granted yet, so no reply comes; instead a request is made with
        // the read code.
        module.callNativeReadExcelMoreSheets(opts("inFilePath", in), this::callback);
        assertNull(reply);
        assertEquals(YGExcelModule.REQUEST_EXTERNAL_STORAGE_READ, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant();
        inst.onRequestPermissionsResult(YGExcelModule.REQUEST_EXTERNAL_STORAGE_READ, YGExcelModule.PERMISSIONS_STORAGE, granted);
        assertEquals("{\"S1\":[[\"a\"]]}", reply.getString("data"));

        reply = null;
        shadowOf(activity.getApplication()).denyPermissions(YGExcelModule.PERMISSIONS_STORAGE);
        module.callNativeExportExcelMoreSheetXlsx(opts("outFilePath", path("r.xlsx"), "inExcelData", XLSX_DATA), this::callback);
        assertNull(reply);
        assertEquals(YGExcelModule.REQUEST_EXTERNAL_STORAGE_EXPORT, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The shadow still denies at this point, yet the waiting export runs. The resumed call
        // therefore follows the delivered results alone.
        inst.onRequestPermissionsResult(YGExcelModule.REQUEST_EXTERNAL_STORAGE_EXPORT, YGExcelModule.PERMISSIONS_STORAGE, granted);
        assertReply(200, "操作成功");
        assertXlsxExport(path("r.xlsx"));

        inst.onRequestPermissionsResult(YGExcelModule.REQUEST_EXTERNAL_STORAGE_EXPORT, YGExcelModule.PERMISSIONS_STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertReply(500, "操作失败:权限申请失败");
        // An empty results array, which Android delivers when a request is cancelled, also counts
        // as refused.
        inst.onRequestPermissionsResult(YGExcelModule.REQUEST_EXTERNAL_STORAGE_READ, YGExcelModule.PERMISSIONS_STORAGE, new int[0]);
        assertReply(500, "操作失败:权限申请失败");
    }

    @Test
    public void badArgumentsFilesAndDataGiveTheirCodes() throws Exception {
        grant();
        // An empty outFilePath is reported before the missing inExcelData is looked at.
        module.callNativeExportExcel(opts("outFilePath", ""), this::callback);
        assertReply(500, "操作失败:outFilePath不能为空");
        module.callNativeReadExcelMoreSheets(opts("inFilePath", ""), this::callback);
        assertReply(500, "操作失败:inFilePath不能为空");
        // A missing file and a zero-byte file give the same message. A non-empty file that is not
        // a workbook gives the parse error instead.
        module.callNativeReadExcel(opts("inFilePath", path("none.xls")), this::callback);
        assertReply(500, "操作失败:文件不存在或文件异常");
        new File(dir, "empty.xlsx").createNewFile();
        module.callNativeReadExcelXlsx(opts("inFilePath", path("empty.xlsx")), this::callback);
        assertReply(500, "操作失败:文件不存在或文件异常");

        Files.write(new File(dir, "bad.xlsx").toPath(), "not a workbook".getBytes());
        module.callNativeReadExcel(opts("inFilePath", path("bad.xlsx"), "columTitles", "a"), this::callback);
        assertReply(500, "操作失败:文件解析异常，请检查文件是否有异常");
        module.callNativeReadExcelMoreSheets(opts("inFilePath", path("bad.xlsx")), this::callback);
        assertReply(500, "操作失败:文件解析异常，请检查文件是否有异常");

        // Malformed inExcelData JSON answers with code -1 rather than 500.
        module.callNativeExportExcelMoreSheet(opts("outFilePath", path("x.xls"), "inExcelData", "{bad"), this::callback);
        assertReply(-1, "操作失败:inExcelData数据格式不正确");
        // A bare relative name with no folder cannot be created, which gives code 501.
        module.callNativeExportExcel(opts("outFilePath", "noFolder.xls", "inExcelData", "{\"excelData\":[]}"), this::callback);
        assertReply(501, "操作失败:文件创建异常,请检查输出文件地址格式问题");

        JSONObject noValueSize = column("S1", "t", "1");
        noValueSize.remove("cell_value_font_size");
        module.callNativeExportExcel(opts("outFilePath", path("e.xls"), "inExcelData", "{\"excelData\":[" + noValueSize + "]}"), this::callback);
        assertReply(-1, "操作失败:inExcelData数据格式不正确");
        module.callNativeExportExcelMoreSheetXlsx(opts("outFilePath", path("e.xlsx"), "inExcelData", XLSX_DATA.replace("\"B\"", "\"A\"")), this::callback);
        assertReply(-1, "操作失败:inExcelData数据格式不正确");
    }
}
