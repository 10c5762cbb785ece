/*
 * Lets a script caller pick one or more files of any type through the system document picker, and
 * returns a local path, name, MIME type and size for each file. fileSlect checks the read-storage
 * permission, launches a GET_CONTENT intent and registers a listener that removes itself on the
 * first activity result. Each returned URI goes through handleSelectedFiles, which turns it into a
 * filesystem path with handleFileUrl and then measures the file. Based on the provider authority,
 * handleFileUrl either parses the document id, queries the _data column through getDataColumn, or
 * copies the content into the external cache with saveFileFromUri. fileSlectByJs wraps a
 * JSON-style options object so that complete runs after success or fail.
 */
package uts.sdk.modules.hdFilePicker

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.toFixed
import io.dcloud.uts.utsArrayOf

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * In multi-select mode, a URI whose handling throws is logged and skipped, so success can carry
 * fewer entries than were picked, even none. In single-select mode, the same failure calls fail
 * and success is not called.
 */
fun fileSlect(options: InfoOptions) {
    //权限查询
    val context = UTSAndroid.getAppContext();
    // The flag is the grant state at this moment. When the permission still has to be requested,
    // this call gets false and reports the permission failure right away.
    val flag = checkSelfPermission();// 检查储存权限的授权情况并自动申请
    if (context != null && flag) {
        //打开选择文件的Intent
        val INTENT_REQUEST_CODE_GET_FILE_URI = 110
        val intent: Intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")//选择任意类型文件
        // With multiple picks the URIs come back in clipData. A single pick normally arrives in
        // data.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);//选择是否允许多选
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        UTSAndroid.getUniActivity()?.startActivityForResult(intent, INTENT_REQUEST_CODE_GET_FILE_URI);

        // The listener is registered after the picker starts and unregisters itself on its first
        // callback, whatever request code arrives.
        UTSAndroid.onAppActivityResult { requestCode, resultCode, intent ->
            //取消监听
            UTSAndroid.offAppActivityResult();
            //处理结果
            if (requestCode == INTENT_REQUEST_CODE_GET_FILE_URI && resultCode == Activity.RESULT_OK && intent != null) {
                val clipData = intent.clipData
                val fileData = intent.data
                console.log("文件选择器：【clipData】", clipData)
                console.log("文件选择器：【fileData】", fileData)
                //处理结果文件集合
                var selectfiles: UTSArray<UTSJSONObject> = UTSArray<UTSJSONObject>()
                //单/多值判断
                if (clipData != null) {//多选情况下【URI】
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        try {
                            //处理结果
                            val file = handleSelectedFiles(context, uri, options)
                            selectfiles.push(file)
                        } catch (e: Exception) {
                            // 处理异常
                            console.error("handleSelectedFiles-error", e);
                        }
                    }
                }
                // When clipData and data are both set, data is the same file as the clip's item.
                if (clipData == null && fileData != null) {//非多选情况是值【fileData】
                    try {
                        //处理结果
                        val file = handleSelectedFiles(context, fileData, options)
                        selectfiles.push(file)
                    } catch (e: Exception) {
                        //失败的回调
                        console.error("handleSelectedFiles-error", e);
                        options.fail?.invoke(object : UTSJSONObject() {
                            var message: String = "fileselect:fail"
                            var code: Number = 500
                        });
                        return@onAppActivityResult
                    }
                }
                //返回
                options.success?.invoke(object : UTSJSONObject() {
                    var message: String = "success"
                    var code: Number = 200
                    var data: UTSArray<UTSJSONObject> = selectfiles
                });
            } else {
                //取消或失败的回调
                options.fail?.invoke(object : UTSJSONObject() {
                    var message: String = "fileselect:fail cancel"
                    var code: Number = 500
                });
            }
        }
    } else {
        //失败的回调
        options.fail?.invoke(object : UTSJSONObject() {
            var message: String = "fileselect:fail、请检查权限问题"
            var code: Number = 500
        });
    }
}

/**
 * 格式化文件大小
 */
fun handleFileSize(size: Number): String {
    // The thresholds are strict, so a value goes to the next unit once it reaches it. For example,
    // 5 gives "5B", 1024 gives "1.00KB" and 1536 gives "1.50KB".
    return if (numberEquals(size, 0)) {
        "0B"
    } else if (size < 1024) {
        // The UTS plus operator joins the number with the unit string.
        size + "B"
    } else if (size < 1024 * 1024) {
        val result = (size / 1024).toFixed(2)
        "${result}KB"
    } else if (size < 1024 * 1024 * 1024) {
        val result = (size / (1024 * 1024)).toFixed(2)
        "${result}MB"
    } else {
        val result = (size / (1024 * 1024 * 1024)).toFixed(2)
        "${result}GB"
    }
}

fun handleSelectedFiles(context: Context, fileUri: Uri, options: InfoOptions): UTSJSONObject {
    //文件数据处理
    val filePath: String = handleFileUrl(context, fileUri)
    //文件大小
    val fileSize: Number = FileInputStream(filePath).use { it.channel.size() }
    //文件对象
    val fileObj: File = File(filePath)
    //文件类型
    val fileType = context.getContentResolver().getType(fileUri)
    if (fileObj.exists()) {
        //返回选择结果
        return UTSJSONObject(
            Map<String, Any?>(
                utsArrayOf(
                    utsArrayOf("filePath", fileObj.toString()),
                    utsArrayOf("fileName", fileObj.getName()),
                    utsArrayOf("fileType", (fileType ?: "Unknown")),
                    utsArrayOf("fileSize", handleFileSize(fileSize)),
                    utsArrayOf("size", fileSize)
                )
            )
        )
    } else {
        //失败的回调
        options.fail?.invoke(object : UTSJSONObject() {
            var message: String = "fileselect:fail"
            var code: Number = 500
        });
    };
    // 文件不存在时在失败回调之后抛出 NullPointerException
    return null as UTSJSONObject;
}

// Uri转FilePath
fun handleFileUrl(context: Context, uri: Uri): String {
    var filePath = ""
    // Document-provider URIs are routed by authority. Other URIs are routed by scheme.
    if (DocumentsContract.isDocumentUri(context, uri)) {
        if (isExternalStorageDocument(uri)) {
            // The document id must contain a colon; otherwise split[1] throws. For example,
            // "primary:Download/a.txt" becomes the external storage directory plus
            // "/Download/a.txt", and "1234-ABCD:x.pdf" becomes "/storage/1234-ABCD/x.pdf". Only
            // the text between the first and second colon is used.
            val split = DocumentsContract.getDocumentId(uri).split(":")
            console.log(DocumentsContract.getDocumentId(uri), split)
            filePath =
                if ("primary" == split[0]) { // 内部存储
                    Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                } else {// 外部存储
                    "/storage/" + split[0] + "/" + split[1]
                }
        } else if (isDownloadsDocument(uri)) { // 下载内容提供者
            // From Android 10 the content is copied into the cache. Earlier versions parse the
            // document id as a long and look it up under the public downloads URI, and a
            // non-numeric id throws.
            filePath =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 10以上复制文件到缓存
                    saveFileFromUri(context, uri)
                } else {
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLong()
                    )
                    getDataColumn(context, contentUri, null, null)
                }
        } else if (isMediaDocument(uri)) { // 媒体内容提供者
            val split = DocumentsContract.getDocumentId(uri).split(":")
            // The prefix before the colon selects the MediaStore table. "document" on Android 10+
            // is copied instead, leaving contentUri null so no query runs. Any other prefix leaves
            // filePath as "".
            val type = split[0]
            var contentUri: Uri? = null
            if ("image" == type) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if ("video" == type) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if ("audio" == type) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            } else if ("document" == type) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 10以上复制文件到缓存
                    filePath = saveFileFromUri(context, uri)
                }
            }
            if (contentUri != null) {
                val selection = "_id=?"
                // The part after the colon is the row id bound to the "_id=?" selection.
                val selectionArgs = utsArrayOf(
                    split[1]
                )
                filePath = getDataColumn(context, contentUri, selection, selectionArgs)
            }
        }
    } else {
        // For non-document URIs, content URIs are queried directly and file URIs already hold the
        // path. Any other scheme yields "".
        if ("content" == uri.scheme) { // Content 类型
            filePath = getDataColumn(context, uri, null, null)
        } else if ("file" == uri.scheme) { // File 类型
            filePath = uri.path!!
        }
    }
    // An empty string means the URI could not be resolved.
    return filePath
}

/**
 * @return Whether the Uri authority is ExternalStorageProvider 是否外部存储
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
    // Each of these helpers compares the authority string exactly, so a null authority gives
    // false.
    return "com.android.externalstorage.documents" == uri.authority
}

/**
 * @return Whether the Uri authority is DownloadsProvider 是否下载内容提供者
 */
fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.authority
}

/**
 * @return Whether the Uri authority is MediaProvider 是否媒体内容提供者
 */
fun isMediaDocument(uri: Uri):Boolean {
    return "com.android.providers.media.documents" == uri.authority
}

/**
 * @return The value of the _data column, which is typically a file path
 * 获取数据库表中的 _data 列，返回文件路径
 */
fun getDataColumn(
    context: Context, uri: Uri,
    selection: String?, selectionArgs: UTSArray<String>?
): String {
    // "" is returned when the cursor is null, has no rows, or the query throws.
    var filePath = ""
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(column)
    try {
        cursor = context.getContentResolver().query(
            uri,
            projection,
            selection,
            selectionArgs?.toTypedArray(), null
        )
        // Only the first matching row is read.
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            filePath = cursor.getString(columnIndex)
            return filePath
        }
    } catch (e: Throwable) {
        // Errors are only logged, and the function falls through to return "".
        console.log(e)
    } finally {
        cursor?.close()
    }
    return filePath
}

/**
 * Returns the DISPLAY_NAME of the first row, or "" when there is no row. If the column is absent,
 * getColumnIndex gives -1, the read throws, and the catch logs it.
 */
fun getFileName(context: Context,uri: Uri): String {
    var result: String = "";
    // 尝试通过Content Resolver获取文件名
    val cursor = context.getContentResolver().query(uri, arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME), null, null, null)
    try {
        if (cursor !== null && cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
            result = cursor.getString(nameIndex)
            return result
          }
       } catch (e: Throwable) {
        console.error(e)
      } finally {
        cursor?.close()
    }
    return result
}

/**
 * 将文件从uri复制到应用的外部缓存目录下
 *
 * @param uri     文件选择器选择的文件的Uri
 * @return 复制后的文件路径，失败时为空字符串
 */
fun saveFileFromUri(context: Context, uri: Uri): String {
    val contentResolver = context.contentResolver
    // This query only confirms the URI yields at least one row. Its columns are not read.
    var cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
    var savePath = ""
    try {
        if (cursor != null && cursor.moveToFirst()) {
            val fileName = getFileName(context, uri);
            try {
                val inputStream = contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    // The cache subdirectory is named after the current time in milliseconds, so
                    // each copy lands in its own folder.
                    val cache = File(context.getExternalCacheDir()?.absolutePath + '/' + System.currentTimeMillis())
                    if (!cache.exists()) {
                        cache.mkdir()
                    }
                    // File(fileName).name keeps only the last path segment.
                    val file = File(cache.path, File(fileName).name)
                    // The canonical parent must be the cache folder itself. A name such as ".."
                    // resolves outside it and is rejected here.
                    if (file.canonicalFile.parentFile != cache.canonicalFile) {
                        inputStream.close()
                        // The inner catch logs this exception, so the function returns "".
                        throw SecurityException("Invalid file name: " + fileName)
                    }
                    // FileUtils.copy needs Android 10, and both callers reach this only on Android
                    // 10 or later. Both streams are closed by use.
                    inputStream.use { FileOutputStream(file).use { fos -> FileUtils.copy(it, fos) } }
                    savePath = file.absolutePath
                }
            } catch (e: Throwable) {
                console.log(e)
            }
        }
    } finally {
        cursor?.close()
    }
    return savePath
}

/**
 * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it asks the system to
 * show the permission request and returns false. It throws if there is no current activity.
 */
fun checkSelfPermission() = run {
    val REQUEST_READ_EXTERNAL_STORAGE: Number = 1
    var flag = false

    //申请权限
    val requiredPermissions = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE
    );
    //查询权限
    if (ContextCompat.checkSelfPermission(
            UTSAndroid.getUniActivity()!!,
            requiredPermissions[0]
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        flag = true
    } else {
        ActivityCompat.requestPermissions(
            UTSAndroid.getUniActivity()!!,
            requiredPermissions,
            REQUEST_READ_EXTERNAL_STORAGE.toInt()
        )
    }

    // A result listener is registered on every call. It logs the user's answer and writes flag
    // after run has already produced its value.
    UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, permissions, grantResults ->
        if (numberEquals(requestCode, REQUEST_READ_EXTERNAL_STORAGE)) {
            // An empty grantResults array counts as refused.
            if (grantResults.length > 0 && numberEquals(grantResults[0], PackageManager.PERMISSION_GRANTED)) {
                console.log("已获取的权限：" + permissions);
                flag = true;
            } else {
                console.log("拒绝本次申请的权限：" + grantResults);
                flag = false;
            }
        }
    }
    //是否已授权
    flag
}

/**
 * Success and fail are each forwarded and then followed by complete. fileSlect calls only success
 * and fail, so complete runs once through these wrappers.
 */
fun fileSlectByJs(options: InfoOptionsJSONObject) {
    fileSlect(
        InfoOptions(
            { res: Any ->
                options.success?.invoke(res);
                options.complete?.invoke(res);
            },
            { res: Any ->
                options.fail?.invoke(res);
                options.complete?.invoke(res);
            },
            { res: Any ->
                options.complete?.invoke(res);
            }
        )
    )
}
