package com.brideria.unexcelmodule;

/**
 * inExcelData of the single-sheet export: one sheet, {"excelData": [...]}, one entry per column
 * (title, its styles, the values below it and an optional picture).
 */
public class ExcelBean extends ExcelMoreSheetBean.DataBean {
}
