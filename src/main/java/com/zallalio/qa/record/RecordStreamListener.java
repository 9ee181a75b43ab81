/*
 * Receives each recorded chunk three ways: the first channel pair, the second pair, and the full
 * interleaved buffer.
 */
package com.zallalio.qa.record;

public interface RecordStreamListener {
    void onReceiveData1(byte[] audiodata,int offset,int readsize);
    void onReceiveData2(byte[] audiodata,int offset,int readsize);
    void onReceiveFullData(byte[] audiodata,int offset,int readsize);
}
