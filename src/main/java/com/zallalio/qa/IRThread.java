/*
 * Background thread that, while flag is true, sends three infrared patterns in turn through
 * ConsumerIrManager and pauses 500 ms after each. count holds the next pattern to send and cycles
 * 1 → 2 → 3 → 1. flag is false at construction, so setFlag(true) must come before start or run
 * returns at once. setFlag(false) ends the loop.
 */
package com.zallalio.qa;

import android.hardware.ConsumerIrManager;

import com.zallalio.qa.constants.Constants;

class IRThread extends Thread {
    private ConsumerIrManager mCIR;
    public int count = 1;
    public boolean flag;

    public IRThread(ConsumerIrManager mCIR) {
        this.mCIR = mCIR;
    }


    public void setFlag(boolean flag) {
        this.flag = flag;
        if (!flag) {
            // The interrupt wakes the thread from sleep; the exception is caught, and the loop
            // then sees flag false and exits without waiting out the 500 ms.
            this.interrupt();
        }
    }

    @Override
    public void run() {
        while (flag) {
            switch (count) {
                case 1:
                    try {
                        // Carrier frequency 38400 Hz; count advances before the sleep, so an
                        // interrupted sleep still moves on to the next pattern.
                        mCIR.transmit(38400, Constants.getSendArray(Constants.pattern1));
                        count = 2;
                        sleep(500);

                    } catch (InterruptedException e) {
                    }
                    break;
                case 2:
                    try {
                        mCIR.transmit(38400, Constants.getSendArray(Constants.pattern2));
                        count = 3;
                        sleep(500);
                    } catch (InterruptedException e) {
                    }
                    break;
                case 3:
                    try {
                        mCIR.transmit(38400, Constants.getSendArray(Constants.pattern3));
                        count = 1;
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                // count is public, so a value outside 1–3 matches no case and the loop keeps
                // running without transmitting or sleeping.
                default:
                    break;
            }
        }
        super.run();
    }
}
