/*
 * Asks the user for camera, microphone and external-storage write permission through XXPermissions
 * and reports the result to the page's JS callback. The result is a fastjson object with a numeric
 * code and a message. Code 1 means every requested permission was granted. Code 0 covers a denial,
 * or an exception thrown while starting the request, in which case the message is the exception's
 * localized text.
 */
package com.pelsavel.views;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

/***
 * 授权接口
 */
public class StickerInitTool extends UniModule {
    @JSMethod(uiThread = true)
    public void requestPermissions(final JSCallback call) {
        String[] permissionArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        try {
            // The request runs against the host instance's context, and the outcome arrives
            // through this listener rather than as a return value.
            XXPermissions.with(mWXSDKInstance.getContext()).permission(permissionArray).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    if (all) {
                        if (call != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", 1);
                            ret.put("msg", "成功");
                            call.invoke(ret);
                        }
                    }
                }

                @Override
                public void onDenied(List<String> permissions, boolean never) {
                    if (call != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 0);
                        ret.put("msg", "有权限未授权，直播功能将无法使用");
                        call.invoke(ret);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or launching the request are caught here, while
            // denials are reported by onDenied, so the page gets code 0 in both cases.
            if (call != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("msg", e.getLocalizedMessage());
                call.invoke(ret);
            }
        }
    }
}
