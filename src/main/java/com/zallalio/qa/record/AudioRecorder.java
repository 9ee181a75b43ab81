/*
 * Records 16-bit, 48 kHz microphone audio with four input channels to PCM files, then converts the
 * two split files to WAV. createDefaultAudio must run first: it starts the shared worker thread
 * once, builds the AudioRecord and moves status to READY. startRecord starts capture and posts the
 * read loop to the worker, which runs until stopRecord changes status. stopRecord then releases
 * the recorder and queues the WAV conversion on the same worker, so conversion starts only after
 * the loop has closed its files.
 */
package com.zallalio.qa.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioRecorder {

    private AudioRecord audioRecord;
    private int bufferSizeInBytes = 0;// 缓冲区字节大小
    private Handler mWorkHandler;
    /**
     * Volatile because the worker's read loop polls it while stopRecord writes it from the
     * caller's thread; that write is what ends the loop.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private String fileName;
    /**
     * Grows by one name per recording and is never cleared.
     */
    private List<String> filesName = new ArrayList<>();
    /**
     * Set by the worker for each recording; release passes both to the WAV conversion.
     */
    private File pcmfile1,pcmfile2;//pcm格式的音频文件
    public enum Status {
        STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP
    }

    private AudioRecorder() {

    }

    public static AudioRecorder getInstance() {
        return AudioRecorderHolder.instance;
    }

    /**
     * Class initialization of this holder creates the single instance on the first getInstance
     * call.
     */
    private static class AudioRecorderHolder {
        private static AudioRecorder instance = new AudioRecorder();
    }

    /**
     * 需要在录音前调用,建议在点击录音startRecord之前调用.
     */
    public void createDefaultAudio(Context context, final String fileName) {
        // The worker thread is created once and reused for every later recording and conversion.
        if (mWorkHandler == null){
            HandlerThread mWorkThread = new HandlerThread("AudioRecord");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
        String rootPath = context.getFilesDir().getPath();
        Log.d("RECORD", "rootPath ----> " + rootPath);
        FileUtil.setRootPath(rootPath);
        int rate = 48000;
        // channel mask 60: left | right | front | back
        bufferSizeInBytes = AudioRecord.getMinBufferSize(rate,
                60, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                60, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        this.fileName = fileName;
        status = Status.STATUS_READY;
    }

    /**
     * 开始录音.
     */
    public void startRecord(final RecordStreamListener listener) {
        // Both checks throw on the caller's thread; the second relies on status, which the worker
        // sets to START only once its files are open.
        if (status == Status.STATUS_NO_READY || TextUtils.isEmpty(fileName)) {
            throw new IllegalStateException("录音尚未初始化,请检查是否禁止了录音权限~");
        }
        if (status == Status.STATUS_START) {
            throw new IllegalStateException("正在录音");
        }

        Log.d("AudioRecorder", "===startRecord===" + audioRecord.getState());
        audioRecord.startRecording();
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                writeDataTOFile(listener);
            }
        });

    }

    /**
     * 停止录音.
     */
    public void stopRecord() {
        Log.d("AudioRecorder", "===stopRecord===");
        // Stopping is allowed from START, PAUSE or STOP; setting STOP ends the worker's loop, and
        // release then resets status to NO_READY, so createDefaultAudio is needed again before the
        // next start.
        if (status == Status.STATUS_NO_READY || status == Status.STATUS_READY) {
            throw new IllegalStateException("录音尚未开始");
        } else {
            audioRecord.stop();
            status = Status.STATUS_STOP;
            release();
        }
    }

    /**
     * Queues the WAV conversion, frees the AudioRecord and resets status; the conversion runs
     * later on the worker, so the WAV files may not exist yet when this returns.
     */
    public void release() {
        Log.d("AudioRecorder", "===release===");
        try {
            makePCMFileToWAVFile(pcmfile1,pcmfile2);
        }catch (IllegalStateException e){
            throw new IllegalStateException(e.getMessage());
        }
        //最后再恢复为最初状态
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        status = Status.STATUS_NO_READY;
    }

    /**
     * 将音频信息写入文件
     */
    private void writeDataTOFile(RecordStreamListener listener) {
        // new一个byte数组用来存一些字节数据，大小为缓冲区大小
        byte[] audiodata = new byte[bufferSizeInBytes];
        FileOutputStream fos1 = null;
        FileOutputStream fos2 = null;
        FileOutputStream fos = null;// 建立一个可存取字节的文件
        try {
            String filename = status == Status.STATUS_PAUSE ? fileName
                    + filesName.size() : fileName;
            filesName.add(filename);
            // Fixed names, so every recording deletes and replaces the previous files; file1 and
            // file2 receive the split channel pairs and file receives the full interleaved stream.
            File file1 = new File(FileUtil.getPcmFileAbsolutePath("pcm_part1"));
            File file2 = new File(FileUtil.getPcmFileAbsolutePath("pcm_part2"));
            File file = new File(FileUtil.getPcmFileAbsolutePath("orign_pcm"));
            pcmfile1 = file1;
            pcmfile2 = file2;
            if (file1.exists()) {
                file1.delete();
            }
            if (file2.exists()) {
                file2.delete();
            }
            if (file.exists()) {
                file.delete();
            }
            fos1 = new FileOutputStream(file1);// 建立一个可存取字节的文件
            fos2 = new FileOutputStream(file2);
            fos = new FileOutputStream(file);
        } catch (IllegalStateException e) {
            Log.e("AudioRecorder", e.getMessage());
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e("AudioRecorder", e.getMessage());
        }
        status = Status.STATUS_START;
        // stopRecord releases and clears audioRecord while this loop may still read: it keeps its own.
        AudioRecord record = audioRecord;
        // 将录音状态设置成正在录音状态
        while (status == Status.STATUS_START) {
            int readsize = record.read(audiodata, 0, bufferSizeInBytes);
            if (AudioRecord.ERROR_INVALID_OPERATION != readsize && fos1 != null) {
                try {
                    //分路
                    int index1 = 0;
                    byte[] channel1audiodata = new byte[bufferSizeInBytes];
                    int index2 = 0;
                    byte[] channel2audiodata = new byte[bufferSizeInBytes];
                    boolean lr = false;

                    Log.d("Audiotttttt","==================put start==================");
                    Log.d("Audiotttttt","bufferSizeInBytes= " + bufferSizeInBytes);
                    Log.d("Audiotttttt","audiodata len = " + audiodata.length);
                    Log.d("Audiotttttt","readsize= " + readsize);
                    // A 16-bit frame of four channels is 8 bytes, so alternating 4-byte chunks
                    // send the first two channels of each frame to channel1 and the last two to
                    // channel2. For readsize 16, bytes 0–3 and 8–11 go to channel1 and bytes 4–7
                    // and 12–15 to channel2, giving index1 = index2 = 8.
                    for (int i = 0;i< readsize; i+=4) {
                        if (lr == false) {
                            channel1audiodata[index1++] = audiodata[i + 0];
                            channel1audiodata[index1++] = audiodata[i + 1];
                            channel1audiodata[index1++] = audiodata[i + 2];
                            channel1audiodata[index1++] = audiodata[i + 3];
                            lr = true;
                        } else {
                            channel2audiodata[index2++] = audiodata[i + 0];
                            channel2audiodata[index2++] = audiodata[i + 1];
                            channel2audiodata[index2++] = audiodata[i + 2];
                            channel2audiodata[index2++] = audiodata[i + 3];
                            lr = false;
                        }
                    }
                    fos.write(audiodata, 0, readsize);// 将数据写入文件
                    fos1.write(channel1audiodata, 0, index1);// 将数据写入文件
                    fos2.write(channel2audiodata, 0, index2);// 将数据写入文件
                    // The listener is called on the worker thread with new split arrays on each
                    // read, but the full buffer is the same array the next read overwrites.
                    if (listener != null) {
                        listener.onReceiveData1(channel1audiodata, 0, index1);
                        listener.onReceiveData2(channel2audiodata, 0, index2);
                        listener.onReceiveFullData(audiodata, 0, readsize);
                    }
                } catch (IOException e) {
                    Log.e("AudioRecorder", e.getMessage());
                }
            }
        }
        // Streams are closed once the loop ends, which is before any conversion queued by release
        // can run on this thread.
        try {
            if (fos1 != null) {
                fos1.close();// 关闭写入流
            }
            if (fos2 != null) {
                fos2.close();// 关闭写入流
            }
            if (fos != null) {
                fos.close();// 关闭写入流
            }
        } catch (IOException e) {
            Log.e("AudioRecorder", e.getMessage());
        }
    }

    /**
     * 将单个pcm文件转化为wav文件
     */
    private void makePCMFileToWAVFile(File... files) {
        //-----------PCM转WAV---------------

        if (mWorkHandler == null) {
            return;
        }
        // Posted behind the read loop on the same worker, so each PCM file is complete before it
        // is converted; each output is named after its input file.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < files.length; i++) {
                    String inFileName = files[i].getAbsolutePath();
                    String outFileName = FileUtil.getWavFileAbsolutePath(files[i].getName());
                    boolean result = PcmToWav.makePCMFileToWAVFile(inFileName, outFileName, true);
                    if (!result) {
                        // Only logged: a throw here would end the process from this thread.
                        Log.e("AudioRecorder", "makePCMFileToWAVFile fail");
                    }
                }

            }
        });


    }

    public Status getStatus() {
        return status;
    }

    public File getPcmfile1() {
        return pcmfile1;
    }

    public File getPcmfile2() {
        return pcmfile2;
    }
}
