/*
 * Tests the karaoke check screen and its three checks. The bluetooth check reads a level from a
 * local HTTP service on port 9090, the microphone verdict comes from a radio button and is stored
 * in preferences, and the record check writes captured PCM into WAV parts. setUp makes every media
 * source last one second; tearDown closes the screens, stops the level server and clears
 * preferences. bleCross calls tearDown itself so it can run several times within one test. The
 * last test opens the screen from the main list and checks that a result is handed back only once
 * all three checks pass.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zallalio.qa.record.AudioRecorder;
import com.zallalio.qa.record.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KaraokeCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public Screens screens = new Screens();
    /**
     * The level server, or null when none has been started; it is kept so that tearDown can close
     * it.
     */
    private TestServer level;

    @After
    public void tearDown() {
        screens.closeAll();
        if (level != null) {
            level.close();
        }
        // Stored verdicts such as bolReserve1 are cleared so they do not carry over into the next
        // test.
        PreferenceUtils.clearData(app);
    }

    @Before
    public void setUp() {
        // The box plays any sound it is given: the sample and the recordings last a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The level daemon on the box's port, answering what the file holds (404 without it). */
    private File levelService() throws Exception {
        File file = new File(folder.getRoot(), "level");
        level = new TestServer(9090, "KaraokeLevel.java", file.getPath());
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes the level body, or leaves the file missing when body is null so the service answers
     * 404. It then starts the screen and waits for the cross-check title before reading the
     * result.
     */
    private static String bleCross(String body, KaraokeCheckTest test) throws Exception {
        File file = test.levelService();
        if (body != null) {
            TestHelper.write(file.getParentFile(), file.getName(), body);
        }
        KaraokeActivity karaoke = test.screens.start(KaraokeActivity.class, new Intent());
        assertTrue(TestHelper.waitFor(() -> "3. 蓝牙通信测试".equals(text(karaoke, R.id.tv_ble_cross))));
        String result = text(karaoke, R.id.tv_ble_cross_result);
        // Closes the screen and the server on port 9090, so the next call can bind that port
        // again; level is set to null so the @After call does not close it a second time.
        test.tearDown();
        test.level = null;
                return result;
    }

    @Test
    public void bluetoothCrossPassesOnlyForAPositiveLevel() throws Exception {
        // Only a positive integer passes: 5 passes, while 0, a non-number and a missing file all
        // fail.
        assertEquals("PASS", bleCross("5", this));
        assertEquals("FAIL", bleCross("0", this));
        assertEquals("FAIL", bleCross("loud", this));
        assertEquals("FAIL", bleCross(null, this));
    }

    @Test
    public void bluetoothCrossFailsWhenTheServiceIsDown() throws Exception {
        // No server is started, so the request fails to connect and the check reports FAIL.
        KaraokeActivity karaoke = screens.start(KaraokeActivity.class, new Intent());
        assertTrue(TestHelper.waitFor(() -> "3. 蓝牙通信测试".equals(text(karaoke, R.id.tv_ble_cross))));
        assertEquals("FAIL", text(karaoke, R.id.tv_ble_cross_result));
    }

    @Test
    public void micVerdictIsStored() {
        KaraokeActivity karaoke = screens.start(KaraokeActivity.class, new Intent());
        // The mic verdict shows FAIL until the pass button is checked. Checking it stores
        // bolReserve1 as true, and one verdict alone does not close the screen.
        assertEquals("FAIL", text(karaoke, R.id.tv_mic_result));
        ((RadioButton) karaoke.findViewById(R.id.rb_mic_pass)).setChecked(true);
        assertEquals("PASS", text(karaoke, R.id.tv_mic_result));
        assertTrue(PreferenceUtils.getBooleanValueFromParameterMap(app, "bolReserve1"));
        assertFalse(karaoke.isFinishing());
    }

    @Test
    public void recordingSplitsTheFramesIntoTwoWavParts() throws Exception {
        // 1000 frames of 4 bytes each. Every byte of frame i is 1 when i is even and 2 when i is
        // odd, so each WAV part shows which frames it took.
        byte[] pcm = new byte[4 * 1000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) ((i / 4) % 2 == 0 ? 1 : 2);
        }
        ShadowBoxMic.hear(pcm);
        KaraokeActivity karaoke = screens.start(KaraokeActivity.class, new Intent());
        // The first click starts recording and relabels the button as its stop action.
        karaoke.findViewById(R.id.btn_record_action).performClick();
        assertEquals("停止录音", text(karaoke, R.id.btn_record_action));
        File part1 = new File(karaoke.getFilesDir(), "wav/pcm_part1.wav");
        File raw = new File(karaoke.getFilesDir(), "pcm/orign_pcm.pcm");
        // Stopping is held back until the raw file holds all 4000 bytes, so both parts are built
        // from complete data.
        assertTrue(TestHelper.waitFor(() -> raw.length() == pcm.length));
        karaoke.findViewById(R.id.btn_record_action).performClick();
        File part2 = new File(FileUtil.getWavFileAbsolutePath("pcm_part2.pcm"));
        // Each part takes every other frame: 4000 / 2 = 2000 data bytes plus the 44-byte header
        // makes 2044.
        assertTrue(TestHelper.waitFor(() -> part2.length() == 44 + pcm.length / 2));

        byte[] wav = Files.readAllBytes(part1.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is 36 + 2000 = 2036, which is the file length minus its first 8 bytes.
        assertEquals(36 + pcm.length / 2, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // The format is 1 (PCM) with 2 channels at 48000 Hz, so the byte rate is 48000 × 2
        // channels × 2 bytes = 192000.
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(48000 * 4, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals(pcm.length / 2, header.getInt(40));
        byte[] ones = new byte[pcm.length / 2];
        Arrays.fill(ones, (byte) 1);
        // Part 1 holds only bytes of 1, so it took the even frames.
        assertArrayEquals(ones, Arrays.copyOfRange(wav, 44, wav.length));
        // The intermediate PCM for part 1 is deleted once its WAV is written, and the playback
        // controls appear.
        assertFalse(new File(karaoke.getFilesDir(), "pcm/pcm_part1.pcm").exists());
        assertTrue(karaoke.findViewById(R.id.play_container).isShown());
    }

    @Test
    public void theSamplePlaysAgainForASecondRecordingAfterItEnded() throws Exception {
        KaraokeActivity karaoke = screens.start(KaraokeActivity.class, new Intent());
        View record = karaoke.findViewById(R.id.btn_record_action);
        record.performClick();
        // The box's player refuses a new source unless it was reset first.
        MediaPlayer sample = ReflectionHelpers.getField(karaoke, "mediaPlayer");
        shadowOf(sample).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Two seconds outlast the one-second sample set in setUp, so the sample has finished
        // playing before the recorder's state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestHelper.waitFor(() -> AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_START));
        // Stop, then start a second recording. The sample must play again, which the emulated
        // player allows only if it was reset before getting its source.
        record.performClick();
        record.performClick();
        assertEquals("停止录音", text(karaoke, R.id.btn_record_action));
        assertTrue(sample.isPlaying());
        assertTrue(TestHelper.waitFor(() -> AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_START));
        record.performClick();
    }

    @Test
    public void karaokeItemClosesWhenAllThreePassAndTheRowRecordsIt() throws Exception {
        // The property turns on the karaoke item; updateItems rebuilds the list so the item
        // appears in it.
        ShadowSystemProperties.override("persist.sys.karaoke.test", "true");
        TestList.updateItems(app);
        // Level 7 is written before the service starts, so the bluetooth check passes.
        TestHelper.write(folder.getRoot(), "level", "7");
        levelService();
        TestMainActivity main = screens.start(TestMainActivity.class, new Intent());
        int position = MainScreenTest.itemNames().indexOf("KaraokeTest");
        ListView list = main.findViewById(R.id.test_list);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;

        KaraokeActivity karaoke = screens.start(KaraokeActivity.class, opened);
        assertTrue(TestHelper.waitFor(() -> "PASS".equals(text(karaoke, R.id.tv_ble_cross_result))));
        ((RadioButton) karaoke.findViewById(R.id.rb_mic_pass)).setChecked(true);
        // The wait's result is ignored on purpose: it runs to its timeout to show that two passes
        // alone do not close the screen.
        TestHelper.waitFor(() -> karaoke.isFinishing());
        assertFalse(karaoke.isFinishing());
        ((RadioButton) karaoke.findViewById(R.id.rb_record_pass)).setChecked(true);
        assertTrue(TestHelper.waitFor(() -> karaoke.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(karaoke).getResultCode());
        // The result is handed to the main screen by hand, and the KaraokeTest row then reads
        // PASS.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals("PASS", MainScreenTest.row(main, "KaraokeTest"));
    }
}
