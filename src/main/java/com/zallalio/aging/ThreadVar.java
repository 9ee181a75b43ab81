package com.zallalio.aging;

/**
 * Starts true; any class may read or set it directly.
 */
public class ThreadVar {
	/**
	 * 如： Class ClassA
	 * public static boolean A= false;
	 * if ClassB 想让 ClassA 的 B 等于 true  <br>
	 * 可以这样取值赋值：ClassA.A = true;  <br>
	 * 
	 * 当然，也可以直接将 ThreadVar 的 threadExitDdr 改为 false <br>
	 */
	public static boolean threadExitDdr = true;
}
