/*
 * Lists the device's storage volumes with their sizes as maps of strings. getStorageDevices first
 * checks that primary external storage exists. On Android 10 and above it has addStorageDevice
 * fill a list of StorageDevice entries. It does this by reading each volume's path and description
 * through reflection and querying StatFs. Each entry is then flattened into a map whose sizes are
 * already human-readable strings.
 */
package com.ralrelia.futils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.blankj.utilcode.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageHelper {

    /**
     * Returns an empty list below Android 10 or when primary storage is absent. Any failure during
     * volume enumeration propagates to the caller as an Exception.
     */
    public static List<Map<String, Object>> getStorageDevices(Context context) throws Exception {
        List<StorageDevice> storageDevices = new ArrayList<>();

        // 获取内部存储信息
        File internalStorage = Environment.getExternalStorageDirectory();
        if (internalStorage != null && internalStorage.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addStorageDevice(context, storageDevices);
            }

        }

        List<Map<String, Object>> storageDeviceMaps = new ArrayList<>();

        // 遍历并添加到结果集
        for(StorageDevice dev: storageDevices) {
            Map<String, Object> deviceMap = new HashMap<>();
            deviceMap.put("deviceName", dev.getName());
            deviceMap.put("devicePath", dev.getPath());
            deviceMap.put("totalSpace", dev.getTotalSpace());
            // The usableSpace key carries the used amount (total minus available), while freeSpace
            // carries the available amount.
            deviceMap.put("usableSpace", dev.getUsedSpace());
            deviceMap.put("freeSpace", dev.getFreeSpace());
            storageDeviceMaps.add(deviceMap);
        }

        return storageDeviceMaps;
    }

    // 添加存储设备
    private static void addStorageDevice(Context context, List<StorageDevice> devices) throws Exception {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            // 通过反射调用 getStorageVolumes
            Method getStorageVolumesMethod = StorageManager.class.getMethod("getStorageVolumes");
            Object obj = getStorageVolumesMethod.invoke(storageManager);

            if(obj instanceof List) {
                List<Object> listVolumes = (List<Object>)obj;
                for(Object stgVolume : listVolumes) {
                    // Both methods are looked up on each volume's runtime class, and
                    // getDescription is invoked with the caller's Context.
                    Method storageVolumeGetPath = stgVolume.getClass().getMethod("getPath");
                    Method storageVolumeGetDescription = stgVolume.getClass().getMethod("getDescription",  new Class[] {Context.class});

                    String stgPath = (String)storageVolumeGetPath.invoke(stgVolume);
                    if(!StringUtils.isEmpty(stgPath)) {
                        String description = (String) storageVolumeGetDescription.invoke(stgVolume, context);
                        StatFs statFs = new StatFs(stgPath);

                        // Sizes are block count times block size. Free uses available blocks, so
                        // used is total minus available. For example, 1000 blocks of 4096 bytes
                        // with 250 available gives total 4096000 and used 3072000.
                        long totalBytes = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
                        long freeBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                        String totalSpace = bytesToHumanReadable(totalBytes);
                        String usedSpace = bytesToHumanReadable(totalBytes - freeBytes);
                        String freeSpace = bytesToHumanReadable(freeBytes);

                        devices.add(new StorageDevice(description, stgPath, totalSpace, usedSpace, freeSpace));
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    /**
     * Finds the largest power of 1024 not above bytes and prints one decimal with K, M, G, T, P or
     * E. Values under 1024 print as plain bytes. For example, 1536 gives exp 1 and 1536/1024 =
     * 1.5, so "1.5KB". Formatting uses the default locale, so the decimal separator can vary.
     */
    private static String bytesToHumanReadable(long bytes) {
        if (bytes < 1024) return bytes + "B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f%sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp-1));
    }

    // 存储设备信息实体类
    public static class StorageDevice {
        private String name;
        private String path;
        private String totalSpace;
        private String usedSpace;
        private String freeSpace;

        public StorageDevice(String name, String path, String totalSpace, String usedSpace, String freeSpace) {
            this.name = name;
            this.path = path;
            this.totalSpace = totalSpace;
            this.usedSpace = usedSpace;
            this.freeSpace = freeSpace;
        }


        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public String getTotalSpace() {
            return totalSpace;
        }

        public String getUsedSpace() {
            return usedSpace;
        }

        public String getFreeSpace() {
            return freeSpace;
        }
    }
}
