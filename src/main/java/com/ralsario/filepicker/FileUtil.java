/*
 * Turns content and document URIs that a user picked into local file paths, mostly by copying
 * their bytes into the app's external cache directory, and describes files as JSON objects.
 * Picking starts in one of two places. showAppDataFilePicker opens NativePageActivity on a tree
 * URI built for an app's Android/data folder, and requestSecurityScope asks the system tree picker
 * for lasting access to that folder. getAbsolutePathFromUri routes by authority and scheme through
 * getFile_aboveSdk21 into saveFileToTempDir and saveFileToPath, while handleFileUrl maps document
 * IDs to paths directly or through the _data column and copies with saveFileFromUri only on
 * Android 10 and above. buildFileInfo joins getMimeType, getReadableFileSize and the image or
 * video metadata helpers into one object; all methods are static and share no state.
 */
package com.ralsario.filepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Objects;

public class FileUtil {

    /**
     * 调用选择文件的原生UI
     * @param packageName  /storage/emulated/0/Android/data/{packageName}
     * @param requestid 选择文件返回的数据
     */
    public static void showAppDataFilePicker(Context context,String packageName,int requestid){
        // The tree URI needs only the package name, so it is built before the context check; it
        // travels as a string extra that NativePageActivity turns back into a Uri.
        Uri tempUri = getAppDataUriByPackageName(packageName);
        // With a null context nothing starts and no result comes back for requestid; a non-null
        // context must be an Activity or the cast below throws ClassCastException.
        if (context != null){
            Intent intent = new Intent(context,NativePageActivity.class);
            intent.putExtra("filePath",tempUri.toString());
            ((Activity) context).startActivityForResult(intent, requestid);
        }
    }

    /**
     * 根据包名返回工作区域uri
     * @return uri
     */
    private static Uri getAppDataUriByPackageName(String packageName){
        // The storage prefix is fixed to the primary volume and removed again below, so only the
        // relative part ends up in the URI.
        String androidDataPath = "/storage/emulated/0/Android/data/";
        // 总包名
        String packagePath = androidDataPath + packageName;
        // 相对路径
        String path = packagePath.replace("/storage/emulated/0/", "");
        // 生成对应的URI
        String encodedPath = path.replace("/", "%2F");
        // External-storage tree IDs take the form volume:relative-path, so primary%3A is the
        // encoded "primary:" prefix; for package com.example.demo, Android/data/com.example.demo
        // becomes Android%2Fdata%2Fcom.example.demo, with only slashes encoded.
        String pre = "content://com.android.externalstorage.documents/tree/primary%3A";
        return Uri.parse(pre + encodedPath);
    }

    /**
     * @param requestid 申请权限获取返回的数据
     * @param packageName /storage/emulated/0/Android/data/{packageName}
     */
    public static void requestSecurityScope(Context context,String packageName,int requestid) {
        // The same Android/data tree URI as in showAppDataFilePicker becomes the starting folder
        // of the system picker; the chosen tree comes back to the calling Activity under
        // requestid.
        Uri uri = getAppDataUriByPackageName(packageName);
        // 弹窗申请权限
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The flags ask for read and write access that can be persisted and that covers every
        // document under the chosen tree, not only its root.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // 选择文件的初始位置 uri 默认打开的时Android/data/{packageName}
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentFile.fromTreeUri(context, uri).getUri());
        ((Activity) context).startActivityForResult(intent, requestid);
    }

    /**
     * @return 文件绝对路径
     */
    public static String getAbsolutePathFromUri(Context context, Uri selectedFileUri) {
        // A null URI returns null at once, before any logging or querying.
        if (null == selectedFileUri) {
            return null;
        }
        // These log lines show the URI parts that decide the branch below: the authority for
        // document URIs, the scheme for the rest.
        Log.d("FileUtil", "selectedFileUri-toString" + selectedFileUri);
        Log.d("FileUtil", "selectedFileUri-getPath" + selectedFileUri.getPath());
        Log.d("FileUtil", "selectedFileUri-getAuthority" + selectedFileUri.getAuthority());
        Log.d("FileUtil", "selectedFileUri-getScheme" + selectedFileUri.getScheme());
        // Both branches currently reach the same copy logic; a URI it cannot resolve gives null.
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = getFile_aboveSdk29(context, selectedFileUri);
        } else {
            file = getFile_aboveSdk21(context, selectedFileUri);
        }
        // Document URIs are resolved by copying, so their path lies in the external cache
        // directory; plain content URIs give the provider's _data path and file URIs their own
        // path.
        return file != null ? file.getAbsolutePath() : null;
    }

    public static String handleFileUrl(Context context,Uri uri){
        // The empty default is what comes back for document URIs from other authorities and for
        // schemes other than content and file.
        String picPath = "";
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)){
                //由外部储存管理的文档：外部存储器，如SDcard等。
                // ExternalStorageProvider
                String docId = DocumentsContract.getDocumentId(uri);
                // External-storage IDs split on the colon, e.g. primary:Download/a.txt gives
                // primary and Download/a.txt and maps under the external storage directory, while
                // a volume such as 1234-5678 maps to /storage/1234-5678/ plus the rest.
                String[] divide = docId.split(":");
                Log.d("FileUtil", docId + " " + divide);
                String type = divide[0];
                if ("primary".equals(type))
                    picPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + divide[1];
                else
                    picPath ="/storage/" + type + "/" + divide[1];
                return picPath;
            }else if (isDownloadsDocument(uri)) {
                //下载目录：下载管理器
                // DownloadsProvider
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and above the downloads branch copies the content into the
                    // cache instead of querying _data.
                    picPath = saveFileFromUri(context, uri);
                    return picPath;
                }else {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Below Android 10 the document ID is appended to the public downloads URI and
                    // that row's _data column is read; requireNonNull turns a missing ID into a
                    // NullPointerException here.
                    Uri contentUri = Uri.withAppendedPath(Uri.parse("content://downloads/public_downloads"), Objects.requireNonNull(docId));
                    picPath = getDataColumn(context, contentUri, null, null);
                    return picPath;
                }
            }else if (isMediaDocument(uri)) {
                //多媒体文件：图片、视频、多媒体
                //MediaProvider
                String docId = DocumentsContract.getDocumentId(uri);
                // Media IDs have the form type:rowId, e.g. image:42, where the type picks the
                // MediaStore table and 42 becomes the _id selection argument.
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }else if ("document".equals(type)) {
                    // Android 10及以上的处理文档资源
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        picPath = saveFileFromUri(context, uri);
                        return picPath;
                    }
                    // Below Android 10 a document-type media ID gives an empty path.
                    return "";
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                // Any type other than image, video, audio or document leaves contentUri null, so
                // the empty default is returned.
                if (contentUri != null) {
                    picPath = getDataColumn(context, contentUri, selection, selectionArgs);
                }
                return picPath;
            }
        } else {
            // Non-document URIs are resolved by scheme: content through the _data column, file by
            // taking its path as is.
            if ("content".equals(uri.getScheme())) {
                //Media
                picPath =getDataColumn(context, uri, null, null);
                return picPath;
            }else if ("file".equals(uri.getScheme())) {
                picPath =uri.getPath();
                return picPath;
            }
        }
        return picPath;
    }

    /**
     * 处理Android 10以上 Media文件资源的读取复制到本地缓存
     * @return 缓存Path
     */
    public static String saveFileFromUri(final Context context, final Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // 打开源文件流
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // The row check only confirms that the provider knows the URI; the cursor closes right
        // away and the name and bytes are fetched by separate calls.
        boolean hasRow = cursor != null && cursor.moveToFirst();
        if (cursor != null) cursor.close();
        if(hasRow){
            // 获取文件名
            String displayName = lastPathSegment(getFileName(context, uri));
            try (InputStream inputStream = resolver.openInputStream(uri)) {
                if (inputStream != null) {
                    // Each call makes a new subdirectory named by the current millisecond time, so
                    // the copy keeps its display name without clashing with copies made at another
                    // millisecond.
                    File cacheDir = new File(Objects.requireNonNull(context.getExternalCacheDir()).getAbsolutePath() + "/" + System.currentTimeMillis());
                    if (!cacheDir.exists())
                        cacheDir.mkdir();
                    File cacheFile = new File(cacheDir.getPath(),displayName);
                    //指定要写入的缓存目录文件的输出流
                    try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                        // FileUtils.copy exists only from Android 10; handleFileUrl calls this
                        // method only inside its Android 10 checks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            FileUtils.copy(inputStream, fos);
                        }
                    }
                    // The path is returned after both streams have closed; an exception while
                    // opening or copying is logged and falls through to the empty result.
                    return cacheFile.getAbsolutePath();
                }
            } catch (Exception e) {
                Log.e("FileUtil",Objects.requireNonNull(e.getMessage()));
            }
        }
        // An empty string, not null, signals no row, no stream or a failed copy.
        return "";
    }

    /**
     * 获取文件的真实名称
     */
    public static String getFileName(Context context, Uri uri) {
        // Only the display-name column is requested; the first row's value is returned as is,
        // while no row or a query error gives an empty string.
        String[] projection = new String[]{OpenableColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if(cursor.moveToFirst()){
                    int index = cursor.getColumnIndex(projection[0]);
                    return cursor.getString(index);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            } finally {
                // The finally block closes the cursor on both return paths and on error.
                cursor.close();
            }
        }
        return "";
    }

    /**
     * 通过URI获取对应文件在存储侧的真实路径
     * @return 文件真实路径
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        // _data is the MediaStore column that holds a file system path.
        String column = "_data";
        String[] projection = {column};
        try {
            // Any exception, such as a provider without a _data column making
            // getColumnIndexOrThrow throw, is logged and gives an empty string; a query with no
            // rows also gives an empty string.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e("FileUtil",Objects.requireNonNull(e.getMessage()));
            return "";
        } finally {
            if(cursor!=null) cursor.close();
        }
        return "";
    }


    //版本适配
    private static File getFile_aboveSdk29(Context context, Uri selectedFileUri) {
        return getFile_aboveSdk21(context, selectedFileUri);
    }

    private static File getFile_aboveSdk21(Context context, Uri selectedFileUri) {
        // Document URIs from the three known providers are all copied to the external cache; the
        // authority checks only choose the log line, and any other document authority gives null.
        if (DocumentsContract.isDocumentUri(context, selectedFileUri)) {
            if (isExternalStorageDocument(selectedFileUri)) {
                Log.d("FileUtil","isExternalStorageDocument");
                return saveFileToTempDir(context, selectedFileUri);
            } else if (isDownloadsDocument(selectedFileUri)) {
                Log.d("FileUtil","isDownloadsDocument");
                return saveFileToTempDir(context, selectedFileUri);
            } else if (isMediaDocument(selectedFileUri)) {
                Log.d("FileUtil","isMediaDocument");
                return saveFileToTempDir(context, selectedFileUri);
            }
            return null;
        }else{
            Log.d("FileUtil","非SAF");
            // The scheme check here ignores case, unlike the one in handleFileUrl.
            if ("content".equalsIgnoreCase(selectedFileUri.getScheme())) {
                String data = queryColumnData(context, selectedFileUri, "_data",null,null);
                // No row or a null _data value gives null.
                return data != null ? new File(data) : null;
            }else if ("file".equalsIgnoreCase(selectedFileUri.getScheme())) {
                // A file URI maps straight to its path, with no copy and no existence check.
                return new File(selectedFileUri.getPath());
            }
        }
        return null;
    }
    /**
     * These compare the URI authority with those of the platform's external-storage, downloads and
     * media document providers.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    /**
     * Unlike getDataColumn, query exceptions propagate from here and no row gives null instead of
     * an empty string; try-with-resources closes the cursor in both cases.
     */
    private static String queryColumnData(Context context,Uri uri,String column, String selection, String[] selectionArgs){
        String[] projection = {column};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            } else {
                Log.d("FileUtil", "getDataColumn: fail");
            }
        }
        return null;
    }
    /**
     * Each requested column of the first row is stored as a string under its own name; with no row
     * the object stays empty, and a missing column throws from getColumnIndexOrThrow.
     */
    private static JSONObject queryColumnsData(Context context, Uri uri, String[] columns, String selection, String[] selectionArgs){
        JSONObject data = new JSONObject();
        try (Cursor cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (String s : columns) {
                    int columnIndex = cursor.getColumnIndexOrThrow(s);
                    Log.d("FileUtil", s + ":" + cursor.getString(columnIndex));
                    data.put(s, cursor.getString(columnIndex));
                }
            } else {
                Log.d("FileUtil", "queryColumnsData: Query failed");
            }
        }
        return data;
    }

    /**
     * Copies the content behind uri into targetFile, which serves as a directory, and returns the
     * new file or null.
     */
    public static File saveFileToPath(Context context,Uri uri,File targetFile){
        String path = targetFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // "_display_name" is the same column as OpenableColumns.DISPLAY_NAME; lastPathSegment then
        // strips any directory parts from the value.
        JSONObject data = queryColumnsData(context, uri,new String[]{"_display_name"},null,null);
        String displayName = lastPathSegment(data.getString("_display_name"));
        try (InputStream is = resolver.openInputStream(uri)) {
            if (is == null) {
                Log.d("FileUtil", "is is null");
                return null;
            }
            File newFileDir = new File(path);
            long fileTimeStamp = System.currentTimeMillis();
            // The copy is named timestamp_displayName, e.g. report.pdf copied at millisecond value
            // 123 becomes 123_report.pdf, so copies of one file made at different milliseconds
            // stay apart.
            File newFile = new File(newFileDir.getPath(),fileTimeStamp+"_"+displayName);
            try (FileOutputStream os = new FileOutputStream(newFile)) {
                // Bytes move in 1 KB chunks until read returns -1, which works on every API level,
                // unlike the FileUtils.copy path.
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
            }
            return newFile;
        } catch (IOException e){
            Log.d("FileUtil", e.toString());
        }
        return null;
    }
    /**
     * getExternalCacheDir must be non-null here, because saveFileToPath calls getAbsolutePath on
     * the target first.
     */
    public static File saveFileToTempDir(Context context,Uri uri){
        return saveFileToPath(context,uri,context.getExternalCacheDir());
    }

    /**
     * new File(name).getName() keeps the text after the last separator, e.g. a/b/c.txt gives
     * c.txt; null passes straight through.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * 由字节为单位的size转为可读的 KB MB GB
     */
    public static String getReadableFileSize(long size) {
        // Sizes of zero or less print as 0 B, which also keeps the log10 call below away from zero
        // and negative input.
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is the whole part of log base 1024 of size: for 1536 bytes,
        // log10(1536)/log10(1024) is about 1.06, so index 1 and 1536/1024 = 1.5 give "1.5 KB";
        // 1023 bytes gives index 0 and "1,023 B".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        // The pattern groups thousands and keeps at most one decimal, dropping a trailing .0.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        return decimalFormat.format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];
    }
    public static JSONObject buildFileInfo(Context context, File file) {
        // A file that doesn't exist gives null instead of an info object.
        if (!file.exists()) {
            return null;
        }
        String path = file.toString();
        String fileName = file.getName();
        long fileSize = file.length();
        int lastDotIndex = fileName.lastIndexOf(".");
        String extension = "";
        if (lastDotIndex != -1) {
            extension = fileName.substring(lastDotIndex + 1);
        }
        String mimeType = getMimeType(context, Uri.fromFile(file));
        String fileReadable = getReadableFileSize(fileSize);
        JSONObject fileInfo = new JSONObject();
        fileInfo.put("fileName", fileName);
        fileInfo.put("filePath", path);
        fileInfo.put("fileSize", fileSize);
        fileInfo.put("fileReadable", fileReadable);
        fileInfo.put("fileType", mimeType);

        // Image types get width and height under "dimensions"; Uri.fromFile gives a file URI, so
        // getImageOrVideoDimensions takes its BitmapFactory branch.
        if(null != mimeType && mimeType.startsWith("image/")){
            JSONObject imageInfo = getImageOrVideoDimensions(context,Uri.fromFile(file));
            fileInfo.put("dimensions", imageInfo);
        }

        // Video types fill the same "dimensions" key with duration, width and height; the two
        // prefixes can't both match, so the key is set at most once.
        if(null != mimeType && mimeType.startsWith("video/")){
            JSONObject videoInfo = getVideoInfo(context,Uri.fromFile(file));
            fileInfo.put("dimensions", videoInfo);
        }

        return fileInfo;
    }
    /**
     * The resolver's type wins; otherwise the extension is cut from the URI string and
     * lower-cased, e.g. PHOTO.JPG gives jpg and image/jpeg, and an unknown or missing extension
     * leaves null.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }
    /**
     * Values stay strings from the retriever: duration in milliseconds, added when present, and
     * width and height only as a pair; on any exception the object keeps whatever keys were
     * already set.
     */
    public static JSONObject getVideoInfo(Context context, Uri uri) {
        JSONObject videoInfo = new JSONObject();
        try {
            if (uri != null && uri.getScheme() != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (null != duration) videoInfo.put("duration",duration);
                    if (null != width && null != height){
                        videoInfo.put("width",width);
                        videoInfo.put("height",height);
                    }
                } finally {
                    // release runs even when setDataSource throws, freeing the retriever's native
                    // resources.
                    retriever.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoInfo;
    }

    /**
     * Content URIs read WIDTH and HEIGHT from the provider's first row, and file URIs decode only
     * the image header; other schemes or failures give an empty object.
     */
    public static JSONObject getImageOrVideoDimensions(Context context, Uri uri) {
        JSONObject dimensions = new JSONObject();
        try {
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content")) {
                String[] projection = {
                        MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT
                };
                try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int widthIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH);
                        int heightIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT);
                        int width = cursor.getInt(widthIndex);
                        int height = cursor.getInt(heightIndex);
                        dimensions.put("width",width);
                        dimensions.put("height",height);
                    }
                }
            } else if(uri != null && uri.getScheme() != null && uri.getScheme().equals("file")){
                String filePath = uri.getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile fill outWidth and outHeight without
                // allocating pixels; a file it can't decode leaves both at -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                int width = options.outWidth;
                int height = options.outHeight;
                dimensions.put("width", width);
                dimensions.put("height", height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dimensions;
    }

}
