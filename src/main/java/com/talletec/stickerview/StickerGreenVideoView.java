/*
 * Wraps an MxVideoView from the inflated green_exoplayer_view layout as a sticker's content and
 * forwards playback, volume, mirroring, matting and source calls to it. getMainView creates the
 * player, so every other method needs it to have run first.
 */
package com.talletec.stickerview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.mattingSdk.sticker_plugin_view.R;
import com.mx.library.MxVideoView;

import java.io.File;

public class StickerGreenVideoView extends StickerView{
    private MxVideoView mxVideoView;
    private int aspectRatioType=1;
    public StickerGreenVideoView(Context context) {
        super(context);
    }

    public StickerGreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerGreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getMainView() {
        View rootView= LayoutInflater.from(getContext()).inflate(R.layout.green_exoplayer_view,null);
        mxVideoView=rootView.findViewById(R.id.mx_video);
        mxVideoView.setScaleType(2);
        return rootView;
    }

    public MxVideoView getVideoPlayer(){
        return mxVideoView;
    }

    /**
     * Muted sets volume 0; unmuted sets full volume 1.
     */
    public void setMuted(boolean muted){
        if(muted){
           mxVideoView.setVolume(0);
        }else {
           mxVideoView.setVolume(1);
        }
    }

    public void stop(){
        mxVideoView.stop();
    }

    /**
     * An equal value returns early; a new value is only stored in aspectRatioType.
     */
    public void setAspectRatio(int aspectRatio){
        if(aspectRatioType==aspectRatio){
            return;
        }
        aspectRatioType=aspectRatio;
    }

    /**
     * 水平翻转
     * @return 翻转后是否处于镜像状态
     */
    public boolean onClip(){
         // Toggles between -180 and 0 degrees about Y; any other current angle also goes to -180.
         mxVideoView.setRotationY(mxVideoView.getRotationY()==-180?(0.0f):(-180.0f));
         return mxVideoView.getRotationY()==-180;
    }

    public void isOpenMatting(boolean flag){
        mxVideoView.isOpenMatting(flag);
    }

    public void setVideoData(String url){
        // Anything starting with "http", https included, is loaded by URL; any other string is
        // treated as a local file path.
        if(url.startsWith("http")){
            mxVideoView.setVideoByUrl(url);
        }else {
            Uri uri= Uri.fromFile(new File(url));
            mxVideoView.setVideoFromUri(getContext(),uri);
        }
    }
}
