/*
 * Empty type with no fields or methods; BoxRoot2 uses it as the type of its data payload.
 */
package com.zallalio.qa.constants;

public class BoxTable {
}
