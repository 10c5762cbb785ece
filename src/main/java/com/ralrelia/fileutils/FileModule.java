/*
 * Exposes file and storage operations to uni-app JavaScript: permission checks and requests,
 * storage roots, directory listings, file details, text reads and writes, copy, move, delete,
 * rename, zip and unzip. Most methods return a JSONObject built by getResultData, with a "flag"
 * success boolean, a "msg" string and an optional "data" payload; checkPermission and
 * getStorageRootPath return plain values instead. The one shared state is mCallBackApplyStatus,
 * which applyPermission sets and onActivityResult later uses to report the user's choice. Move
 * operations first call the copy method and delete the source only if the copy succeeds; copyDir
 * recurses through itself and copyFile. delDir depends on delAllFile to empty a directory before
 * removing it, and unzipFile checks every entry with isInsideDir before extraction begins.
 */
package com.ralrelia.fileutils;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.ralrelia.futils.FileUtils;
import com.ralrelia.futils.StorageHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Methods annotated with UniJSMethod can be called from JavaScript; those with uiThread=false hand
 * their JSONObject straight back to the caller instead of going through a callback.
 */
public class FileModule extends UniModule {

    /**
     * Keeps the callback from the latest applyPermission call so that onActivityResult, which
     * arrives later as a separate call, can report the result; a second request made before a
     * result arrives replaces the first callback.
     */
    public UniJSCallback mCallBackApplyStatus;

    /**
     *  检测文件读写权限
     */
    @UniJSMethod(uiThread = false)
    public boolean checkPermission(){
        // Returns a bare boolean rather than a getResultData object.
        return FileUtils.fileIoCheckPermission();
    }

    /**
     *  申请文件读写权限
     */
    @UniJSMethod(uiThread = true)
    public void applyPermission(UniJSCallback callback){
        // Stored before delegating so that the callback is already in place when the activity
        // result comes back; the same callback is also passed on to FileUtils.
        mCallBackApplyStatus = callback;
        FileUtils.fileIoApplyPermission(callback, mWXSDKInstance);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first keeps the base module's handling of results intact.
        super.onActivityResult(requestCode, resultCode, data);
        JSONObject res = new JSONObject();
        //Android 11 是 R
        if (requestCode == 1027 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Grant or denial is read from the current all-files-access state after the user
            // returns, not from resultCode.
            if (Environment.isExternalStorageManager()) {
                res.put("flag",true);
            } else {
                res.put("flag",false);
                // A toast is shown only when the user denies; a grant replies silently.
                showToast("您拒绝了读写文件权限！");
            }
            // This uses the callback stored by the most recent applyPermission call, if any.
            if (mCallBackApplyStatus != null) {
                mCallBackApplyStatus.invoke(res);
            }
        }
    }

    /**
     *  获取存储设备列表
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getStorageDevices() {
        try {
            // Any exception from StorageHelper becomes flag=false with the exception's message,
            // and data is left out.
            return getResultData(true, "success", StorageHelper.getStorageDevices(mWXSDKInstance.getContext()));
        }catch (Exception e){
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     *  sdCard 内置sd卡
     */
    @UniJSMethod(uiThread = false)
    public String getStorageRootPath(){
        // When external storage is not mounted, the result is null rather than a JSON error, so
        // callers must check for null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            return null;
        }
    }

    /**
     *  获取目录的文件列表信息
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFileList(String dirPath){
        // The checks run in a fixed order (empty path, missing, not a directory, unreadable), and
        // each has its own message so the caller can tell the cases apart.
        if(StringUtils.isEmpty(dirPath)){
            return getResultData(false, "目录路径不能为空", null);
        }
        List<Map<String, Object>> fileList = new ArrayList<>();
        File directory = new File(dirPath);
        if (!directory.exists()) {
            return getResultData(false, "目录不存在", null);
        }
        if(!directory.isDirectory()){
            return getResultData(false, "该路径不是目录", null);
        }
        if(!directory.canRead()){
            return getResultData(false, "该目录没有读取权限", null);
        }
        // listFiles can still return null after the checks above, for example on an I/O error;
        // that case is only logged, and the caller gets flag=true with an empty list.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Each entry carries the same twelve keys that getFileInfo returns for a single
                // file.
                Map<String, Object> map = new HashMap<>();
                map.put("absPath", file.getAbsolutePath()); // 文件的绝对路径
                // getPath joins dirPath with the name, so the value is relative only when dirPath
                // was relative.
                map.put("path", file.getPath());            // 文件的相对路径
                map.put("name", file.getName());            // 文件的名称
                map.put("isFile", file.isFile());           // 文件是否为普通文件
                map.put("isDir", file.isDirectory());       // 文件是否为目录
                map.put("isHidden", file.isHidden());       // 文件是否为隐藏文件
                map.put("absolute", file.isAbsolute());     // 文件是否为绝对路径
                map.put("parent", file.getParent());        // 文件的父目录
                // File.length gives 0 for a missing file, and its value is unspecified for a
                // directory.
                map.put("size", file.length());             // 文件的大小
                map.put("canRead", file.canRead());         // 文件是否可读
                map.put("canWrite", file.canWrite());       // 文件是否可写
                // lastModified is given in milliseconds since the epoch, or 0 if it cannot be
                // read.
                map.put("lastModified", file.lastModified());// 文件的最后修改时间
                fileList.add(map);
            }
        } else {
            Log.d("DirectoryExplorer", "The directory is empty.");
        }
        return getResultData(true, "success", fileList);
    }

    /**
     *  获取文件的信息
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFileInfo(String filePath){
        // Uses the same guard order as getFileList, except that the path must be a regular file.
        if(StringUtils.isEmpty(filePath)){
            return getResultData(false, "文件路径不能为空", null);
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return getResultData(false, "文件不存在", null);
        }
        if(!file.isFile()){
            return getResultData(false, "该路径不是文件", null);
        }
        if(!file.canRead()){
            return getResultData(false, "该文件没有读取权限", null);
        }
        // data is one map here, not a list.
        Map<String, Object> map = new HashMap<>();
        map.put("absPath", file.getAbsolutePath());             // 文件的绝对路径
        map.put("path", file.getPath());                        // 文件的相对路径
        map.put("name", file.getName());                        // 文件的名称
        map.put("isFile", file.isFile());                       // 文件是否为普通文件
        map.put("isDir", file.isDirectory());                   // 文件是否为目录
        map.put("isHidden", file.isHidden());                   // 文件是否为隐藏文件
        map.put("absolute", file.isAbsolute());                 // 文件是否为绝对路径
        map.put("parent", file.getParent());                    // 文件的父目录
        map.put("size", file.length());                         // 文件的大小
        map.put("canRead", file.canRead());                     // 文件是否可读
        map.put("canWrite", file.canWrite());                   // 文件是否可写
        map.put("lastModified", file.lastModified());           // 文件的最后修改时间
        return getResultData(true, "success", map);
    }

    /**
     *  创建文件
     */
    @UniJSMethod(uiThread = false)
    public JSONObject createFile(JSONObject jsonObject) {
        if (jsonObject == null) {
            return getResultData(false, "参数不能为空", null);
        }
        // A key is rejected only when it is present with an empty value; a missing key passes this
        // check.
        if(jsonObject.containsKey("filePath") && StringUtils.isEmpty(jsonObject.getString("filePath"))){
            return getResultData(false, "文件path路径不能为空", null);
        }
        if(jsonObject.containsKey("fileName") && StringUtils.isEmpty(jsonObject.getString("fileName"))){
            return getResultData(false, "文件名不能为空", null);
        }
        String filePath = jsonObject.getString("filePath");
        String fileName = jsonObject.getString("fileName");
        // The two-argument File constructor joins the parts, so filePath "/sdcard/a" and fileName
        // "b.txt" give /sdcard/a/b.txt.
        File file = new File(filePath, fileName);
        try {
            // Missing parent directories are created first; if mkdirs cannot create them, the
            // FileWriter constructor throws and the catch reports the message.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // append=false truncates, so calling createFile on an existing file empties it rather
            // than failing.
            FileWriter fw = new FileWriter(file, false);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("");
            bw.close();
            fw.close();
            return getResultData(true, "success", null);
        } catch (IOException e) {
            Log.e("FileUtils", "Error occurred while creating file or writing data: ", e);
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     *  写文本文件
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeText(JSONObject jsonObject) {
        if (jsonObject == null) {
            return getResultData(false, "参数不能为空", null);
        }
        if(jsonObject.containsKey("filePath") && StringUtils.isEmpty(jsonObject.getString("filePath"))){
            return getResultData(false, "文件path路径不能为空", null);
        }
        if(jsonObject.containsKey("fileName") && StringUtils.isEmpty(jsonObject.getString("fileName"))){
            return getResultData(false, "文件名不能为空", null);
        }
        // A missing or empty textContent is refused, so writing "" is never allowed here.
        if(StringUtils.isEmpty(jsonObject.getString("textContent"))){
            return getResultData(false, "文本内容不能为空", null);
        }
        String filePath = jsonObject.getString("filePath");
        String fileName = jsonObject.getString("fileName");
        String textContent = jsonObject.getString("textContent");
        // Without the key the write overwrites; with the key, getBooleanValue turns a null value
        // into false.
        boolean append = false;
        if (jsonObject.containsKey("append")){
            append = jsonObject.getBooleanValue("append");
        }
        File file = new File(filePath, fileName);
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // With append=true the text goes after the existing content; in either mode the file
            // is created if it does not exist.
            FileWriter fw = new FileWriter(file, append);
            BufferedWriter bw = new BufferedWriter(fw);
            // The finally block releases the file handle even when write throws, and the exception
            // then reaches the outer catch.
            try {
                bw.write(textContent);
            } finally {
                // Closing bw flushes its buffer into fw; nothing reaches disk until then.
                bw.close();
                fw.close();
            }
            return getResultData(true, "success", null);
        } catch (IOException e) {
            Log.e("FileUtils", "Error occurred while creating file or writing data: ", e);
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     *  读文本文件
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readText(String filePath){
        if(StringUtils.isEmpty(filePath)){
            return getResultData(false, "文件path路径不能为空", null);
        }
        File file = new File(filePath);
        // A missing path and a directory produce the same message.
        if(!file.exists() || !file.isFile()){
            return getResultData(false, "文件不存在或不是文件", null);
        }
        if(!file.canRead()){
            return getResultData(false, "该文件没有读取权限", null);
        }
        try{
            byte[] fileBytes = new byte[0];
            // Files.readAllBytes needs API 26 (O); below that the file is read as a stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fileBytes = Files.readAllBytes(Paths.get(filePath));
            } else {
                fileBytes = FileIOUtils.readFile2BytesByStream(file);
            }
            // The bytes are decoded as UTF-8, and malformed sequences become replacement
            // characters rather than an error.
            return getResultData(true, "success", new String(fileBytes, StandardCharsets.UTF_8));
        }catch (Exception e){
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     *  创建目录
     */
    @UniJSMethod(uiThread = false)
    public JSONObject createDir(String dirPath){
        // exists() is true for both directories and files, which is why one message covers both.
        File folder = new File(dirPath);
        if (folder.exists()) {
            return getResultData(false, "目录已存在或该地址是文件类型", null);
        } else {
            // The flag comes from mkdirs, but msg is "success" in both cases, so callers should
            // read the flag.
            return getResultData(folder.mkdirs(), "success", null);
        }
    }

    /**
     * 删除目录
     */
    @UniJSMethod(uiThread = false)
    public JSONObject delDir(String dirPath){
        try {
            // File.delete removes only empty directories, so the contents go first. A missing path
            // makes delAllFile return at once and delete return false, giving "目录删除失败"; a plain
            // file skips delAllFile's work and is simply deleted.
            delAllFile(dirPath);
            File dir = new File(dirPath);
            boolean deleted = dir.delete();
            return getResultData(deleted, deleted ? "success" : "目录删除失败", null);
        }catch (Exception e) {
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     * 删除文件
     */
    @UniJSMethod(uiThread = false)
    public JSONObject delFile(String filePath){
        try {
            // File.delete also removes an empty directory, so this accepts one as well.
            File file = new File(filePath);
            // delete() reports failure through its return value rather than an exception.
            boolean deleted = file.delete();
            return getResultData(deleted, deleted ? "success" : "文件删除失败", null);
        }catch (Exception e) {
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     * 复制目录
     */
    @UniJSMethod(uiThread = false)
    public JSONObject copyDir(JSONObject jsonObject){
        if(jsonObject == null || jsonObject.isEmpty()){
            return getResultData(false, "参数不能为空", null);
        }
        // Both keys must be present, but their values are not checked for emptiness.
        if(!jsonObject.containsKey("fromDirPath") || !jsonObject.containsKey("toDirPath")){
            return getResultData(false, "源目录和目的目录不能为空", null);
        }
        // 创建源目录和目标目录的File对象
        File sourceDir = new File(jsonObject.getString("fromDirPath"));
        File targetDir = new File(jsonObject.getString("toDirPath"));
        // 检查源目录是否存在和为目录
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            return getResultData(false, "源目录不存在或者不是目录", null);
        }
        // 如果目标目录不存在，则创建目标目录
        if (!targetDir.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be made, the file
            // copies below fail and report it.
            targetDir.mkdirs();
        }
        // 获取源目录下的所有文件和文件夹
        File[] files = sourceDir.listFiles();
        // The last failed copy, if any, becomes this method's result.
        JSONObject failed = null;
        if (files != null) {
            // 遍历并复制所有文件和文件夹
            for (File file : files) {
                // Names are kept under targetDir: copying /a to /b sends the directory /a/x to
                // /b/x through recursion, and /a/x/y.txt then lands at /b/x/y.txt.
                File destFile = new File(targetDir, file.getName());
                if (file.isDirectory()) {
                    // 如果是文件夹，递归调用copyDir方法
                    JSONObject args = new JSONObject();
                    args.put("fromDirPath", file.getAbsolutePath());
                    args.put("toDirPath", destFile.getAbsolutePath());
                    // Recursive calls go through the same JSON interface, so a failure in a
                    // subdirectory comes back as a flag=false object.
                    JSONObject result = copyDir(args);
                    if (!result.getBooleanValue("flag")) {
                        failed = result;
                    }
                } else {
                    // 如果是文件，则调用copyFile方法
                    JSONObject args = new JSONObject();
                    args.put("fromFilePath", file.getAbsolutePath());
                    args.put("toFilePath", destFile.getAbsolutePath());
                    // No "overlay" key is passed, so existing destination files are overwritten.
                    JSONObject result = copyFile(args);
                    if (!result.getBooleanValue("flag")) {
                        failed = result;
                    }
                }
            }
        }
        // Copying goes on after a failure, so a failed result can still leave a partial copy in
        // targetDir.
        return failed != null ? failed : getResultData(true, "success", null);
    }

    /**
     * 移动目录
     */
    @UniJSMethod(uiThread = false)
    public JSONObject moveDir(JSONObject jsonObject){
        try {
            // The source is deleted only after copyDir reports that every file was copied.
            JSONObject copyResult = copyDir(jsonObject);
            // 复制失败时不删除源目录
            if (!copyResult.getBooleanValue("flag")) {
                return copyResult;
            }
            // If the copy succeeded but this delete fails, the data exists at both paths and the
            // delete error is returned.
            return delDir(jsonObject.getString("fromDirPath"));
        }catch (Exception e) {
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     * 复制文件
     */
    @UniJSMethod(uiThread = false)
    public JSONObject copyFile(JSONObject jsonObject){
        if(jsonObject == null || jsonObject.isEmpty()){
            return getResultData(false, "参数不能为空", null);
        }
        // Presence of the keys is all that is checked; the values themselves are not validated.
        if(!jsonObject.containsKey("fromFilePath") || !jsonObject.containsKey("toFilePath")){
            return getResultData(false, "原路径和目的路径不能为空", null);
        }
        File sourceFile = new File(jsonObject.getString("fromFilePath"));
        File destFile = new File(jsonObject.getString("toFilePath"));
        // 检查原路径
        if (!sourceFile.exists()){
            return getResultData(false, "源文件不存在", null);
        }
        if (!sourceFile.isFile()) {
            return getResultData(false, "源文件不是文件", null);
        }
        if (!sourceFile.canRead()){
            return getResultData(false, "源文件无法读取", null);
        }
        //  目的路径存在配置
        if (!destFile.getParentFile().exists()){
            // The parent directory of the destination is created on demand, and the result of
            // mkdirs is not checked.
            destFile.getParentFile().mkdirs();
        }
        if (destFile.exists()){
            // When "overlay" is true, an existing destination is kept and the call reports
            // flag=false, as nothing was copied. When "overlay" is absent or false, the old file is
            // deleted and the copy overwrites it.
            if(jsonObject.containsKey("overlay") && jsonObject.getBooleanValue("overlay")){
                /// 文件已存在，不覆盖跳过
                return getResultData(false, "文件已存在，已跳过", null);
            }else{
                // The return value of delete is ignored; if the old file remains, opening the
                // output stream below truncates it anyway.
                destFile.delete();
            }
        }
        // try-with-resources closes both streams on every exit, including the early returns from
        // the catch blocks.
        try (FileInputStream inputStream = new FileInputStream(sourceFile);
             FileOutputStream outputStream = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file and, with a non-empty buffer, at least one byte
            // otherwise, so the loop stops only at the end; the copy goes 1024 bytes at a time.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            return getResultData(true, "success", null);
        } catch (FileNotFoundException e) {
            return getResultData(false, "文件文找到："+e.getMessage(), null);
        } catch (IOException e) {
            return getResultData(false, "文件复制错误："+e.getMessage(), null);
        }
    }

    /**
     * 移动文件
     */
    @UniJSMethod(uiThread = false)
    public JSONObject moveFile(JSONObject jsonObject){
        try {
            // The source is deleted only when copyFile reports that the file was copied.
            JSONObject copyResult = copyFile(jsonObject);
            // 复制失败时不删除源文件
            if (!copyResult.getBooleanValue("flag")) {
                return copyResult;
            }
            // delFile's result becomes the move's result, so a failed delete leaves the file at
            // both paths while reporting flag=false.
            return delFile(jsonObject.getString("fromFilePath"));
        }catch (Exception e) {
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     * 重命名文件或者目录
     */
    @UniJSMethod(uiThread = false)
    public JSONObject renameFile(JSONObject jsonObject){
        if(jsonObject == null || jsonObject.isEmpty()){
            return getResultData(false, "参数不能为空", null);
        }
        if(!jsonObject.containsKey("oldPath") || !jsonObject.containsKey("newPath")){
            return getResultData(false, "原路径或新路径不能为空", null);
        }

        File oldFile = new File(jsonObject.getString("oldPath"));
        File newFile = new File(jsonObject.getString("newPath"));

        if (!oldFile.exists()) {
            return getResultData(false, "源路径或文件不存在", null);
        }

        // 使用renameTo方法尝试移动/重命名文件
        boolean success = oldFile.renameTo(newFile);
        if (success) {
            return getResultData(true, "success", null);
        } else {
            return getResultData(false, "文件重命名失败", null);
        }
    }

    /**
     * 文件或目录压缩
     */
    @UniJSMethod(uiThread = false)
    public JSONObject zipFile(JSONObject jsonObject){
        if(jsonObject == null || jsonObject.isEmpty()){
            return getResultData(false, "参数不能为空", null);
        }
        if(!jsonObject.containsKey("srcFilePath") || !jsonObject.containsKey("zipFilePath")){
            return getResultData(false, "源路径或压缩包路径不能为空", null);
        }
        String srcFilePath = jsonObject.getString("srcFilePath");
        String zipFilePath = jsonObject.getString("zipFilePath");
        File srcFile = new File(srcFilePath);
        if (!srcFile.exists()) {
            return getResultData(false, "源路径或文件不存在", null);
        }
        try {
            // Any exception ZipUtils throws is caught and returned as its message with flag=false.
            boolean result = ZipUtils.zipFile(srcFilePath,zipFilePath);
            return getResultData(result, result ? "success" : "fail", null);
        }catch (Exception e){
            return getResultData(false, e.getMessage(), null);
        }
    }

    /**
     * 解压压缩包
     */
    @UniJSMethod(uiThread = false)
    public JSONObject unzipFile(JSONObject jsonObject){
        if(jsonObject == null || jsonObject.isEmpty()){
            return getResultData(false, "参数不能为空", null);
        }
        if(!jsonObject.containsKey("zipFilePath") || !jsonObject.containsKey("destDirPath")){
            return getResultData(false, "压缩包路径或目的路径不能为空", null);
        }
        String zipFilePath = jsonObject.getString("zipFilePath");
        String destDirPath = jsonObject.getString("destDirPath");
        File zipFile = new File(zipFilePath);
        if (!zipFile.exists()) {
            return getResultData(false, "压缩包不存在", null);
        }
        try {
            File destDir = new File(destDirPath);
            // Every entry is checked in a full first pass before extraction, so one entry that
            // resolves outside destDir, such as a name starting with "../", rejects the whole
            // archive with nothing written. The ZipFile is closed before ZipUtils opens the
            // archive again.
            try (ZipFile zip = new ZipFile(zipFile)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String entryName = entries.nextElement().getName();
                    if (!isInsideDir(destDir, entryName)) {
                        return getResultData(false, "压缩包条目路径超出目的目录：" + entryName, null);
                    }
                }
            }
            // data is the list of files that ZipUtils reports it extracted.
            List<File> files = ZipUtils.unzipFile(zipFilePath,destDirPath);
            return getResultData(true, "success", files);
        }catch (Exception e){
            return getResultData(false, e.getMessage(), null);
        }
    }



    /**
     *  删除指定文件夹下所有文件
     *  path 文件夹完整绝对路径
     */
    public void  delAllFile (String path) {
        // Not annotated, so it is not callable from JavaScript. It empties a directory but leaves
        // the directory itself, and it returns quietly for a missing path or a plain file.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            return;
        }

        // list() returns bare names, so each one is joined to path.
        String[] tempList = file.list();
        for (int i = 0; i < tempList.length; i++) {
            File temp;
            // The separator check avoids a doubled separator: "/sdcard/a/" plus "b" and
            // "/sdcard/a" plus "b" both give /sdcard/a/b.
            if(path.endsWith(File.separator)){
                temp = new File(path + tempList[i]);
            }else{
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                // The result of delete is ignored; a file that cannot be removed stays, and
                // deleting its directory later then fails.
                temp.delete();
            }

            // A subdirectory is emptied by recursion and then removed through delDir, which calls
            // delAllFile again on the now empty directory before deleting it.
            if (temp.isDirectory()) {
                //先删除文件夹里面的文件
                delAllFile(path + "/" + tempList[i]);
                //再删除空文件夹
                this.delDir(path + "/" + tempList[i]);
            }
        }
    }

    private static boolean isInsideDir(File dir, String entryName) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, so the comparison uses
        // real locations: with base /data/out, the entry "../x" resolves to /data/x and is
        // rejected.
        String base = dir.getCanonicalPath();
        String target = new File(dir, entryName).getCanonicalPath();
        // Adding the separator stops a sibling such as /data/outside from passing as a prefix
        // match of /data/out.
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * The "data" key is left out when data is null, so callers must check whether it is present
     * rather than expect a null value.
     */
    private JSONObject getResultData(boolean flag, String msg, Object data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("flag", flag);
        jsonObject.put("msg", msg);
        if (data!= null){
            jsonObject.put("data", data);
        }
        return jsonObject;
    }

    private void showToast(String msg) {
        // Uses the SDK instance's context; onActivityResult, the only caller, runs on the main
        // thread, where Toast must be shown.
        Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
