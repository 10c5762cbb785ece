/*
 * Writes .xlsx workbooks with Apache POI. handleCellTitle writes a workbook with no sheets;
 * handleWriteObjectListToExcel then reloads that file and appends one sheet per data group. It
 * stores values only, with no styling or titles. Each entry becomes a row whose values run across
 * columns, whereas the jxl writer puts each entry in a column.
 */
package com.brideria.unexcelmodule;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelMoreSheetXlsxUtil {

    public final static String UTF8_ENCODING = "UTF-8";

    /**
     * 创建一个空的xlsx工作簿文件
     */
    public static boolean handleCellTitle(String filePath, ExcelMoreSheetBean bean) {
        // Overwrites filePath with a sheetless workbook. It returns true only after the write
        // succeeds; an exception such as a path without '/' is printed and leaves false.
        boolean ret = false;
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        try {
            String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
            // 新建目录
            File dir = new File(dirPath);
            // 路径
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File xlsFile = new File(filePath);
            // 判断文件是否存在，不存在则创建（需要导入文件）
            if (!xlsFile.exists()) {
                xlsFile.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(xlsFile)) {
                xssfWorkbook.write(out);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The file must already be a readable xlsx. New sheets are appended with createSheet, and it
     * throws if a name already exists. Any error is thrown on to the caller.
     */
    public static void handleWriteObjectListToExcel(ExcelMoreSheetBean bean, String filePath, Context context) throws Exception {
        // An empty data list writes nothing.
        if (bean != null && bean.getData().size() > 0) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                // The whole workbook is loaded from fis before the same path is reopened for
                // output, so the file is rewritten with the appended sheets.
                XSSFWorkbook workbook = new XSSFWorkbook(fis);
                for (int j = 0; j < bean.getData().size(); j++) {
                    //第j个Sheet页，以一为单位依次排列
                    XSSFSheet sheet = workbook.createSheet(bean.getData().get(j).getExcelData().get(0).getSheetName());
                    // Each group's sheet is named from entry 0. Entry k fills row k, with value n
                    // in column n. Example: entries [[x, y], [z]] give row 0 = x, y and row 1 = z.
                    for (int k = 0; k < bean.getData().get(j).getExcelData().size(); k++) {
                        XSSFRow row = sheet.createRow(k);
                        ExcelMoreSheetBean.DataBean.ExcelDataBean excelDataBean = bean.getData().get(j).getExcelData().get(k);
                        if (!excelDataBean.getCell_value().isEmpty()) {
                            for (int num = 0; num < excelDataBean.getCell_value().size(); num++) {
                                XSSFCell cell = row.createCell(num);
                                cell.setCellValue(excelDataBean.getCell_value().get(num));
                            }
                        }
                    }
                }
                //新建一输出文件流
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    //把相应的Excel 工作簿存盘
                    workbook.write(fos);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
