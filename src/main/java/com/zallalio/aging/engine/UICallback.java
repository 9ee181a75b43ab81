/*
 * Callbacks through which a case shows its view, toggles UI elements and reports completion.
 */
package com.zallalio.aging.engine;

import android.view.View;

public interface UICallback {

	public void setUiVisible(int uiIndex, int uiVisibility);

	public void onCaseCompleted();

	public void setCaseContent(View aContentView);

}
