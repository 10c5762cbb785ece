package com.brideria.unexcelmodule;

import android.content.Context;

import java.util.Collections;

/**
 * The single-sheet export: the bean is written as the only sheet of a multi-sheet export.
 */
public class ExcelUtil {

    /**
     * 创建工作表，写入标题行
     */
    public static boolean handleCellTitle(String filePath, ExcelBean bean) {
        return ExcelMoreSheetUtil.handleCellTitle(filePath, asMoreSheet(bean));
    }

    public static void handleWriteObjectListToExcel(ExcelBean bean, String filePath, Context context) throws Exception {
        ExcelMoreSheetUtil.handleWriteObjectListToExcel(asMoreSheet(bean), filePath, context);
    }

    /**
     * singletonList is fixed-size, so the multi-sheet code cannot add sheets to it. imageExcelData
     * is never set here.
     */
    private static ExcelMoreSheetBean asMoreSheet(ExcelBean bean) {
        ExcelMoreSheetBean moreSheet = new ExcelMoreSheetBean();
        moreSheet.data = Collections.singletonList(bean);
        return moreSheet;
    }
}
