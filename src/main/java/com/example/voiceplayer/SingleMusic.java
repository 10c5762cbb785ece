/*
 * Plays one URL from script through a single MediaPlayerHelper, with this module acting as that
 * player's status listener. initMusic releases any earlier player, creates a new one, registers
 * this module as its listener and starts playback at once; mainHandle, stop, pause, resume and
 * seekTo then control it. mainListen stores the script callback that receives every event as a
 * type string with optional data. It must be registered before initMusic, or start errors and the
 * first ready event go unreported. destroyMusic and destroy both release the player and clear the
 * media info.
 */
package com.example.voiceplayer;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class SingleMusic extends UniDestroyableModule implements MediaPlayerHelper.OnStatusCallbackListener {
    private MediaPlayerHelper mainPlayerHelper;
    private MediaPlayerHelper.MediaInfo mediaInfo;
    /**
     * The only script callback for this module. Every handler checks it for null, so events raised
     * before mainListen are dropped.
     */
    private JSCallback playStateCall;

    /**
     * 传入参数
     */
    @JSMethod(uiThread = true)
    public void initMusic(JSONObject options) {
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }
        mainPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());
        String url = options.getString("url");
        // The display name is fixed; only the URL comes from the options.
        mediaInfo = new MediaPlayerHelper.MediaInfo("测试", url);
        mainPlayerHelper.setOnStatusCallbackListener(this);
        try {
            mainPlayerHelper.start(mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed start is reported as type error, with the exception message and the URL
            // joined with no separator: message "x" and url "a.mp3" give "xa.mp3".
            if (playStateCall != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "error");
                obj.put("data", e.getLocalizedMessage() + url);
                playStateCall.invokeAndKeepAlive(obj);
            }
        }
    }

    /**
     * 控制音乐状态
     */
    @JSMethod(uiThread = true)
    public void mainHandle(String action) {
        // Before initMusic, or after destroyMusic, mediaInfo is null and every action is ignored.
        if (mediaInfo == null) {
            return;
        }
        if (action.equals("play")) {
            // Play stops and then restarts the same URL from its start; it does not continue from
            // the current position.
            mainPlayerHelper.stop();
            try {
                mainPlayerHelper.start(mediaInfo);
            } catch (Exception e) {
                e.printStackTrace();
                if (playStateCall != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "error");
                    obj.put("data", e.getLocalizedMessage() + mediaInfo.url);
                    playStateCall.invokeAndKeepAlive(obj);
                }
            }
        } else if (action.equals("pause")) {
            mainPlayerHelper.pause();
        } else if (action.equals("stop")) {
            mainPlayerHelper.stop();
        } else if (action.equals("resume")) {
            mainPlayerHelper.playOrPause();
        }
    }

    @JSMethod(uiThread = true)
    public void mainListen(JSCallback jsCallback) {
        // Replaces any earlier callback, so only the most recent one receives events.
        playStateCall = jsCallback;
    }

    @JSMethod(uiThread = true)
    public void seekTo(int position, JSCallback jsCallback) {
        // The position is passed to the helper unchanged, and the callback argument is never
        // invoked.
        mainPlayerHelper.seekTo(position);
    }

    @JSMethod(uiThread = true)
    public void destroyMusic() {
        // mediaInfo is cleared inside the null check, so a second call does nothing.
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
            mediaInfo = null;
        }
    }

    @JSMethod(uiThread = true)
    public void stop() {
        mainPlayerHelper.stop();
    }

    @JSMethod(uiThread = true)
    public void pause() {
        mainPlayerHelper.pause();
    }

    @JSMethod(uiThread = true)
    public void resume() {
        mainPlayerHelper.playOrPause();
    }

    @Override
    public void destroy() {
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
            mediaInfo = null;
        }
    }

    @Override
    public void onStatusonStatusCallbackNext(MediaPlayerHelper.CallBackState callbackState, Object... objects) {
        switch (callbackState) {
            case ready: {
                JSONObject obj = new JSONObject();
                obj.put("type", "ready");
                obj.put("data", mainPlayerHelper.duration());
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case INFO: {
                JSONObject obj = new JSONObject();
                obj.put("type", "playing");
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case progress: {
                JSONObject obj = new JSONObject();
                obj.put("type", "progress");
                obj.put("data", mainPlayerHelper.position());
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case buffering: {
                JSONObject obj = new JSONObject();
                obj.put("type", "buffering");
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case playOrPause: {
                // The type is chosen by asking the player, so the report reflects the state after
                // the toggle.
                if (mainPlayerHelper.isPlaying()) {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "playing");
                    if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "pause");
                    if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                }
                break;
            }
            case FORMAT_NOT_SUPPORT: {
                JSONObject obj = new JSONObject();
                obj.put("type", "error");
                // A fixed text is sent instead of event details.
                obj.put("data", "格式不支持");
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case error: {
                JSONObject obj = new JSONObject();
                obj.put("type", "error");
                // Joins the first event argument with the URL, so detail "err" and url "a.mp3"
                // give "erra.mp3".
                obj.put("data", objects[0] + mediaInfo.url);
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case ended: {
                JSONObject obj = new JSONObject();
                obj.put("type", "ended");
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
            case stop: {
                JSONObject obj = new JSONObject();
                obj.put("type", "stop");
                if (playStateCall != null) playStateCall.invokeAndKeepAlive(obj);
                break;
            }
        }
    }
}
