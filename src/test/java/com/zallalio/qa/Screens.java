package com.zallalio.qa;

import android.app.Activity;
import android.content.Intent;

import com.zallalio.commonutilits.ToolsUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts screens for a test; when it ends, closes them, newest first, takes the presented USB
 * sticks out and forgets the tools file that one carried (the app keeps it in statics).
 */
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
        ShadowUsbStorage.reset();
        ToolsUtil.initPropConfig();
        ToolsUtil.USE_COMMAND = false;
        ToolsUtil.MAC_PREFIX = null;
        ToolsUtil.SN_PREFIX = null;
        ToolsUtil.SN_TO_LOWERCASE = null;
    }
}
