/*
 * Turns each sheet of a workbook into a bean with its name, row and column counts, all its cells
 * flattened column by column, and the cells of its first row, then serializes the list as JSON. A
 * Builder collects the file path before build. parseFile opens the file read-only through
 * ExcelXlsxUtil and closes it when done.
 */
package com.brideria.unexcelmodule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads an .xlsx file with POI into the JSON ExcelMoreSheetUtil.parseExcel gives for .xls: one
 * ExcelParseBean per sheet, its cells column by column, each column up to its last cell.
 */
public class XLSXParse {

    public enum OutFileType { FILE_TYPE_JSON }

    private final Builder builder;

    private XLSXParse(Builder builder) {
        this.builder = builder;
    }

    public String parseFile() throws Exception {
        List<ExcelParseBean> list = new ArrayList<>();
        try (Workbook wb = ExcelXlsxUtil.open(builder.armFilePath)) {
            for (Sheet sheet : wb) {
                ExcelParseBean bean = new ExcelParseBean();
                bean.setSheetName(sheet.getSheetName());
                int colums = 0;
                for (Row row : sheet) {
                    // getLastCellNum is one past the last cell index, or -1 for a row with no
                    // cells, so starting from 0 keeps the count from going negative.
                    colums = Math.max(colums, row.getLastCellNum());
                }
                // getLastRowNum is zero-based, so rows 0 to 4 give "5".
                bean.setRows(sheet.getLastRowNum() + 1 + "");
                bean.setColums(colums + "");
                List<String> column = new ArrayList<>();
                for (int i = 0; i < colums; i++) {
                    // For example, a column with cells in rows 0 and 3 gives last = 3, so four
                    // texts are added, with "" for rows 1 and 2. A column with no cells adds none.
                    int last = -1;
                    for (Row row : sheet) {
                        if (row.getCell(i) != null) {
                            last = row.getRowNum();
                        }
                    }
                    for (int j = 0; j <= last; j++) {
                        column.add(ExcelXlsxUtil.text(sheet, j, i));
                    }
                }
                bean.setColumCells(column);
                List<String> row = new ArrayList<>();
                // A sheet with no row 0 gets an empty list.
                for (int i = 0; sheet.getRow(0) != null && i < sheet.getRow(0).getLastCellNum(); i++) {
                    row.add(ExcelXlsxUtil.text(sheet, 0, i));
                }
                bean.setRowCells(row);
                list.add(bean);
            }
        }
        return JSON.toJSONString(list);
    }

    public static class Builder {
        private String armFilePath;
        private OutFileType outFileType;

        public Builder setArmFilePath(String armFilePath) {
            this.armFilePath = armFilePath;
            return this;
        }

        public Builder setOutFileType(OutFileType outFileType) {
            this.outFileType = outFileType;
            return this;
        }

        public XLSXParse build() {
            return new XLSXParse(this);
        }
    }
}
