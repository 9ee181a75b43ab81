/*
 * A callback interface through which an integer test result is delivered.
 */
package com.zallalio.qa.items;

public interface ResultCallback {

	public void getResult(int result);
}
