/*
 * Composite case that builds up to seven child cases from its configuration node and stacks their
 * views in three columns of its own layout. During initialization each child is created, given
 * this case's engine and its own config node, initialized, registered with this case as a
 * passable-change listener, and placed into a column. Afterwards the child list drives the whole
 * lifecycle: start fans out to every child, finish pushes this case's result into each one, and
 * release tears them down.
 */
package com.zallalio.aging.engine.testcase;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.BaseConfiguration;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

import java.util.ArrayList;

public class CaseComprehensive extends BaseCase implements BaseCase.OnPassableChangeListener {

	private class ComphsConfiguration extends BaseConfiguration {

	}

	private LinearLayout mLeft;
	private LinearLayout mRight;
	private LinearLayout mMidLeft;
	/**
	 * Children in creation order; every lifecycle method iterates this list, so only cases added
	 * here are started, finished and released.
	 */
	private ArrayList<BaseCase> mBaseList;

	@Override
	protected boolean onCaseStarted() {
		// Each child's start is triggered in list order: video, three-D, CPU, info, network,
		// iperf, memory, for whichever are present.
		for (BaseCase bc : mBaseList) {
			bc.startCase();
		}
		return false;
	}

	@Override
	protected void onCaseFinished() {
		// Children do not set their own outcome here; they all inherit this composite's mResult.
		for (BaseCase bc : mBaseList) {
			bc.setResult(mResult);
		}
	}

	@Override
	protected void onInitialize(Node configNode) {
		boolean hasMemory = false;
		boolean hasCpu = false;
		boolean hasInfo = false;
		boolean hasNetwork = false;
		boolean hasIperf = false;
		boolean hasThreeD = false;
		boolean hasVideo = false;
		Node memoryConfig = null;
		Node cpuConfig = null;
		Node infoConfig = null;
		Node networkConfig = null;
		Node iperfConfig = null;
		Node videoConfig = null;
		Node threeConfig = null;
		if (configNode != null) {
			String nodeName;
			// Children are matched by class simple name. If two children share a name, the later
			// node overwrites the earlier config, so only one instance of each case type is built.
			// A null configNode yields no children and an empty list.
			for (int i = 0, size = configNode.getNNodes(); i < size; i++) {
				nodeName = configNode.getNode(i).getName();
				if (CaseMemory.class.getSimpleName().equals(nodeName)) {
					hasMemory = true;
					memoryConfig = configNode.getNode(i);// 选取该用例配置节点

				} else if (CaseThreeDimensional.class.getSimpleName().equals(nodeName)) {
					hasThreeD = true;
					threeConfig = configNode.getNode(i);// 选取该用例配置节点

				} else if (CaseVideo.class.getSimpleName().equals(nodeName)) {
					hasVideo = true;
					videoConfig = configNode.getNode(i);// 选取该用例配置节点

				} else if (CaseNetwork.class.getSimpleName().equals(nodeName)) {
					hasNetwork = true;
					networkConfig = configNode.getNode(i);// 选取该用例配置节点

				} else if (CaseCpu.class.getSimpleName().equals(nodeName)) {
					hasCpu = true;
					cpuConfig = configNode.getNode(i);// 选取该用例配置节点
				} else if (CaseIperf.class.getSimpleName().equals(nodeName)) {
					hasIperf = true;
					iperfConfig = configNode.getNode(i);// 选取该用例配置节点
				} else if (CaseInfo.class.getSimpleName().equals(nodeName)) {
					hasInfo = true;
					infoConfig = configNode.getNode(i);// 选取该用例配置节点
				}
			}
		}
		// The list is created before any child is built and only after scanning, so a missing
		// config still leaves a non-null, empty list for the lifecycle methods.
		mBaseList = new ArrayList<BaseCase>();
		setView(R.layout.case_comprehensive);
		setName(R.string.case_comprehensive);
		mLeft = (LinearLayout) getView().findViewById(R.id.left);
		mRight = (LinearLayout) getView().findViewById(R.id.right);
		mMidLeft = (LinearLayout) getView().findViewById(R.id.mid_left);
		// One params object is shared by every child view except the CPU one, so changes to it
		// reach every view added after the change.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 6;
		params.gravity = Gravity.CENTER;
		BaseCase bc;
		if (hasVideo) {
			bc = new CaseVideo();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, videoConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			// Views are inserted at index 0, so later cases appear before earlier ones: with video
			// and three-D both present, three-D ends up first in mLeft.
			mLeft.addView(bc.getView(), 0, params);
		}
		if (hasThreeD) {
			bc = new CaseThreeDimensional();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, threeConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			mLeft.addView(bc.getView(), 0, params);
		}
		if (hasCpu) {
			bc = new CaseCpu();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, cpuConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			params.height = 4;
			// The CPU view gets its own params, zero height and weight 8 against the others' 6, so
			// it takes a larger share of the middle column.
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			params1.weight = 8;
			params1.gravity = Gravity.CENTER;
			mMidLeft.addView(bc.getView(), 0, params1);
		}
		if (hasInfo) {
			bc = new CaseInfo();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, infoConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			mMidLeft.addView(bc.getView(), 0, params);
		}
		if (hasNetwork) {
			bc = new CaseNetwork();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, networkConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			// After CPU, info and network are all inserted at index 0, mMidLeft reads network,
			// info, CPU.
			mMidLeft.addView(bc.getView(), 0, params);
		}
		if (hasIperf) {
			bc = new CaseIperf();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, iperfConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			// Same front insertion: with both present, mRight shows memory before iperf.
			mRight.addView(bc.getView(), 0, params);
		}
		if (hasMemory) {
			bc = new CaseMemory();
			bc.setEngine(mEngine);
			mBaseList.add(bc);
			bc.initialize(mContext, memoryConfig);
			bc.addPassableChangeListener(this);
			bc.getView().setBackgroundResource(R.drawable.comprehensive_background);
			mRight.addView(bc.getView(), 0, params);
		}

	}

	@Override
	protected BaseConfiguration generateConfiguration() {
		return new ComphsConfiguration();
	}

	@Override
	protected void onRelease() {
		// Children are released in creation order before the list is emptied.
		for (BaseCase bc : mBaseList) {
			bc.release();
		}
		// Clearing drops every child reference, so a later finish or start after release iterates
		// nothing.
		mBaseList.clear();

	}

}
