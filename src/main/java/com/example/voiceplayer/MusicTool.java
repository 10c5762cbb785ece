/*
 * Drives two playlists from script, a main track and a background track, each played by its own
 * MediaPlayerHelper. initMusic must run first: it creates both players, builds and orders both
 * lists from the options, and resets the cursors. mainListen and bgListen then attach status
 * listeners that turn player events into numeric status messages for script callbacks and move on
 * to the next item when one ends. addAudio interrupts the main player with a one-off clip and
 * sends main events to that clip's callback until the clip stops or ends. The main list then
 * resumes at the saved index and position. The fields insertCall, position and the two indexes are
 * shared state read and written by the handle, listen and insert methods.
 */
package com.example.voiceplayer;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicTool extends UniDestroyableModule {
    /**
     * Plays the main list and also any inserted clip, so an insert replaces whatever main item is
     * playing.
     */
    private MediaPlayerHelper mainPlayerHelper;
    private MediaPlayerHelper backPlayerHelper;
    //主音频列表
    private List<MediaPlayerHelper.MediaInfo> mainList = new ArrayList<>();
    /**
     * Background playlist, filled by initMusic and walked by index in the ended handler of
     * bgListen.
     */
    private List<MediaPlayerHelper.MediaInfo> backList = new ArrayList<>();
    //主音轨当前播放索引
    private int mainIndex = 0;
    //背景轨当前播放索引
    private int bgIndex = 0;
    //插播回调
    private JSCallback insertCall;
    //插播位置
    private int position;

    /**
     * 传入参数
     */
    @JSMethod(uiThread = true)
    public void initMusic(JSONObject options) {
        // Resets the cursors and any pending interruption, so a repeated initMusic starts both
        // lists at their first item with no stale seek position.
        position = 0;
        mainIndex = 0;
        bgIndex = 0;
        insertCall = null;
        // Earlier players are released before new ones are created, so re-initialising does not
        // keep the previous players.
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }
        if (backPlayerHelper != null) {
            backPlayerHelper.release();
            backPlayerHelper = null;
        }
        mainPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());
        backPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());
        //模式
        String bgType = options.getString("bgType");
        //声音大小
        float bgVol = options.getFloat("bgVol");
        // Each player gets its own volume from the options, for example bgVol 0.3 for the
        // background and mainVol 1.0 for the main track.
        backPlayerHelper.setStreamVolume(bgVol);
        float mainVol = options.getFloat("mainVol");
        mainPlayerHelper.setStreamVolume(mainVol);
        //模式
        String mainType = options.getString("mainType");

        JSONArray bgData = options.getJSONArray("bgAudio");
        JSONArray mainData = options.getJSONArray("mainAudio");
        mainList.clear();
        backList.clear();
        // 存入Audio对象
        for (int i = 0; i < bgData.size(); i++) {
            JSONObject bgA = bgData.getJSONObject(i);
            String url = bgA.getString("url");
            String name = bgA.getString("name");
            MediaPlayerHelper.MediaInfo bgInfo = new MediaPlayerHelper.MediaInfo(name, url);
            // Background URLs starting with http, which also covers https, are streamed; any other
            // value is flagged as an asset path, so "bg/rain.mp3" gets isAsset true.
            if (url.startsWith("http")) {
                bgInfo.isAsset = false;
            } else {
                bgInfo.isAsset = true;
            }
            backList.add(bgInfo);
        }
        // desc reverses the given order, random shuffles it, and any other value keeps it.
        // Ordering happens once here, so the ended handler only has to step through the list by
        // index.
        if (bgType.equals("desc")) {
            Collections.reverse(backList);
        } else if (bgType.equals("random")) {
            Collections.shuffle(backList);
        }
        // 存入Audio
        for (int i = 0; i < mainData.size(); i++) {
            JSONObject mainA = mainData.getJSONObject(i);
            String url = mainA.getString("url");
            String name = mainA.getString("name");
            // Unlike the background loop, main entries do not set isAsset, so they keep whatever
            // the MediaInfo constructor gives them.
            MediaPlayerHelper.MediaInfo mainInfo = new MediaPlayerHelper.MediaInfo(name, url);
            mainList.add(mainInfo);
        }
        if (mainType.equals("desc")) {
            Collections.reverse(mainList);
        } else if (mainType.equals("random")) {
            Collections.shuffle(mainList);
        }
    }


    /**
     * 控制音乐状态
     */
    @JSMethod(uiThread = true)
    public void mainHandle(String action, JSCallback jsCallback) {
        // With no main items every action is ignored, so mainList.get is never reached on an empty
        // list.
        if (mainList.size() == 0) {
            return;
        }
        if (action.equals("play")) {
            // Play restarts the current main item from its start. Stopping first and dropping any
            // pending interruption means later events go to the main callback again.
            if (mainIndex < mainList.size()) {
                mainPlayerHelper.stop();
                if (insertCall != null) {
                    insertCall = null;
                }
                try {
                    mainPlayerHelper.start(mainList.get(mainIndex));
                } catch (Exception e) {
                    e.printStackTrace();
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
        // Sets the main player's listener. Messages go to insertCall while a clip is interrupting,
        // and to jsCallback otherwise. Status 1 means a toggle left the player playing, 2 an
        // error, 3 ready, buffering or a toggle that left it not playing, and 4 a stop.
        mainPlayerHelper.setOnStatusCallbackListener((callbackState, objects) -> {
            switch (callbackState) {
                case ready: {
                    // Only when returning to the main track (no interruption) is the position
                    // saved by addAudio restored; position is cleared so it applies once.
                    if (insertCall == null) {
                        if (position > 0) {
                            mainPlayerHelper.seekTo(position);
                            position = 0;
                        }
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("status", 3);
                    if (insertCall != null) insertCall.invokeAndKeepAlive(obj);
                    else jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case playOrPause: {
                    if (mainPlayerHelper.isPlaying()) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 1);
                        if (insertCall != null) insertCall.invokeAndKeepAlive(obj);
                        else jsCallback.invokeAndKeepAlive(obj);
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 3);
                        if (insertCall != null) insertCall.invokeAndKeepAlive(obj);
                        else jsCallback.invokeAndKeepAlive(obj);
                    }
                    break;
                }
                case error: {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 2);
                    if (insertCall != null) insertCall.invokeAndKeepAlive(obj);
                    else jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case buffering: {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 3);
                    if (insertCall != null) insertCall.invokeAndKeepAlive(obj);
                    else jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case stop: {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 4);
                    // A clip that stops still reports status 4 to its own callback. The main item
                    // at mainIndex then restarts, and its ready event seeks back to the saved
                    // position.
                    if (insertCall != null) {
                        insertCall.invokeAndKeepAlive(obj);
                        // 插播结束，回到主音频
                        insertCall = null;
                        if (mainList.size() == 0) {
                            return;
                        } else {
                            try {
                                mainPlayerHelper.start(mainList.get(mainIndex));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        jsCallback.invokeAndKeepAlive(obj);
                    }
                    break;
                }
                case ended: {
                    // A clip that ends sends nothing to its callback. Control goes straight back
                    // to the main item at mainIndex, which is not advanced.
                    if (insertCall != null) {
                        // 插播结束，回到主音频
                        insertCall = null;
                        if (mainList.size() == 0) {
                            return;
                        } else {
                            try {
                                mainPlayerHelper.start(mainList.get(mainIndex));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Advances and wraps. With 3 items, index 2 becomes 3, which equals the
                        // size and wraps to 0; a single item simply repeats at 0.
                        if (mainList.size() == 1) {
                            mainIndex = 0;
                        } else {
                            mainIndex++;
                        }
                        if (mainIndex == mainList.size()) {
                            mainIndex = 0;
                        }
                        try {
                            mainPlayerHelper.start(mainList.get(mainIndex));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
        });
    }

    @JSMethod(uiThread = true)
    public void destroyMusic() {
        // Unlike destroy, this also clears the state and swaps in empty lists. The size checks in
        // stop, pause, resume and the handle methods then skip the released players.
        position = 0;
        mainIndex = 0;
        bgIndex = 0;
        insertCall = null;
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }
        if (backPlayerHelper != null) {
            backPlayerHelper.release();
            backPlayerHelper = null;
        }
        mainList = new ArrayList<>();
        backList = new ArrayList<>();
    }

    /**
     * 控制背景状态
     */
    @JSMethod(uiThread = true)
    public void bgHandle(String action, JSCallback jsCallback) {
        if (backList.size() == 0) {
            return;
        }
        // Background play restarts the current item. This track has no interruption handling.
        if (action.equals("play")) {
            if (bgIndex < backList.size()) {
                backPlayerHelper.stop();
                try {
                    backPlayerHelper.start(backList.get(bgIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals("pause")) {
            backPlayerHelper.pause();
        } else if (action.equals("stop")) {
            backPlayerHelper.stop();
        } else if (action.equals("resume")) {
            backPlayerHelper.playOrPause();
        }

    }

    @JSMethod(uiThread = true)
    public void bgListen(JSCallback jsCallback) {
        // Background events always go to jsCallback and use the same status codes as the main
        // track.
        backPlayerHelper.setOnStatusCallbackListener((callbackState, objects) -> {
            switch (callbackState) {
                case ready: {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 3);
                    jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case playOrPause: {
                    // playOrPause and buffering events that carry no arguments are ignored here;
                    // only events with at least one argument reach script.
                    if (objects.length == 0) return;
                    if (backPlayerHelper.isPlaying()) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 1);
                        jsCallback.invokeAndKeepAlive(obj);
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 3);
                        jsCallback.invokeAndKeepAlive(obj);
                    }
                    break;
                }
                case error: {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 2);
                    jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case buffering: {
                    if (objects.length == 0) return;
                    JSONObject obj = new JSONObject();
                    obj.put("status", 3);
                    jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case stop: {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 4);
                    jsCallback.invokeAndKeepAlive(obj);
                    break;
                }
                case ended: {
                    // Same wrap rule as the main track: with 4 items, index 3 advances to 4 and
                    // wraps to 0.
                    if (backList.size() == 1) {
                        bgIndex = 0;
                    } else {
                        bgIndex++;
                    }
                    if (bgIndex == backList.size()) {
                        bgIndex = 0;
                    }
                    Log.e("MusicTool", "播放第几个啦啦啦" + bgIndex);
                    try {
                        backPlayerHelper.start(backList.get(bgIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        });
    }

    @JSMethod(uiThread = true)
    public void stop() {
        // Each player is touched only while its list is non-empty, so after destroyMusic these
        // calls do nothing.
        if (mainList.size() > 0) {
            mainPlayerHelper.stop();
        }
        if (backList.size() > 0) {
            backPlayerHelper.stop();
        }
    }

    @JSMethod(uiThread = true)
    public void pause() {
        if (mainList.size() > 0) {
            mainPlayerHelper.pause();
        }
        if (backList.size() > 0) {
            backPlayerHelper.pause();
        }
    }

    @JSMethod(uiThread = true)
    public void resume() {
        if (mainList.size() > 0) {
            mainPlayerHelper.playOrPause();
        }
        if (backList.size() > 0) {
            backPlayerHelper.playOrPause();
        }
    }

    /**
     * 插播
     */
    @JSMethod(uiThread = true)
    public void addAudio(JSONObject data, JSCallback jsCallback) {
        // Only one clip can interrupt at a time. A second request while insertCall is set gets
        // status 5 and changes no state.
        if (insertCall != null) {
            JSONObject obj = new JSONObject();
            obj.put("status", 5);
            jsCallback.invokeAndKeepAlive(obj);
            return;
        }
        String url = data.getString("url");
        String name = data.getString("name");
        MediaPlayerHelper.MediaInfo info = new MediaPlayerHelper.MediaInfo(name, url);
        // From here on, every main-player event goes to the clip's callback until the stop or
        // ended handler clears insertCall.
        insertCall = jsCallback;
        // Saves the main position before the clip replaces it, so the ready handler can seek back
        // to it once the interruption ends. start drops the main track without a stop report.
        position = mainPlayerHelper.position();
        try {
            mainPlayerHelper.start(info);
        } catch (Exception e) {
            e.printStackTrace();
            // The clip could not start: report the error and go back to the main track.
            JSONObject obj = new JSONObject();
            obj.put("status", 2);
            insertCall = null;
            jsCallback.invokeAndKeepAlive(obj);
            // Restarts the main item at mainIndex. With insertCall cleared, the ready handler
            // seeks back to the saved position.
            mainHandle("play", null);
        }
    }

    @Override
    public void destroy() {
        // Framework teardown releases both players but leaves the fields and lists as they are.
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
        }
        if (backPlayerHelper != null) {
            backPlayerHelper.release();
        }
    }
}
