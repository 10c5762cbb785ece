package com.brideria.unexcelmodule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads .xlsx (and .xls) files with POI. Each parse returns null when the file can't be read.
 */
public class ExcelXlsxUtil {

    private static final DataFormatter FORMATTER = new DataFormatter();

    /**
     * The rows of the first sheet below its title row, as a JSON array of objects keyed by the
     * given titles in column order.
     */
    public static String parseXlsx(String path, String[] titles) {
        try (Workbook wb = open(path)) {
            Sheet sheet = wb.getSheetAt(0);
            JSONArray rows = new JSONArray();
            // Starts at 1 to skip the title row. getLastRowNum is an index, so the bound is
            // inclusive. Missing rows are skipped instead of becoming empty objects.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                if (sheet.getRow(r) == null) {
                    continue;
                }
                // true makes the object keep insertion order, so the keys follow the order of
                // titles.
                JSONObject row = new JSONObject(true);
                // Cells beyond titles.length are dropped, and missing cells become "".
                for (int c = 0; c < titles.length; c++) {
                    row.put(titles[c], text(sheet, r, c));
                }
                rows.add(row);
            }
            return rows.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every sheet, in order: a JSON object from each sheet name to its rows of cell texts.
     */
    public static String parseXlsxSheets(String path) {
        try (Workbook wb = open(path)) {
            JSONObject sheets = new JSONObject(true);
            for (Sheet sheet : wb) {
                JSONArray rows = new JSONArray();
                // Starts at 0, so title rows are included. A missing row still adds an empty
                // array, which keeps row positions aligned.
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    JSONArray cells = new JSONArray();
                    Row row = sheet.getRow(r);
                    // getLastCellNum is one past the last cell index, so the bound is exclusive.
                    // It is -1 for a row with no cells, so no cells are read.
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        cells.add(text(sheet, r, c));
                    }
                    rows.add(cells);
                }
                sheets.put(sheet.getSheetName(), rows);
            }
            return sheets.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Opened read-only, so closing never writes the file back. */
    static Workbook open(String path) throws Exception {
        // The null argument means no password.
        return WorkbookFactory.create(new File(path), null, true);
    }

    /** The cell's text as Excel shows it; "" for a missing row or cell. */
    static String text(Sheet sheet, int r, int c) {
        Row row = sheet.getRow(r);
        return FORMATTER.formatCellValue(row == null ? null : row.getCell(c));
    }
}
