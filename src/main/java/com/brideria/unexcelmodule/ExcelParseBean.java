/*
 * Holds one sheet's result from parseExcel, which fastjson serializes: the name, row and column
 * counts as strings, the first row's contents and every cell.
 */
package com.brideria.unexcelmodule;

import java.io.Serializable;
import java.util.List;

public class ExcelParseBean implements Serializable {

    public String rows;
    public String colums;
    public String sheetName;
    public List<String> rowCells;
    /**
     * All cells of the sheet, read one column after another from left to right.
     */
    public List<String> columCells;

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getColums() {
        return colums;
    }

    public void setColums(String colums) {
        this.colums = colums;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<String> getRowCells() {
        return rowCells;
    }

    public void setRowCells(List<String> rowCells) {
        this.rowCells = rowCells;
    }

    public List<String> getColumCells() {
        return columCells;
    }

    public void setColumCells(List<String> columCells) {
        this.columCells = columCells;
    }
}
