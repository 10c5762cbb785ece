/*
 * Holds the export input as parsed from JSON: a list of sheets, each a list of column or row
 * entries carrying text, style strings and values, plus a separate list of pictures tied to sheets
 * by name. Every field is public with a plain getter, and the field names match the JSON keys as
 * written, so fastjson fills them without extra mapping.
 */
package com.brideria.unexcelmodule;

import java.util.List;

/**
 * inExcelData of the multi-sheet exports. Each DataBean is one sheet; its excelData entries are
 * its columns in the .xls export and its rows in the .xlsx export. imageExcelData places pictures
 * on sheets found by name.
 */
public class ExcelMoreSheetBean {

    public List<DataBean> data;
    /**
     * Null when the JSON has no imageExcelData key.
     */
    public List<ImageExcelDataBean> imageExcelData;

    /**
     * Null when the JSON lacks a data key; ExcelUtil fills it with a one-element list for the
     * single-sheet export.
     */
    public List<DataBean> getData() { return data; }

    public List<ImageExcelDataBean> getImageExcelData() { return imageExcelData; }

    public static class DataBean {

        /**
         * The same entry type is read as a column or as a row depending on the export, so each
         * entry carries both title and value styling.
         */
        public List<ExcelDataBean> excelData;

        public List<ExcelDataBean> getExcelData() { return excelData; }

        /**
         * Numbers (font sizes, jxl colour, alignment codes, heights, widths) come as strings. The
         * sheet name is read from the first entry of a sheet only.
         */
        public static class ExcelDataBean {
            public String sheetName;
            public String cell_title;
            public String cell_title_font_size;
            public String cell_title_color;
            public String cell_title_bg_color;
            public String cell_title_align;
            public String cell_title_border_color;
            public String cell_title_rowHight;
            public String cell_columWidth;
            /**
             * The cell texts under the title, in order; null when the key is absent.
             */
            public List<String> cell_value;
            public String cell_value_font_size;
            public String cell_value_color;
            public String cell_value_bg_color;
            public String cell_value_align;
            public String cell_value_border_color;
            public String cell_value_rowHight;
            /**
             * Picture fields belong to the entry; picture_cellRow and picture_cellCol give the
             * picture's cell as text.
             */
            public String picture_path;
            public String picture_cellRow;
            public String picture_cellCol;

            public String getSheetName() { return sheetName; }

            public String getCell_title() { return cell_title; }

            public String getCell_title_font_size() { return cell_title_font_size; }

            public String getCell_title_color() { return cell_title_color; }

            public String getCell_title_bg_color() { return cell_title_bg_color; }

            public String getCell_title_align() { return cell_title_align; }

            public String getCell_title_border_color() { return cell_title_border_color; }

            public String getCell_title_rowHight() { return cell_title_rowHight; }

            public String getCell_columWidth() { return cell_columWidth; }

            public List<String> getCell_value() { return cell_value; }

            public String getCell_value_font_size() { return cell_value_font_size; }

            public String getCell_value_color() { return cell_value_color; }

            public String getCell_value_bg_color() { return cell_value_bg_color; }

            public String getCell_value_align() { return cell_value_align; }

            public String getCell_value_border_color() { return cell_value_border_color; }

            public String getCell_value_rowHight() { return cell_value_rowHight; }

            public String getPicture_path() { return picture_path; }

            public String getPicture_cellRow() { return picture_cellRow; }

            public String getPicture_cellCol() { return picture_cellCol; }
        }
    }

    /**
     * A picture not tied to a column entry: sheetName selects the sheet, and the row and column
     * fields give its cell. row_height is also a string.
     */
    public static class ImageExcelDataBean {
        public String sheetName;
        public String picture_path;
        public String picture_cellRow;
        public String picture_cellCol;
        public String row_height;

        public String getSheetName() { return sheetName; }

        public String getPicture_path() { return picture_path; }

        public String getPicture_cellRow() { return picture_cellRow; }

        public String getPicture_cellCol() { return picture_cellCol; }

        public String getRow_height() { return row_height; }
    }
}
