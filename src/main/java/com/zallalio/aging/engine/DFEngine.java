package com.zallalio.aging.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zallalio.aging.xml.Node;
import com.zallalio.aging.xml.ParserException;
import com.zallalio.aging.xml.parse.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the cases of a case list in order. Each child of the list's root element names a case by
 * its simple class name in engine.testcase; unknown names are skipped, and a missing or broken
 * file gives no cases.
 */
public class DFEngine {
    private static final String TAG = "DFEngine";
    private final List<BaseCase> mCases = new ArrayList<>();
    private final HandlerThread mWorker = new HandlerThread(TAG);
    private final Handler mWorkerHandler;
    private UICallback mCallback;
    private int mCurIndex = -1;
    private boolean mReleased;

    public DFEngine(Context context, String caseXmlPath) {
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        Node root = null;
        try (InputStream in = new FileInputStream(caseXmlPath)) {
            root = new XmlPullParser().parse(in);
        } catch (IOException | ParserException e) {
            Log.e(TAG, "case list " + caseXmlPath + ": " + e);
        }
        for (int i = 0; root != null && i < root.getNNodes(); i++) {
            Node node = root.getNode(i);
            BaseCase aCase;
            try {
                aCase = (BaseCase) Class.forName(getClass().getPackage().getName() + ".testcase." + node.getName())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.w(TAG, "no case " + node.getName());
                continue;
            }
            aCase.setEngine(this);
            aCase.initialize(context, node);
            mCases.add(aCase);
        }
    }

    public void setUICallback(UICallback callback) {
        mCallback = callback;
    }

    /** Shows and starts the next case; past the last one, the run is completed. */
    public void startNextCase() {
        if (++mCurIndex < mCases.size()) {
            show(mCurIndex);
        } else {
            mCallback.onCaseCompleted();
        }
    }

    /** Shows and starts the current case again, as when coming back from the results list. */
    public void startCurCaseAtFlowing() {
        show(mCurIndex);
    }

    /** Runs the case picked from the results list, which becomes the current one. */
    public void startCaseAtFreedom(int position) {
        mCurIndex = position;
        show(position);
    }

    /** Runs a case again once the run is over. */
    public void startCaseAtReviews(int position) {
        startCaseAtFreedom(position);
    }

    private void show(int position) {
        BaseCase aCase = mCases.get(position);
        mCallback.setCaseContent(aCase.getView());
        aCase.startCase();
    }

    public void setCurCaseResult(int result) {
        getCurCase().finishCase(result);
    }

    public BaseCase getCurCase() {
        return getCase(mCurIndex);
    }

    public BaseCase getCase(int position) {
        return position >= 0 && position < mCases.size() ? mCases.get(position) : null;
    }

    public int getCaseSize() {
        return mCases.size();
    }

    /** The worker thread's handler, for the cases' slow work. */
    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    /** Frees every case, then the worker; later calls do nothing. */
    public void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        for (BaseCase aCase : mCases) {
            aCase.release();
        }
        mWorker.quitSafely();
    }
}
