package com.zallalio.qa;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts screens for a test and closes them, newest first, when it ends. */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        return start(Robolectric.buildActivity(cls, intent));
    }

    /** Sets up a screen that the test has built (and prepared) itself. */
    public <T extends Activity> T start(ActivityController<T> controller) {
        mControllers.add(0, controller);
        return controller.setup().get();
    }

    public void closeAll() {
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        mControllers.clear();
    }

    @Override
    protected void after() {
        closeAll();
    }
}
