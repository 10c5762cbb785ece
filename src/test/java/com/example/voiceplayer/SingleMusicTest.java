/*
 * Tests SingleMusic, which plays one URL per initMusic call, using the MusicToolTest helpers. The
 * listener flattens each event to type or type:data, so a whole run compares as one list.
 * initMusic reports ready with the duration and then playing, progress ticks each second, and
 * errors carry a message built from the failure.
 */
package com.example.voiceplayer;

import static com.example.voiceplayer.MusicToolTest.assertPlays;
import static com.example.voiceplayer.MusicToolTest.idle;
import static com.example.voiceplayer.MusicToolTest.track;
import static com.example.voiceplayer.MusicToolTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingleMusicTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private SingleMusic music;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        music = new UniSDKInstance(activity).createModule(new SingleMusic());
        music.mainListen(d -> {
            JSONObject o = (JSONObject) d;
            // For example, {type:'progress',data:5000} becomes progress:5000.
            events.add(o.getString("type") + (o.containsKey("data") ? ":" + o.get("data") : ""));
        });
    }

    private void init(String name) {
        music.initMusic(JSON.parseObject("{url:'" + url(name) + "'}"));
        // idle(0) lets the prepare finish, so playback has started before the test goes on.
        idle(0);
    }

    @Test
    public void playsUrlAndReportsEvents() {
        track("song");
        init("song");
        MediaPlayer p = players.get(0);
        assertPlays("song", p);
        music.pause();
        music.resume();
        // The seek lands after idle(0); the next 6 s bring progress 5000 through 9000, then ended
        // at 10000.
        music.seekTo(4000, null);
        idle(0);
        assertEquals(4000, p.getCurrentPosition());
        idle(6000);
        assertEquals(List.of("ready:10000", "playing", "pause", "playing", "progress:5000", "progress:6000",
                "progress:7000", "progress:8000", "progress:9000", "ended"), events);

        events.clear();
        // play restarts the track and reports stop, then ready and playing again.
        music.mainHandle("play");
        idle(0);
        music.mainHandle("pause");
        music.mainHandle("resume");
        music.stop();
        assertEquals(List.of("stop", "ready:10000", "playing", "pause", "playing", "stop"), events);
        assertFalse(p.isPlaying());

        // After destroyMusic the player is released, and a later play must not throw.
        music.destroyMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        music.mainHandle("play");
    }

    @Test
    public void errorsCarryTheirMessageAndUrl() {
        // A prepare that throws reports its message followed directly by the URL, with no
        // separator.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("missing")), new IOException("Prepare failed"));
        init("missing");
        // An error during playback reports what and extra plus the URL, e.g. (1,-1004) for
        // MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO.
        track("broken").scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        init("broken");
        idle(1000);
        // MEDIA_ERROR_UNSUPPORTED gets a fixed text without the URL.
        track("odd").scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        init("odd");
        idle(1000);
        assertEquals(List.of("error:Prepare failed" + url("missing"),
                "ready:10000", "playing", "error:播放出错(1,-1004) " + url("broken"),
                "ready:10000", "playing", "error:格式不支持"), events);
    }
}
