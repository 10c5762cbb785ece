/*
 * Tests MusicTool, which plays a main playlist and a background playlist, against Robolectric's
 * MediaPlayer shadow. setUp registers each URL as a 10-second track before the module exists. The
 * create listener collects players in creation order, and the main and background listeners record
 * the numeric status of each event. Time moves only when a test idles the main looper, so track
 * ends, errors and resumes happen at those points. The static helpers are reused by the other
 * voiceplayer tests.
 */
package com.example.voiceplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicToolTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<Integer> main = new ArrayList<>();
    private final List<Integer> bg = new ArrayList<>();
    private MusicTool tool;

    static String url(String name) {
        return "http://localhost/" + name + ".mp3";
    }

    static ShadowMediaPlayer.MediaInfo track(String name) {
        // 10000 ms long, and preparation completes with no delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), info);
        return info;
    }

    /**
     * Advances the main looper by ms; idle(0) runs only tasks already due, such as a completed
     * prepare.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        for (String name : new String[]{"a", "b", "c", "bg1", "bg2", "clip", "clip2"}) {
            track(name);
        }
        // bad fails 2 seconds into playback with what 1 and extra -1004.
        track("bad").scheduleErrorAtOffset(2000, 1, -1004);
        // Set before the module creates any player, so players lists them in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tool = new UniSDKInstance(activity).createModule(new MusicTool());
    }

    /**
     * Builds the config as fastjson text with unquoted keys and single quotes; each array entry is
     * followed by a comma, the last included. The listeners are attached after initMusic.
     */
    private void init(String mainType, String mainUrls, String bgUrls) {
        StringBuilder json = new StringBuilder("{bgType:'asc',bgVol:0.3,mainVol:0.8,mainType:'")
                .append(mainType).append("',mainAudio:[");
        for (String n : mainUrls.split(",")) json.append("{name:'").append(n).append("',url:'").append(url(n)).append("'},");
        json.append("],bgAudio:[");
        for (String n : bgUrls.split(",")) json.append("{name:'").append(n).append("',url:'").append(url(n)).append("'},");
        tool.initMusic(JSON.parseObject(json.append("]}").toString()));
        tool.mainListen(d -> main.add(((JSONObject) d).getInteger("status")));
        tool.bgListen(d -> bg.add(((JSONObject) d).getInteger("status")));
    }

    static void assertPlays(String name, MediaPlayer player) {
        assertEquals(DataSource.toDataSource(url(name)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void mainListAdvancesAndLoops_backgroundPlays_handlesReportStatus() {
        // desc order starts from the last track: with a,b,c, play begins on c, then moves to b at
        // 10 s and to a at 20 s, and wraps back to c at 30 s.
        init("desc", "a,b,c", "bg1,bg2");
        tool.mainHandle("play", null);
        idle(0);
        MediaPlayer m = players.get(0);
        assertPlays("c", m);
        assertEquals(0.8f, shadowOf(m).getLeftVolume(), 0);
        // Starting a track reports 3 then 1.
        assertEquals(List.of(3, 1), main);
        idle(10000);
        assertPlays("b", m);
        idle(20000);
        assertPlays("c", m);

        tool.bgHandle("play", null);
        idle(0);
        MediaPlayer b = players.get(1);
        assertPlays("bg1", b);
        assertEquals(0.3f, shadowOf(b).getLeftVolume(), 0);
        assertEquals(List.of(3, 1), bg);

        main.clear();
        bg.clear();
        // Pausing adds no status here; each resume reports 3 then 1, and the background is resumed
        // twice.
        tool.pause();
        assertFalse(m.isPlaying() || b.isPlaying());
        tool.resume();
        tool.bgHandle("pause", null);
        tool.bgHandle("resume", null);
        assertEquals(List.of(3, 1), main);
        assertEquals(List.of(3, 1, 3, 1), bg);

        main.clear();
        bg.clear();
        tool.mainHandle("pause", null);
        tool.mainHandle("play", null); // the current track again, not the next
        idle(0);
        assertPlays("c", m);
        tool.stop(); // lists of several tracks stay stopped
        idle(1000);
        assertFalse(m.isPlaying() || b.isPlaying());
        // Over pause, replay and stop, main records 3,4,3,1,4, while the background, which is only
        // stopped, records a single 4.
        assertEquals(List.of(3, 4, 3, 1, 4), main);
        assertEquals(List.of(4), bg);

        // destroyMusic releases both players (shadow state END); the stop() that follows must not
        // throw on released players.
        tool.destroyMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(m).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(b).getState());
        tool.stop();
    }

    @Test
    public void addAudioInterruptsThenResumesMainAtSavedPosition() {
        init("asc", "a,b", "bg1");
        // After 3 s of a, the clip takes over the same player. A second addAudio while the clip
        // plays is refused with status 5 and the clip keeps playing.
        tool.mainHandle("play", null);
        idle(3000);
        MediaPlayer m = players.get(0);
        main.clear();
        List<Integer> clip = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        tool.addAudio(JSON.parseObject("{name:'clip',url:'" + url("clip") + "'}"), d -> clip.add(((JSONObject) d).getInteger("status")));
        idle(0);
        assertPlays("clip", m);
        tool.addAudio(JSON.parseObject("{name:'clip2',url:'" + url("clip2") + "'}"), d -> second.add(((JSONObject) d).getInteger("status")));
        assertEquals(List.of(5), second);
        assertPlays("clip", m);
        assertEquals(List.of(3, 1), clip);
        // main reports nothing while the clip interrupts it.
        assertEquals(List.of(), main);

        idle(10000);
        assertPlays("a", m);
        // Allows up to 500 ms past the saved 3000 for the seek and restart.
        assertTrue(m.getCurrentPosition() >= 3000 && m.getCurrentPosition() < 3500);
        assertEquals(List.of(3, 1), main);
        assertEquals(List.of(3, 1), clip);
    }

    @Test
    public void singleTrackReplaysOnEndStopsOnStop_errorReportsTwo() {
        // A single-track main list replays a when it ends, reporting 3,1 again at 10 s; bad's
        // error at 2 s adds status 2 to bg.
        init("asc", "a", "bad");
        tool.mainHandle("play", null);
        tool.bgHandle("play", null);
        idle(10000);
        MediaPlayer m = players.get(0);
        assertPlays("a", m);
        assertEquals(List.of(3, 1, 3, 1), main);
        assertEquals(List.of(3, 1, 2), bg);

        main.clear();
        // On a single-track list, stop reports 4, and the player stays stopped through a further
        // second.
        tool.mainHandle("stop", null);
        idle(1000);
        assertEquals(List.of(4), main);
        assertFalse(m.isPlaying());
    }
}
