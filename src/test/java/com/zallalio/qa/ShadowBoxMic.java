package com.zallalio.qa;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the box's 4-channel microphone: the box's framework takes AudioRecord's channel
 * mask 60 (which the stock one rejects), and what it records is the PCM a test gives (or the file
 * named by -Dstart.mic), then silence.
 */
@Implements(AudioRecord.class)
public class ShadowBoxMic {
    private static byte[] sPcm;
    private static int sPosition;

    /** The 16-bit, 4-channel, 48 kHz samples the microphone hears next. */
    public static void hear(byte[] pcm) {
        sPcm = pcm;
        sPosition = 0;
    }

    @Resetter
    public static void reset() {
        sPcm = null;
        sPosition = 0;
    }

    @Implementation
    protected static int getChannelMaskFromLegacyConfig(int inChannelConfig, boolean allowLegacyConfig) {
        return inChannelConfig;
    }

    @Implementation
    protected static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
        return sampleRateInHz * Integer.bitCount(channelConfig) * 2 / 10;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
            throws IOException, InterruptedException {
        if (sPcm == null && !System.getProperty("start.mic", "").isEmpty()) {
            hear(Files.readAllBytes(Path.of(System.getProperty("start.mic"))));
        }
        int count = sPcm == null ? 0 : Math.min(sizeInBytes, sPcm.length - sPosition);
        if (count > 0) {
            System.arraycopy(sPcm, sPosition, audioData, offsetInBytes, count);
            sPosition += count;
        } else {
            Thread.sleep(10);
        }
        return count;
    }
}
