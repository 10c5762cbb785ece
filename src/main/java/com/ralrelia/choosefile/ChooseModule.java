/*
 * Connects a uni-app JS call to a file-choosing screen. chooseMode stores optional sort settings,
 * the options, the callback and this module, then starts MainActivity for a result. onCallBack
 * turns a list of Mulu entries into JSON and sends it through the stored callback, so it must run
 * on the instance that received chooseMode.
 */
package com.ralrelia.choosefile;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralrelia.choosefile.activity.MainActivity;
import com.ralrelia.choosefile.model.Mulu;
import com.ralrelia.choosefile.utils.SortComparator;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Iterator;
import java.util.List;

public class ChooseModule extends UniModule {
    public static JSONObject mOptions;
    public static ChooseModule mInstance;
    public static SortComparator.SortEnum mSortEnum = SortComparator.SortEnum.DESC;
    public static String sortType = "time";

    public static int REQUEST_CODE = 1666;
    private UniJSCallback mCallback;
    //异步
    @UniJSMethod(uiThread = true)
    public void chooseMode(final JSONObject options, final UniJSCallback callback) {
        // sortType changes only for "time" or "size"; any other value keeps the previous one,
        // which starts as "time".
        if (options.getString("sortType") !=null && !options.getString("sortType").isEmpty() && ("time".equals(options.getString("sortType")) || "size".equals(options.getString("sortType")))) {
            this.sortType = options.getString("sortType");
        }
        // Any non-empty value other than exactly "DESC" selects ASC, so "desc" gives ASC; a
        // missing key keeps the previous order.
        if (options.getString("sortEnum") !=null && !options.getString("sortEnum").isEmpty()) {
            if ("DESC".equals(options.getString("sortEnum"))) {
                this.mSortEnum = SortComparator.SortEnum.DESC;
            } else {
                this.mSortEnum = SortComparator.SortEnum.ASC;
            }
        }
        this.mOptions = options;
        this.mCallback = callback;
        // Statics are shared, so a later call replaces the instance that gets results.
        this.mInstance = this;
        Intent intent = new Intent(mWXSDKInstance.getContext(), MainActivity.class);
        intent.putExtra("methods","async");
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
    }

    public void onCallBack(List<Mulu> mList) {
        Iterator<Mulu> it = mList.iterator();
        JSONArray jsonArray = new JSONArray();
        while(it.hasNext()) {
            JSONObject jsonObj = new JSONObject();
            Mulu mulu = it.next();
            mulu.setChecked(false);
            mulu.setDirectory(false);
            mulu.setPathHolp("file://"+mulu.getPath());
            jsonObj.put("name" ,mulu.getName());
            jsonObj.put("size" ,mulu.getSize());
            jsonObj.put("sizeHolp" ,mulu.getSizeHolp());
            jsonObj.put("path" ,mulu.getPath());
            jsonObj.put("pathHolp" ,mulu.getPathHolp());
            jsonObj.put("type" ,mulu.getType());
            jsonObj.put("timestamp" ,mulu.getTimestamp());
            jsonArray.add(jsonObj);
        }
        // flag and msg are always fixed; an empty list gives an empty data array.
        JSONObject datas = new JSONObject();
        datas.put("flag" ,true);
        datas.put("data" ,jsonArray);
        datas.put("msg" ,"ok");
        mCallback.invoke(datas);
    }
}
