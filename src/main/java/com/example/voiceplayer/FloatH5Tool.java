/*
 * Uni-app module that lets script show a draggable floating window, over other apps, holding a
 * WebView that loads a given page. show stores the URL and dp size, asks for the overlay
 * permission, and on grant showGlobalWindow builds the window on the application saved by InitSDk.
 * A tap on the window fires the script callback set through onListenClick. startAni and stopAni
 * spin the WebView through the shared aniSet, and destroy tears down the window and WebView. All
 * methods share one easyWindow/mWebView pair, which each granted show replaces.
 */
package com.example.voiceplayer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.window.EasyWindow;
import com.hjq.window.draggable.SpringDraggable;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.List;

public class FloatH5Tool extends UniDestroyableModule {

    /**
     * Null until the first window is built; hidden() recycles the window but leaves this field
     * set.
     */
    private EasyWindow easyWindow;
    private String h5Url;
    /**
     * Fired with true on every window tap; invokeAndKeepAlive keeps it usable for the next tap.
     */
    private JSCallback onClickListen;
    /**
     * Assigned before easyWindow in showGlobalWindow, so whenever easyWindow is non-null this is
     * non-null too, which the destroy calls rely on.
     */
    private WebView mWebView;
    private AnimatorSet aniSet;
    /**
     * Sizes in dp as given to show(); dip2px turns them into pixels when the window is built.
     */
    private int mWidth;
    private int mHeight;
    @JSMethod(uiThread = true)
    public void onListenClick(JSCallback onClickListen){
        this.onClickListen = onClickListen;
    }

    public void showGlobalWindow(Application mApplication) {
        try {
            // Only one window is kept: any earlier one is recycled, and its WebView destroyed, before
            // a new one is built.
            if(easyWindow != null){
                EasyWindow.recycleAll();
                mWebView.destroy();
            }
            // The layout is inflated with the module's context, while the window itself is
            // attached to the application passed in.
            View view = LayoutInflater.from(mWXSDKInstance.getContext()).inflate(R.layout.view_h5_float,null);
            mWebView = view.findViewById(R.id.webview);
            initSettings(mWebView.getSettings());
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            // show() may store null here, which leaves the WebView with no page.
            if(h5Url != null){
                mWebView.loadUrl(h5Url);
            }

            // The window starts at the bottom-right corner with a Y offset of 200 and springs back
            // after dragging.
            easyWindow =  EasyWindow.with(mApplication)
                    // 设置宽
                    .setWidth(dip2px(mWXSDKInstance.getContext(),mWidth))
                    // 设置高
                    .setHeight(dip2px(mWXSDKInstance.getContext(), mHeight))
                    .setContentView(view)
                    .setGravity(Gravity.END|Gravity.BOTTOM)
                    .setYOffset(200)
                    // 设置弹簧回弹拖拽
                    .setDraggable(new SpringDraggable(0))
                    .setOnClickListener(new EasyWindow.OnClickListener<View>() {
                        @Override
                        public void onClick(@NonNull EasyWindow<?> easyWindow, View view) {
                            if(onClickListen != null){
                                // invokeAndKeepAlive lets the same script callback fire again on
                                // later taps.
                                onClickListen.invokeAndKeepAlive(true);
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Any failure while building is only logged under the devlog tag; script gets no error
            // back.
            Log.e("devlog","错误"+ e.getLocalizedMessage());
        }
    }


    /**
     * Rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5, cast to 38.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Script and DOM storage are on; local files may load but file URLs may not reach other
     * origins, and HTTPS pages may pull in HTTP content.
     */
    private void initSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);//支持js
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        // 文件URL不允许跨域访问
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    }

    /**
     * URL and size are saved before asking, because the grant callback reads them from the fields;
     * on denial only a toast is shown and any current window stays.
     */
    @JSMethod(uiThread = true)
    public void show(String h5Url,int mWidth,int mHeight) {
        this.h5Url = h5Url;
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        XXPermissions.with(mWXSDKInstance.getContext())
                .permission(Permission.SYSTEM_ALERT_WINDOW)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        showGlobalWindow(InitSDk.mApplication);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        Toast.makeText(mWXSDKInstance.getContext(), "请先授予悬浮窗权限", Toast.LENGTH_LONG).show();

                    }
                });

    }

    /**
     * EasyWindow.recycleAll is static, so it is not limited to this module's window; the WebView,
     * the animation and the fields are left as they are.
     */
    @JSMethod(uiThread = true)
    public void hidden() {
        EasyWindow.recycleAll();
    }

    @JSMethod(uiThread = true)
    public void startAni(long time){

        // Does nothing until a granted show call built a window; the rotation acts on the whole
        // WebView.
        if(easyWindow == null){
            return;
        }
        easyWindow.getContentView().setBackgroundColor(Color.TRANSPARENT);
        //创建ObjectAnimator对象，并指定动画类型为ROTATION，表示这是一个旋转动画
        if(this.aniSet != null){
            this.aniSet.cancel();
        }
        // A non-positive time means 600 ms per full turn.
        if(time <= 0){
            time = 600;
        }
        ObjectAnimator mShowAnim1 = ObjectAnimator.ofFloat(mWebView, "rotation", 0.0f, 360.0f);
        //动画持续时间
        mShowAnim1.setDuration(time);
        //设置为线性插值器
        mShowAnim1.setInterpolator(new LinearInterpolator());
        //-1的时候表示无限次重复
        mShowAnim1.setRepeatCount(-1);
        //重复模式
        mShowAnim1.setRepeatMode(ValueAnimator.RESTART);
        //开始时延迟0ms
        mShowAnim1.setStartDelay(0);
        // The set is kept in a field so stopAni, destroy and the next startAni can cancel it.
        this.aniSet = new AnimatorSet();
        this.aniSet.playTogether(mShowAnim1);
        this.aniSet.start();

    }

    @JSMethod(uiThread = true)
    public void stopAni(){
        if(this.aniSet != null){
            // cancel() stops at the current angle; the view is not turned back to 0.
            this.aniSet.cancel();
        }
    }
    /**
     * Unlike hidden(), this recycles only this module's window and also destroys its WebView.
     */
    @Override
    public void destroy() {
        stopAni();
        if(easyWindow != null){
            easyWindow.recycle();
            mWebView.destroy();
        }
    }
}
