package com.zallalio.aging.engine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zallalio.aging.xml.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * One aging case: its view, its name and its result (0 reset, 1 failed, 2 passed). The engine
 * initializes it from its node of the case list, starts it, finishes it with a result and
 * releases it.
 */
public abstract class BaseCase {

    /** A case that follows whether the cases it holds can pass. */
    public interface OnPassableChangeListener {
    }

    protected View mView;
    protected Context mContext;
    protected DFEngine mEngine;
    protected int mResult;
    private String mName;
    private final List<OnPassableChangeListener> mListeners = new ArrayList<>();
    private boolean mReleased;

    protected abstract boolean onCaseStarted();

    protected abstract void onCaseFinished();

    protected abstract void onRelease();

    protected abstract void onInitialize(Node caseNode);

    protected BaseConfiguration generateConfiguration() {
        return new NoneConfiguration();
    }

    public void setEngine(DFEngine engine) {
        mEngine = engine;
    }

    /** Builds the case at once, so its view exists when this returns. */
    public void initialize(Context context, Node caseNode) {
        mContext = context;
        generateConfiguration().setCase(this);
        onInitialize(caseNode);
    }

    public void addPassableChangeListener(OnPassableChangeListener listener) {
        mListeners.add(listener);
    }

    public View getView() {
        return mView;
    }

    protected void setView(int layoutId) {
        mView = LayoutInflater.from(mContext).inflate(layoutId, null);
    }

    protected void setName(int resId) {
        mName = mContext.getString(resId);
    }

    protected void setName(String name) {
        mName = name;
    }

    /** The name it was given, else its class's simple name. */
    public String getName() {
        return mName != null ? mName : getClass().getSimpleName();
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public void startCase() {
        onCaseStarted();
    }

    /** Ends the case with its result, which is set before the case hears of it. */
    void finishCase(int result) {
        mResult = result;
        onCaseFinished();
    }

    /** True from the first release on, so a case's own threads can tell that they should stop. */
    protected boolean isReleased() {
        return mReleased;
    }

    /** Frees the case once, however often it is called. */
    public void release() {
        if (!mReleased) {
            mReleased = true;
            onRelease();
        }
    }
}
