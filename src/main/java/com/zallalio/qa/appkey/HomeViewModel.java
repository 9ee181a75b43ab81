/*
 * A lifecycle-aware ViewModel that declares no fields or methods.
 */
package com.zallalio.qa.appkey;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
