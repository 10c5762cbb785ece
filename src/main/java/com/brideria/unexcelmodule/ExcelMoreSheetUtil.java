/*
 * Writes and reads .xls workbooks with jxl. handleCellTitle creates the file with one sheet per
 * data group and a styled title per column in row 0. handleWriteObjectListToExcel must run
 * afterwards on the same path: it reopens the file into a writable copy, fills value cells from
 * row 1 down and places images. addPictureToExcel sizes an image from its bitmap dimensions, and
 * addPictureToExcelNew takes a size already in cells. parseExcel turns an .xls back into a JSON
 * list of ExcelParseBean, and parseExcelXlsx hands .xlsx reading to XLSXParse. Both writers share
 * the two static style fields and rebuild them for each cell.
 */
package com.brideria.unexcelmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelMoreSheetUtil {

    public final static String UTF8_ENCODING = "UTF-8";
    /**
     * Font for the cell being styled. Both writers replace it for every title or value cell, so it
     * only reflects the latest cell and is shared across all calls.
     */
    public static WritableFont cellStyleFont = null;
    /**
     * Wraps cellStyleFont. Background, alignment and border are added only when their bean strings
     * are non-empty; otherwise jxl defaults stay.
     */
    public static WritableCellFormat cellStyleFormat = null;

    /**
     * Anchors pic at the 1-based, possibly fractional, row and column strings and sizes it in cell
     * units from the bitmap. An undecodable file adds nothing, and a non-numeric position throws
     * NumberFormatException.
     */
    public static void addPictureToExcel(WritableSheet sheet, File pic, String cellRow, String cellCol) throws Exception {
        // 传入的行列从1开始，转换为从0开始
        double realCellRow = Double.parseDouble(cellRow) - 1;
        double realCellCol = Double.parseDouble(cellCol) - 1;

        Bitmap bitmap = BitmapFactory.decodeFile(pic.getCanonicalPath());
        if (bitmap == null) {
            return;
        }
        // The bitmap width is multiplied by 32 and its height by 15 before being measured against
        // the sizes from getColumnView and getRowView.
        int wordBitWidth = 32;
        int wordBitHeight = 15;
        double cellWidth = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        width = wordBitWidth * width;
        int imgWidth = width;

        // Walks rightward one column at a time, subtracting each column's size from the remaining
        // width until the rest fits. Example: column "2.5" gives realCellCol 1.5, and column 1 of
        // size 2560 has offset 1280. A 50-pixel bitmap scales to 1600, which overflows, so 0.5 is
        // added and 320 remains. Column 2 of size 2560 holds that, adding 0.125, for a total of
        // 0.625.
        for (int index = 0; index < 1234; index++) {
            int tmpCol = (int) Math.floor(realCellCol + index);
            double tmpCellPixels = sheet.getColumnView(tmpCol).getSize();
            double offsetPix = 0;
            // 第一个cell需要考虑偏移
            if (index == 0) {
                // Part of the first column lying left of the image, for example half its size when
                // the start is 1.5.
                offsetPix = (realCellCol - tmpCol) * tmpCellPixels;
            } else {
                offsetPix = 0;
            }
            // The remaining width fits in this column, so the fraction it covers is added and the
            // walk stops.
            if (0 + offsetPix + imgWidth <= tmpCellPixels) {
                if (tmpCellPixels != 0) {
                    cellWidth += (imgWidth + 0) / tmpCellPixels;
                } else {
                    cellWidth += 0;
                }

                break;
            } else {
                if (index == 0) {
                    // Only the first overflowed column can be partial; each later overflowed
                    // column counts as one whole cell.
                    cellWidth += (tmpCellPixels + 0 - offsetPix) / tmpCellPixels;
                } else {
                    cellWidth += 1;
                }
                // Cast to int, so fractional units are dropped from what remains.
                imgWidth -= (int) (tmpCellPixels + 0 - offsetPix);
            }
        }

        // Same walk downward over row heights; the variable width is reused to hold the scaled
        // height.
        width = wordBitHeight * height;
        int imgHeight = width;
        double cellHeight = 0;
        for (int index = 0; index < 1234; index++) {
            int tmpRow = (int) Math.floor(realCellRow + index);
            double tmpCellPixels = sheet.getRowView(tmpRow).getSize();
            double offsetPix = 0;
            // 第一个cell需要考虑偏移
            if (index == 0) {
                offsetPix = (realCellRow - tmpRow) * tmpCellPixels;
            } else {
                offsetPix = 0;
            }
            if (0 + offsetPix + imgHeight <= tmpCellPixels) {
                if (tmpCellPixels != 0) {
                    cellHeight += (imgHeight + 0) / tmpCellPixels;
                } else {
                    cellHeight += 0;
                }
                break;
            } else {
                if (index == 0) {
                    cellHeight += (tmpCellPixels + 0 - offsetPix) / tmpCellPixels;
                } else {
                    cellHeight += 1;
                }
                imgHeight -= (int) (tmpCellPixels + 0 - offsetPix);
            }

        }
        // jxl takes column, row, width and height in cell units, so the 0-based fractional start
        // and the summed spans place and size the image.
        WritableImage image = new WritableImage(realCellCol, realCellRow, cellWidth, cellHeight, pic);
        sheet.addImage(image);
    }

    /**
     * The row and column are passed as given, with no 1-based shift, and the width and height are
     * already in cells.
     */
    public static void addPictureToExcelNew(WritableSheet sheet, File pic, double cellRow, double cellCol, double width, double height) throws Exception {
        WritableImage image = new WritableImage(cellCol, cellRow, width, height, pic);
        sheet.addImage(image);
    }

    /**
     * Image at column x, row y spanning one cell; it is not added to any sheet here.
     */
    public static WritableImage createImageCell(int x, int y, File img) {
        return new WritableImage(x, y, 1, 1, img);
    }


    /**
     * 创建工作表，向里面写简单的字符串
     */
    public static boolean handleCellTitle(String filePath, ExcelMoreSheetBean bean) {
        // Becomes true only after wwb.write() finishes. Any exception is printed and leaves false,
        // for example from a path without '/' in substring or from an empty font size in parseInt.
        boolean ret = false;
        WritableWorkbook wwb = null;
        try {
            // The parent directory is created first so that the workbook file can be opened.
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
            wwb = Workbook.createWorkbook(xlsFile);
            // 创建第一行的每个单元格
            // 一个表创建多个sheet页
            for (int j = 0; j < bean.getData().size(); j++) {
                //第j个Sheet(页)，以j为编号----sheet名称
                WritableSheet sheet = wwb.createSheet(bean.getData().get(j).getExcelData().get(0).getSheetName(), j);
                // Entry k of group j becomes column k, with its title in row 0. The sheet name is
                // read from entry 0, so each group needs at least one entry.
                for (int k = 0; k < bean.getData().get(j).getExcelData().size(); k++) {
                    ExcelMoreSheetBean.DataBean.ExcelDataBean excelDataBean = bean.getData().get(j).getExcelData().get(k);
                    // The font size is parsed unchecked, so it must be numeric. Colours are jxl
                    // internal colour numbers looked up with getInternalColour.
                    cellStyleFont = new WritableFont(WritableFont.ARIAL, Integer.parseInt(excelDataBean.getCell_title_font_size()), WritableFont.NO_BOLD);
                    if (!TextUtils.isEmpty(excelDataBean.getCell_title_color())) {
                        cellStyleFont.setColour(Colour.getInternalColour(Integer.parseInt(excelDataBean.getCell_title_color())));
                    }
                    cellStyleFormat = new WritableCellFormat(cellStyleFont);
                    if (!TextUtils.isEmpty(excelDataBean.getCell_title_bg_color())) {
                        cellStyleFormat.setBackground(Colour.getInternalColour(Integer.parseInt(excelDataBean.getCell_title_bg_color())));// 设置单元格的背景颜色
                    }
                    if (!TextUtils.isEmpty(excelDataBean.getCell_title_align())) {
                        cellStyleFormat.setAlignment(Alignment.getAlignment(Integer.parseInt(excelDataBean.getCell_title_align())));// 设置单元格的对齐方式
                    }
                    if (!TextUtils.isEmpty(excelDataBean.getCell_title_border_color())) {
                        cellStyleFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(Integer.parseInt(excelDataBean.getCell_title_border_color())));// 设置单元格边框显示
                    }
                    // 列  行  内容
                    sheet.addCell(new Label(k, 0, excelDataBean.getCell_title(), cellStyleFormat));
                    // Row 0 is resized for every column, so the last entry's height wins; 350
                    // applies when the string is empty.
                    if (!TextUtils.isEmpty(excelDataBean.getCell_title_rowHight())) {
                        sheet.setRowView(0, Integer.parseInt(excelDataBean.getCell_title_rowHight()));
                    } else {
                        sheet.setRowView(0, 350);//以1/20 点为单位，350=17.5pt
                    }
                    if (!TextUtils.isEmpty(excelDataBean.getCell_columWidth())) {
                        sheet.setColumnView(k, Integer.parseInt(excelDataBean.getCell_columWidth()));
                    }
                }
            }
            // 到这里已经在内存创建了一个工作簿了，但不是物理创建，下面语句写入物理磁盘完成这个步骤
            wwb.write();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wwb != null) {
                try {
                    wwb.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * This expects a file already created by handleCellTitle. Sheets are matched to bean.getData()
     * by index, so the order must be the same. Rows are written from row 1 down, under the titles.
     * Any error while writing is thrown on to the caller.
     */
    public static <T> void handleWriteObjectListToExcel(ExcelMoreSheetBean bean, String filePath, Context context) throws Exception {
        // A null bean or an empty data list returns without touching the file.
        if (bean == null || bean.getData().size() <= 0) {
            return;
        }
        Workbook wb = null;
        WritableWorkbook wwb = null;
        FileInputStream fis = null;
        try {
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding(UTF8_ENCODING);

            //首先要使用Workbook类的工厂方法创建一个可写入的工作薄(Workbook)对象
            fis = new FileInputStream(new File(filePath));
            // The file is read first; createWorkbook(file, wb) copies it into a writable workbook
            // that write() later saves over the same path.
            wb = Workbook.getWorkbook(fis);
            wwb = Workbook.createWorkbook(new File(filePath), wb);

            // Group j goes into sheet index j of the copy, so the file needs at least as many
            // sheets as there are groups.
            for (int j = 0; j < bean.getData().size(); j++) {
                //获取第j页
                WritableSheet sheet = wwb.getSheet(j);
                for (int k = 0; k < bean.getData().get(j).getExcelData().size(); k++) {
                    ExcelMoreSheetBean.DataBean.ExcelDataBean excelDataBean = bean.getData().get(j).getExcelData().get(k);
                    // An empty value font size makes parseInt throw, which aborts the whole write.
                    cellStyleFont = new WritableFont(WritableFont.ARIAL, Integer.parseInt(excelDataBean.getCell_value_font_size()), WritableFont.NO_BOLD);
                    if (!TextUtils.isEmpty(excelDataBean.getCell_value_color())) {
                        cellStyleFont.setColour(Colour.getInternalColour(Integer.parseInt(excelDataBean.getCell_value_color())));

                    }
                    cellStyleFormat = new WritableCellFormat(cellStyleFont);
                    if (!TextUtils.isEmpty(excelDataBean.getCell_value_bg_color())) {
                        cellStyleFormat.setBackground(Colour.getInternalColour(Integer.parseInt(excelDataBean.getCell_value_bg_color())));// 设置单元格的背景颜色
                    }
                    if (!TextUtils.isEmpty(excelDataBean.getCell_value_align())) {
                        cellStyleFormat.setAlignment(Alignment.getAlignment(Integer.parseInt(excelDataBean.getCell_value_align())));// 设置单元格的对齐方式
                    }
                    if (!TextUtils.isEmpty(excelDataBean.getCell_value_border_color())) {
                        cellStyleFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(Integer.parseInt(excelDataBean.getCell_value_border_color())));// 设置单元格边框显示
                    }
                    // getCell_value() must be non-null. Value r goes to column k, row r + 1; for
                    // example, values [a, b] with k = 2 fill C2 and C3.
                    if (!excelDataBean.getCell_value().isEmpty()) {
                        //从第二行起逐行写入该列的单元格
                        for (int rowNum = 0; rowNum < excelDataBean.getCell_value().size(); rowNum++) {
                            sheet.addCell(new Label(k, rowNum + 1, excelDataBean.getCell_value().get(rowNum), cellStyleFormat));
                            // Rows shared by several columns end with the height of the last
                            // column written.
                            if (!TextUtils.isEmpty(excelDataBean.getCell_value_rowHight())) {
                                sheet.setRowView(1 + rowNum, Integer.parseInt(excelDataBean.getCell_value_rowHight()));
                            } else {
                                sheet.setRowView(1 + rowNum, 350);//以1/20 点为单位，350=17.5pt
                            }
                        }
                    }
                    // A column picture is added only when path, row and column are all non-empty,
                    // using 1-based positions.
                    if (!TextUtils.isEmpty(excelDataBean.getPicture_path()) && !TextUtils.isEmpty(excelDataBean.getPicture_cellRow()) && !TextUtils.isEmpty(excelDataBean.getPicture_cellCol())) {
                        addPictureToExcel(sheet, new File(excelDataBean.getPicture_path()), excelDataBean.getPicture_cellRow(), excelDataBean.getPicture_cellCol());
                    }
                }
            }
            // Extra images find their sheet by name and take one cell at their row and column,
            // with those values used as 0-based.
            if (bean.getImageExcelData() != null) {
                //插入图片
                for (int i = 0; i < bean.getImageExcelData().size(); i++) {
                    WritableSheet sheet = wwb.getSheet(bean.getImageExcelData().get(i).getSheetName());
                    if (!TextUtils.isEmpty(bean.getImageExcelData().get(i).getPicture_path()) && !TextUtils.isEmpty(bean.getImageExcelData().get(i).getPicture_cellRow()) && !TextUtils.isEmpty(bean.getImageExcelData().get(i).getPicture_cellCol())) {
                        addPictureToExcelNew(sheet, new File(bean.getImageExcelData().get(i).getPicture_path()), Double.parseDouble(bean.getImageExcelData().get(i).getPicture_cellRow()), Double.parseDouble(bean.getImageExcelData().get(i).getPicture_cellCol()), 1, 1);
                    }

                    // The height goes to row i + 1, which ties image entry i to data row i + 1
                    // rather than to the image's own row.
                    if (!TextUtils.isEmpty(bean.getImageExcelData().get(i).getRow_height())) {
                        sheet.setRowView(1 + i, Integer.parseInt(bean.getImageExcelData().get(i).getRow_height()));
                    }
                }
            }
            //写入磁盘，然后关闭读取的工作簿
            wwb.write();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the read workbook first, then the writable copy, then the input stream.
            if (wb != null) {
                wb.close();
            }
            if (wwb != null) {
                try {
                    wwb.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a JSON array with one ExcelParseBean per sheet in sheet order, or null if opening or
     * reading throws.
     */
    public static String parseExcel(String excelFilePath) {
        Workbook wb = null;
        try {
            // jxl提供的Workbook类，读取Excel
            wb = Workbook.getWorkbook(new File(excelFilePath));
            List<ExcelParseBean> list = new ArrayList<>();
            for (int sheet_size = 0; sheet_size < wb.getSheets().length; sheet_size++) {
                // 每个页签创建一个Sheet对象
                Sheet sheet = wb.getSheet(sheet_size);
                ExcelParseBean bean = new ExcelParseBean();
                bean.setSheetName(sheet.getName());
                bean.setRows(sheet.getRows() + "");
                bean.setColums(sheet.getColumns() + "");
                List<String> column = new ArrayList<>();
                // 按列依次读取所有单元格内容
                for (int i = 0; i < sheet.getColumns(); i++) {
                    for (int j = 0; j < sheet.getColumn(i).length; j++) {
                        column.add(sheet.getColumn(i)[j].getContents());
                    }
                }
                bean.setColumCells(column);
                List<String> row = new ArrayList<>();
                // 读取第一行的单元格内容
                for (int i = 0; i < sheet.getRow(0).length; i++) {
                    row.add(sheet.getRow(0)[i].getContents());
                }
                bean.setRowCells(row);
                list.add(bean);
            }

            return JSON.toJSONString(list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wb != null) {
                wb.close();
            }
        }

        return null;
    }

    /**
     * 解析xlsx格式Excel
     *
     * @param excelFilePath --读取路径
     */
    public static String parseExcelXlsx(String excelFilePath) {
        // The parse result's toString() is returned; any exception is discarded and leaves null.
        String translateData = null;
        try {
            XLSXParse parser = new XLSXParse.Builder()
                    .setArmFilePath(excelFilePath).setOutFileType(XLSXParse.OutFileType.FILE_TYPE_JSON).build();
            translateData = parser.parseFile().toString();
        } catch (Exception e) {

        }
        return translateData;
    }

}
