/*
 * Creates a new WAV file made of a 44-byte RIFF header, built from the fixed format and the PCM
 * length, followed by a byte-for-byte copy of the PCM.
 */
package com.zallalio.qa.record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps a recorded part (48 kHz, 2 channels, 16 bit PCM) in a WAV header.
 */
public class PcmToWav {
    private static final int SAMPLE_RATE = 48000;
    private static final short CHANNELS = 2;
    private static final short BITS = 16;

    /**
     * Writes the header and then the PCM; deletePcm removes the PCM file once copied. False when
     * either file fails.
     */
    public static boolean makePCMFileToWAVFile(String pcmPath, String wavPath, boolean deletePcm) {
        File pcm = new File(pcmPath);
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wavPath)) {
            // The data size comes from the file length taken before copying, so the header assumes
            // the file does not grow during the copy.
            out.write(header(pcm.length()));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // On failure the PCM file is kept, even when deletePcm is set.
            return false;
        }
        if (deletePcm) {
            pcm.delete();
        }
        return true;
    }

    static byte[] header(long dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: one second of audio, 192000 bytes,
        // gives 36 + 192000 = 192036.
        header.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort(CHANNELS).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * CHANNELS * BITS / 8).putShort((short) (CHANNELS * BITS / 8)).putShort(BITS);
        header.put("data".getBytes()).putInt((int) dataLength);
        return header.array();
    }
}
