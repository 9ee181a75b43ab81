/*
 * Runs the check on a thread of its own, which the shared exit flag stops when the case finishes
 * or is released; each pass's counts reach the text view through the UI thread.
 */
package com.zallalio.aging.engine.testcase;

import android.widget.TextView;

import com.zallalio.aging.ThreadVar;
import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.NetUtils;
import com.zallalio.aging.engine.TaskUtils;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

/**
 * DDR load: writes a pattern over a block of memory, reads it back, and counts the passes and the
 * failed ones (NetUtils.memoryFail) until ThreadVar.threadExitDdr stops it.
 */
public class CaseMemory extends BaseCase {
    private static final int BLOCK_BYTES = 8 * 1024 * 1024;
    private TextView mState;
    private Thread mThread;

    @Override
    protected void onInitialize(Node caseNode) {
        setView(R.layout.case_memory);
        setName(R.string.case_memory);
        mState = mView.findViewById(R.id.memory_state);
    }

    @Override
    protected boolean onCaseStarted() {
        // While the previous thread is still alive, no second one is started.
        if (mThread != null && mThread.isAlive()) {
            return false;
        }
        // Resetting both before the start keeps an earlier finish from stopping the new thread at
        // once, and restarts the failure count.
        ThreadVar.threadExitDdr = false;
        NetUtils.memoryFail = "0";
        mThread = new Thread(() -> {
            byte[] block = new byte[BLOCK_BYTES];
            int passes = 0;
            int failed = 0;
            while (!ThreadVar.threadExitDdr) {
                // The seed is the pass count's low byte, so each pass writes a new pattern: index
                // 2 gets 62 in pass 0 and 63 in pass 1.
                byte seed = (byte) passes;
                for (int i = 0; i < block.length; i++) {
                    block[i] = (byte) (seed + i * 31);
                }
                for (int i = 0; i < block.length; i++) {
                    if (block[i] != (byte) (seed + i * 31)) {
                        // Only the first mismatch of a pass counts, so each pass adds at most one
                        // failure.
                        failed++;
                        NetUtils.memoryFail = String.valueOf(failed);
                        break;
                    }
                }
                passes++;
                String text = mContext.getString(R.string.memory_state, BLOCK_BYTES / 1024 / 1024, passes, failed);
                TaskUtils.runOnUiThread(() -> mState.setText(text));
            }
        }, "CaseMemory");
        mThread.start();
        return false;
    }

    @Override
    protected void onCaseFinished() {
        ThreadVar.threadExitDdr = true;
    }

    @Override
    protected void onRelease() {
        ThreadVar.threadExitDdr = true;
    }
}
