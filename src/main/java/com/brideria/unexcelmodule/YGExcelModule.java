/*
 * Exposes Excel export and import to Weex JavaScript. Each JS method stores the callback and
 * options in instance fields, answers an empty path with a code-500 reply, and records which
 * operation is pending. It then either runs its handler directly or, when storage permission is
 * missing, requests it and returns. The handlers check the input file or parse the JSON payload,
 * call the Excel utility classes, and reply through the stored callback with msg, path and code.
 * onRequestPermissionsResult reruns the pending handler by reading the type fields, so those
 * shared fields must still hold the values of the call that asked for permission.
 */
package com.brideria.unexcelmodule;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;

/**
 * Each call overwrites the shared fields, so a second call made while a permission request is
 * pending changes what the permission result will run and which callback gets the reply.
 */
public class YGExcelModule extends WXModule {

    /**
     * Index 0 is the read permission and index 1 the write permission. requestPermissions always
     * gets the whole pair, so grantResults[0] in the permission result is the read permission's
     * answer.
     */
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * This is the output path from the last export call. When options is null it keeps the
     * previous call's value, and the empty check then applies to that value.
     */
    public String mOutFilePath;
    public String mInFilePath;
    /**
     * This is the raw JSON from inExcelData for the single-sheet export. It is parsed into
     * ExcelBean only when the handler runs, so a format error shows up as the code -1 reply, not
     * at the call.
     */
    public String mInExcelData;
    /**
     * This is filled from the same inExcelData key, is used by both multi-sheet exports and is
     * parsed into ExcelMoreSheetBean.
     */
    public String mInExcelDataMoreSheet;

    /**
     * These request codes are passed to requestPermissions, and onRequestPermissionsResult
     * switches on them to tell an export from a read.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_EXPORT = 1000;
    public static final int REQUEST_EXTERNAL_STORAGE_READ = 1001;
    /**
     * The pending read or export kind of this module instance. It must be set before
     * verifyStoragePermissions, because the permission result reads it.
     */
    public int REQUEST_EXCEL_TYPE = 0;
    /**
     * This is the pending export kind: 0 is single-sheet, 1 is multi-sheet and 2 is multi-sheet
     * xlsx.
     */
    public int REQUEST_EXCEL_EXPORT_TYPE = 0;
    /**
     * This holds the callback of the most recent call. Every reply, including one sent after a
     * permission prompt, goes to whatever this holds at that moment.
     */
    public JSCallback mJSCallback;
    /**
     * The titles come from splitting columTitles. The field stays null until a read passes a
     * non-empty columTitles, and later calls only replace it, never clear it.
     */
    public String[] columTitlesXLS;
    public String[] columTitlesXLSX = null;

    /**
     * 单sheet_excel导出
     */
    @JSMethod(uiThread = false)
    public void callNativeExportExcel(JSONObject options, JSCallback callback){

        // The callback is stored before any check, so even the empty-path reply below reaches this
        // call's callback.
        mJSCallback = callback;

        if (options!=null){
            // fastjson getString returns null for a missing key, which the empty check below
            // rejects.
            mOutFilePath = options.getString("outFilePath");
            mInExcelData = options.getString("inExcelData");
        }

        if (TextUtils.isEmpty(mOutFilePath)){
            JSONObject object = JsonHelper.create("msg", "操作失败:outFilePath不能为空");
            JsonHelper.putWithCode(object, "path", mOutFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }

        // Exports check for an Activity here because verifyStoragePermissions casts the context to
        // Activity to request permissions. Without one, the call returns with no reply.
        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        // Value 0 routes a later permission grant to handleExportExcel.
        REQUEST_EXCEL_EXPORT_TYPE = 0;
        // False means either a permission request is now pending, with the handler rerun on grant,
        // or the check threw. In both cases nothing more happens in this call.
        if (!verifyStoragePermissions(PERMISSIONS_STORAGE[0], true)) {
            return;
        }

        handleExportExcel();
    }

    /**
     * 多sheet_excel导出
     */
    @JSMethod(uiThread = false)
    public void callNativeExportExcelMoreSheet(JSONObject options, JSCallback callback){

        mJSCallback = callback;

        if (options!=null){
            mOutFilePath = options.getString("outFilePath");
            // This reads the same inExcelData key as the single-sheet export but stores it in the
            // multi-sheet field, so the single-sheet payload is left untouched.
            mInExcelDataMoreSheet = options.getString("inExcelData");
        }

        if (TextUtils.isEmpty(mOutFilePath)){
            JSONObject object = JsonHelper.create("msg", "操作失败:outFilePath不能为空");
            JsonHelper.putWithCode(object, "path", mOutFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }

        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        // Value 1 routes a later grant to handleExportExcelMoreSheet.
        REQUEST_EXCEL_EXPORT_TYPE = 1;
        if (!verifyStoragePermissions(PERMISSIONS_STORAGE[0], true)) {
            return;
        }

        handleExportExcelMoreSheet();
    }

    /**
     * 多sheet_excel导出(新版xlsx)
     */
    @JSMethod(uiThread = false)
    public void callNativeExportExcelMoreSheetXlsx(JSONObject options, JSCallback callback){

        mJSCallback = callback;

        if (options!=null){
            mOutFilePath = options.getString("outFilePath");
            mInExcelDataMoreSheet = options.getString("inExcelData");
        }

        if (TextUtils.isEmpty(mOutFilePath)){
            JSONObject object = JsonHelper.create("msg", "操作失败:outFilePath不能为空");
            JsonHelper.putWithCode(object, "path", mOutFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }

        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        // Value 2 routes a later grant to handleExportExcelMoreSheetXlsx.
        REQUEST_EXCEL_EXPORT_TYPE = 2;
        if (!verifyStoragePermissions(PERMISSIONS_STORAGE[0], true)) {
            return;
        }

        handleExportExcelMoreSheetXlsx();
    }

    /**
     * 单sheet_excel读取
     */
    @JSMethod(uiThread = false)
    public void callNativeReadExcel(JSONObject options, JSCallback callback){
        mJSCallback = callback;

        if (options!=null){
            mInFilePath = options.getString("inFilePath");
            if (!TextUtils.isEmpty(options.getString("columTitles"))){
                // split(",") keeps empty middle entries and drops trailing ones. For example,
                // "name,,age," gives ["name", "", "age"], which is three titles.
                columTitlesXLS = options.getString("columTitles").split(",");
            }
        }

        // If the context is not an Activity, the cast in verifyStoragePermissions throws and is
        // caught there, so the read ends without a reply.
        if (TextUtils.isEmpty(mInFilePath)){
            JSONObject object = JsonHelper.create("msg", "操作失败:inFilePath不能为空");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }

        // Type 1 selects handleReadExcel when a grant arrives later.
        REQUEST_EXCEL_TYPE = 1;
        if (!verifyStoragePermissions(PERMISSIONS_STORAGE[1],false)) {
            return;
        }

        handleReadExcel();
    }

    /**
     * 多sheet_excel读取
     */
    @JSMethod(uiThread = false)
    public void callNativeReadExcelMoreSheets(JSONObject options, JSCallback callback){
        mJSCallback = callback;

        if (options!=null){
            // No columTitles are read here, because the multi-sheet read parses without a title
            // list.
            mInFilePath = options.getString("inFilePath");
        }

        if (TextUtils.isEmpty(mInFilePath)){
            JSONObject object = JsonHelper.create("msg", "操作失败:inFilePath不能为空");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }

        // Type 3 selects handleReadExcelMoreSheets; type 2 belongs to the xlsx single-sheet read.
        REQUEST_EXCEL_TYPE = 3;
        if (!verifyStoragePermissions(PERMISSIONS_STORAGE[1],false)) {
            return;
        }

        handleReadExcelMoreSheets();
    }

    /**
     * 单sheet_excel读取(新版xlsx)
     */
    @JSMethod(uiThread = false)
    public void callNativeReadExcelXlsx(JSONObject options, JSCallback callback){
        mJSCallback = callback;

        if (options!=null){
            mInFilePath = options.getString("inFilePath");
            if (!TextUtils.isEmpty(options.getString("columTitles"))){
                // Titles go to columTitlesXLSX, separate from columTitlesXLS, so titles given to
                // one single-sheet read kind do not affect the other.
                columTitlesXLSX = options.getString("columTitles").split(",");
            }
        }

        if (TextUtils.isEmpty(mInFilePath)){
            JSONObject object = JsonHelper.create("msg", "操作失败:inFilePath不能为空");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }

        // Type 2 selects handleReadExcelXlsx when a grant arrives later.
        REQUEST_EXCEL_TYPE = 2;
        if (!verifyStoragePermissions(PERMISSIONS_STORAGE[1],false)) {
            return;
        }

        handleReadExcelXlsx();
    }

    /**
     * This runs either directly or from a permission grant, and uses mInFilePath and
     * columTitlesXLS as they stand at that moment.
     */
    private void handleReadExcel() {
        File inFile = new File(mInFilePath);
        // A missing path and an existing but zero-length file are rejected alike, both with code
        // 500, before any parser sees the file.
        if (!inFile.exists() || inFile.length() <= 0){
            JSONObject object = JsonHelper.create("msg", "操作失败:文件不存在或文件异常");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }
        String resultData = ExcelMoreSheetUtil.parseExcelXlsx(mInFilePath);
        // With column titles given, parse by those titles instead
        if (columTitlesXLS!=null && columTitlesXLS.length>0){
            resultData = ExcelXlsxUtil.parseXlsx(mInFilePath,columTitlesXLS);
        }

        // An empty or null result from either parser counts as a parse failure.
        if (TextUtils.isEmpty(resultData)){
            JSONObject object = JsonHelper.create("msg", "操作失败:文件解析异常，请检查文件是否有异常");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }
        // Success adds the path and the parsed data, with 200 as the code.
        JSONObject object = JsonHelper.create("msg", "操作成功");
        object.put("path", mInFilePath);
        JsonHelper.putWithCode(object, "data", resultData, 200, "code");
        if (mJSCallback != null){
            mJSCallback.invoke(object);
        }
    }

    private void handleReadExcelMoreSheets() {
        File inFile = new File(mInFilePath);
        if (!inFile.exists() || inFile.length() <= 0){
            JSONObject object = JsonHelper.create("msg", "操作失败:文件不存在或文件异常");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }
        // Multi-sheet reads always use parseXlsxSheets, whatever titles earlier calls left in the
        // title fields.
        String resultData = ExcelXlsxUtil.parseXlsxSheets(mInFilePath);

        if (TextUtils.isEmpty(resultData)){
            JSONObject object = JsonHelper.create("msg", "操作失败:文件解析异常，请检查文件是否有异常");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }
        JSONObject object = JsonHelper.create("msg", "操作成功");
        object.put("path", mInFilePath);
        JsonHelper.putWithCode(object, "data", resultData, 200, "code");
        if (mJSCallback != null){
            mJSCallback.invoke(object);
        }
    }

    /**
     * The flow matches handleReadExcel, but the titles come from columTitlesXLSX.
     */
    private void handleReadExcelXlsx() {
        File inFile = new File(mInFilePath);
        if (!inFile.exists() || inFile.length() <= 0){
            JSONObject object = JsonHelper.create("msg", "操作失败:文件不存在或文件异常");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }
        String resultData = ExcelMoreSheetUtil.parseExcelXlsx(mInFilePath);
        // With column titles given, parse by those titles instead
        if (columTitlesXLSX!=null && columTitlesXLSX.length>0){
            resultData = ExcelXlsxUtil.parseXlsx(mInFilePath,columTitlesXLSX);
        }

        if (TextUtils.isEmpty(resultData)){
            JSONObject object = JsonHelper.create("msg", "操作失败:文件解析异常，请检查文件是否有异常");
            JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
            return;
        }
        JSONObject object = JsonHelper.create("msg", "操作成功");
        object.put("path", mInFilePath);
        JsonHelper.putWithCode(object, "data", resultData, 200, "code");
        if (mJSCallback != null){
            mJSCallback.invoke(object);
        }
    }

    /**
     * The steps run in order: parse the payload, call handleCellTitle, write the rows, then reply.
     * A false from handleCellTitle replies 501 and skips the write.
     */
    private void handleExportExcel() {
        try {
            // Malformed JSON throws here and lands in the catch below with code -1.
            ExcelBean bean = JSON.parseObject(mInExcelData, ExcelBean.class);
            if (!ExcelUtil.handleCellTitle(mOutFilePath, bean)){
                JSONObject object = new JSONObject();
                object.put("msg","操作失败:文件创建异常,请检查输出文件地址格式问题");
                object.put("path",mOutFilePath);
                // Code 501 marks only this failure in this class; the other failures use 500 or
                // -1.
                object.put("code",501);
                if (mJSCallback!=null){
                    mJSCallback.invoke(object);
                }
                return;
            }
            // The instance context is used here; the entry method checked it as a non-null
            // Activity before this handler could be reached.
            ExcelUtil.handleWriteObjectListToExcel(bean, mOutFilePath, mWXSDKInstance.getContext());

            JSONObject object = new JSONObject();
            object.put("msg","操作成功");
            object.put("path",mOutFilePath);
            object.put("code",200);
            if (mJSCallback!=null){
                mJSCallback.invoke(object);
            }
        } catch (Exception e) {
            JSONObject object = JsonHelper.create("msg", "操作失败:inExcelData数据格式不正确");
            JsonHelper.putWithCode(object, "path", mOutFilePath, -1, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
        }
    }

    private void handleExportExcelMoreSheet() {
        try {
            // The payload is shared with the xlsx export, so whichever multi-sheet call came last
            // decides what is written.
            ExcelMoreSheetBean bean = JSON.parseObject(mInExcelDataMoreSheet, ExcelMoreSheetBean.class);
            if (!ExcelMoreSheetUtil.handleCellTitle(mOutFilePath, bean)){
                JSONObject object = new JSONObject();
                object.put("msg","操作失败:文件创建异常,请检查输出文件地址格式问题");
                object.put("path",mOutFilePath);
                object.put("code",501);
                if (mJSCallback!=null){
                    mJSCallback.invoke(object);
                }
                return;
            }
            ExcelMoreSheetUtil.handleWriteObjectListToExcel(bean, mOutFilePath, mWXSDKInstance.getContext());

            JSONObject object = new JSONObject();
            object.put("msg","操作成功");
            object.put("path",mOutFilePath);
            object.put("code",200);
            if (mJSCallback!=null){
                mJSCallback.invoke(object);
            }
        } catch (Exception e) {
            JSONObject object = JsonHelper.create("msg", "操作失败:inExcelData数据格式不正确");
            JsonHelper.putWithCode(object, "path", mOutFilePath, -1, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
        }
    }

    private void handleExportExcelMoreSheetXlsx() {
        try {
            // The payload type is the same as in the multi-sheet export, but
            // ExcelMoreSheetXlsxUtil does both the title step and the write.
            ExcelMoreSheetBean bean = JSON.parseObject(mInExcelDataMoreSheet, ExcelMoreSheetBean.class);
            if (!ExcelMoreSheetXlsxUtil.handleCellTitle(mOutFilePath, bean)){
                JSONObject object = new JSONObject();
                object.put("msg","操作失败:文件创建异常,请检查输出文件地址格式问题");
                object.put("path",mOutFilePath);
                object.put("code",501);
                if (mJSCallback!=null){
                    mJSCallback.invoke(object);
                }
                return;
            }
            ExcelMoreSheetXlsxUtil.handleWriteObjectListToExcel(bean, mOutFilePath, mWXSDKInstance.getContext());

            JSONObject object = new JSONObject();
            object.put("msg","操作成功");
            object.put("path",mOutFilePath);
            object.put("code",200);
            if (mJSCallback!=null){
                mJSCallback.invoke(object);
            }
        } catch (Exception e) {
            JSONObject object = JsonHelper.create("msg", "操作失败:inExcelData数据格式不正确");
            JsonHelper.putWithCode(object, "path", mOutFilePath, -1, "code");
            if (mJSCallback != null){
                mJSCallback.invoke(object);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both cases check only grantResults[0], the read permission. With results {GRANTED,
        // DENIED}, the pending export or read still runs.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_EXPORT:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The export type is a field set just before the permission request, so
                    // this picks the export that was waiting when the request went out. Each value
                    // maps to exactly one handler.
                    if (REQUEST_EXCEL_EXPORT_TYPE == 0){
                        handleExportExcel();
                    }
                    if (REQUEST_EXCEL_EXPORT_TYPE == 1){
                        handleExportExcelMoreSheet();
                    }
                    if (REQUEST_EXCEL_EXPORT_TYPE == 2){
                        handleExportExcelMoreSheetXlsx();
                    }

                } else {
                    // A denial replies with code 500 and the output path, and leaves the pending
                    // type fields as they were.
                    JSONObject object = JsonHelper.create("msg", "操作失败:权限申请失败");
                    JsonHelper.putWithCode(object, "path", mOutFilePath, 500, "code");
                    if (mJSCallback != null){
                        mJSCallback.invoke(object);
                    }
                }
            }
            break;
            case REQUEST_EXTERNAL_STORAGE_READ:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The type left by the last read call is used here. Exports and reads keep
                    // separate type fields, so a pending export does not change which read runs.
                    if (REQUEST_EXCEL_TYPE == 1){
                        handleReadExcel();
                    }
                    if (REQUEST_EXCEL_TYPE == 2){
                        handleReadExcelXlsx();
                    }
                    if (REQUEST_EXCEL_TYPE == 3){
                        handleReadExcelMoreSheets();
                    }

                } else {
                    JSONObject object = JsonHelper.create("msg", "操作失败:权限申请失败");
                    // The read denial reply carries mInFilePath instead of the output path.
                    JsonHelper.putWithCode(object, "path", mInFilePath, 500, "code");
                    if (mJSCallback != null){
                        mJSCallback.invoke(object);
                    }
                }
            }
            break;
        }
    }

    /**
     * This returns true only when permissionStr is already granted. Otherwise it requests the
     * whole PERMISSIONS_STORAGE pair under the export or read request code and returns false,
     * leaving the handler call to onRequestPermissionsResult.
     */
    private boolean verifyStoragePermissions(String permissionStr,boolean isExport) {
        try {
            int permission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                    permissionStr);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                        PERMISSIONS_STORAGE,
                        isExport?REQUEST_EXTERNAL_STORAGE_EXPORT:REQUEST_EXTERNAL_STORAGE_READ);
                return false;
            }
        } catch (Exception e) {
            // Any exception, such as one from a null instance or a context that is not an
            // Activity, is printed, and the false result makes the caller stop without a reply.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
