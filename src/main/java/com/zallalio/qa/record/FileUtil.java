package com.zallalio.qa.record;

import java.io.File;

/**
 * Where the recordings live: PCM captures under <root>/pcm, their WAV copies under <root>/wav.
 */
public class FileUtil {
    private static String sRootPath;

    public static void setRootPath(String rootPath) {
        sRootPath = rootPath;
    }

    /** The PCM file of that name, e.g. "pcm_part1" gives <root>/pcm/pcm_part1.pcm. */
    static String getPcmFileAbsolutePath(String fileName) {
        return path("pcm", fileName.endsWith(".pcm") ? fileName : fileName + ".pcm");
    }

    /** The WAV file made from the PCM file of that name: pcm_part1.pcm gives <root>/wav/pcm_part1.wav. */
    public static String getWavFileAbsolutePath(String pcmFileName) {
        String name = pcmFileName.endsWith(".pcm") ? pcmFileName.substring(0, pcmFileName.length() - 4) : pcmFileName;
        return path("wav", name + ".wav");
    }

    private static String path(String folder, String fileName) {
        File dir = new File(sRootPath, folder);
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }
}
