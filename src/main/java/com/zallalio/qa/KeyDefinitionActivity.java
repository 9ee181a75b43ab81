/*
 * Shows HomeFragment as the whole content of the window.
 */
package com.zallalio.qa;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zallalio.qa.appkey.HomeFragment;

public class KeyDefinitionActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, since after recreation the fragment manager restores the
        // fragment; commitNow adds it synchronously.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, HomeFragment.newInstance());
            transaction.commitNow();
        }
    }
}
