/*
 * Uni-app module that shows a fixed-size floating window, over other apps, holding an image read
 * from a file path or a bundled icon. show checks the path, asks for the overlay permission, and
 * on grant showGlobalWindow builds the window on the application saved by InitSDk. Taps call back
 * to script through the callback saved by onListenClick. startAni and stopAni spin only the image
 * through the shared aniSet, and destroy cancels the spin and recycles the window.
 */
package com.example.voiceplayer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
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

import java.io.File;
import java.util.List;

public class FloatTool extends UniDestroyableModule {

    private EasyWindow easyWindow;
    /**
     * Holds null or a path whose file existed when show() was called.
     */
    private String imagePath;
    private JSCallback onClickListen;
    private AnimatorSet aniSet;
    @JSMethod(uiThread = true)
    public void onListenClick(JSCallback onClickListen){
        this.onClickListen = onClickListen;
    }

    public void showGlobalWindow(Application mApplication) {
        try {
            // Only one window is kept: the earlier one is recycled before the new one is built.
            if(easyWindow != null){
                EasyWindow.recycleAll();
            }
            View view = LayoutInflater.from(mWXSDKInstance.getContext()).inflate(R.layout.view_movie,null);
            ImageView imageView = view.findViewById(R.id.show_image);
            if(imagePath != null){
                // Decodes the file at full size; decodeFile returns null when the file cannot be
                // decoded, and the view then shows no image.
                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                imageView.setImageBitmap(bm);
            }else{
                imageView.setImageResource(R.drawable.music_icon);
            }

            // 200 is passed as given, with no dp conversion as in the web variant.
            easyWindow =  EasyWindow.with(mApplication)
                    // 设置宽
                    .setWidth(200)
                    // 设置高
                    .setHeight(200)
                    .setContentView(view)
                    .setGravity(Gravity.END|Gravity.BOTTOM)
                    .setYOffset(200)
                    // 设置弹簧回弹拖拽
                    .setDraggable(new SpringDraggable(0))
                    .setOnClickListener(new EasyWindow.OnClickListener<View>() {
                        @Override
                        public void onClick(@NonNull EasyWindow<?> easyWindow, View view) {
                            if(onClickListen != null){
                                // invokeAndKeepAlive lets the same callback fire on every tap.
                                onClickListen.invokeAndKeepAlive(true);
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Any failure while building is only logged; script gets no error back.
            Log.e("devlog","错误"+ e.getLocalizedMessage());
        }
    }

    @JSMethod(uiThread = true)
    public void show(String imagePath) {
        // An existing path replaces the stored one, and null resets to the icon, but a missing
        // file keeps the previous path: show("/a.png") then show("/missing.png") still shows
        // /a.png.
        if(imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                this.imagePath = imagePath;
            }
        }else{
            this.imagePath = null;
        }
        // Each grant rebuilds the window with the current imagePath; denial only shows a toast.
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

    @JSMethod(uiThread = true)
    public void hidden() {
        // The static recycleAll is not limited to this module's window, and easyWindow is left
        // set.
        EasyWindow.recycleAll();
    }

    @JSMethod(uiThread = true)
    public void startAni(long time){
        // Does nothing until a granted show call built a window; only the image view rotates, not
        // the whole window.
        if(easyWindow == null){
            return;
        }
        // Looked up on each call from the window's current content view.
        View view = easyWindow.getContentView().findViewById(R.id.show_image);
        //创建ObjectAnimator对象，并指定动画类型为ROTATION，表示这是一个旋转动画
        if(this.aniSet != null){
            this.aniSet.cancel();
        }
        // A non-positive time means 600 ms per full turn.
        if(time <= 0){
            time = 600;
        }
        ObjectAnimator mShowAnim1 = ObjectAnimator.ofFloat(view, "rotation", 0.0f, 360.0f);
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
            // cancel() stops at the current angle; the image is not turned back to 0.
            this.aniSet.cancel();
        }
    }
    /**
     * Module teardown: stops the spin and recycles only this module's window.
     */
    @Override
    public void destroy() {
        stopAni();
        if(easyWindow != null){
            easyWindow.recycle();
        }
    }
}
