/*
 * Covers the app hotkey screens: slot labels read from global settings, the app picker that writes
 * a slot back, and the rounded focus layout's border pixels. Robolectric's package manager stub
 * provides installed apps. Native graphics mode renders real pixels so that colours can be read
 * from a bitmap.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.zallalio.qa.appkey.DrawableTextView;
import com.zallalio.qa.appkey.FavAppSelectActivity;
import com.zallalio.qa.appkey.TvRoundRelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public Screens screens = new Screens();

    /** An installed app with a launcher activity of the given category. */
    private void install(String pkg, String label, String category) {
        // Registers the package with a fixed label and a MAIN activity whose filter carries the
        // given category, so launcher queries can find it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void slotsShowTheStoredAppsUnsetAndExpired() {
        install("com.example.movies", "Movies", Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Slot 1 holds an installed package. Slot 4 holds a package that was never installed, and
        // slots 2 and 3 are left unset.
        Settings.Global.putString(app.getContentResolver(), "custom_app_hotkey_package_1", "com.example.movies");
        Settings.Global.putString(app.getContentResolver(), "custom_app_hotkey_package_4", "com.example.gone");
        KeyDefinitionActivity keys = screens.start(KeyDefinitionActivity.class, new Intent());
        // Slot 1 shows the label in the upper-left name field, an unset slot 2 shows the
        // not-configured text in the upper right, and the missing package in slot 4 shows as
        // expired in the lower right.
        assertEquals("Movies", text(keys, R.id.app_key_name_left_up));
        assertEquals(keys.getString(R.string.app_key_not_config), text(keys, R.id.app_key_name_right_up));
        assertEquals(keys.getString(R.string.app_key_expired), text(keys, R.id.app_key_name_right_down));
    }

    @Test
    public void pickingAnAppStoresItForTheSlot() {
        install("com.example.movies", "Movies", Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Movies uses the leanback category and Games the plain launcher category, so the picker
        // must list both. The tvlauncher package is installed in order to check that it is left
        // out.
        install("com.example.games", "Games", Intent.CATEGORY_LAUNCHER);
        install("com.google.android.tvlauncher", "Launcher", Intent.CATEGORY_LEANBACK_LAUNCHER);
        KeyDefinitionActivity keys = screens.start(KeyDefinitionActivity.class, new Intent());
        keys.findViewById(R.id.app_key_3).performClick();
        // The slot click opens the picker for a result and passes the slot's settings key as the
        // key extra.
        Intent opened = shadowOf(keys).getNextStartedActivityForResult().intent;
        assertEquals("custom_app_hotkey_package_3", opened.getStringExtra("key"));

        FavAppSelectActivity picker = screens.start(FavAppSelectActivity.class, opened);
        // Lets the picker finish the work it posted before the grid is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        VerticalGridView grid = picker.findViewById(R.id.grid_fav);
        // The grid creates child views only when it is laid out, so it is measured and laid out at
        // a fixed 960x540 by hand.
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 960, 540);
        List<String> names = new ArrayList<>();
        View games = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            String name = ((TextView) grid.getChildAt(i).findViewById(R.id.tv_fav_all)).getText().toString();
            names.add(name);
            if (name.equals("Games")) {
                games = grid.getChildAt(i);
            }
        }
        // Both launcher categories are listed, and the excluded launcher package is not.
        assertTrue(names.contains("Movies") && !names.contains("Launcher"));
        games.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Picking Games writes its package under the slot's key, then closes the picker with
        // RESULT_OK.
        assertEquals("com.example.games", Settings.Global.getString(app.getContentResolver(), "custom_app_hotkey_package_3"));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Passes the picker's result back to the slot screen, which relabels slot 3, the
        // lower-left field.
        shadowOf(keys).receiveResult(opened, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Games", text(keys, R.id.app_key_name_left_down));
    }

    @Test
    public void theFavouritesListStartsEmptyAndAStartDrawableShowsAtItsSize() {
        FavAppSelectActivity favourites = screens.start(FavAppSelectActivity.class,
                new Intent().putExtra("key_FavAppSelectActivity", 2));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((VerticalGridView) favourites.findViewById(R.id.grid_fav)).getAdapter().getItemCount());
        DrawableTextView view = new DrawableTextView(app);
        // A ColorDrawable reports no intrinsic size by default, so the width is overridden to give
        // the bounds something to copy.
        ColorDrawable start = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 24;
            }
        };
        view.setCompoundDrawablesWithIntrinsicBounds(start, null, null, null);
        // setCompoundDrawablesWithIntrinsicBounds sizes the drawable from its intrinsic width, 24.
        assertEquals(24, start.getBounds().width());
    }

    private static int edge(TvRoundRelativeLayout layout) {
        // Exact measure specs and a layout at 100x60 give the view a size before it is drawn.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 60);
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Samples the top edge at x 50, away from the corners. With width 4 the border covers rows
        // 0 to 3, so row 1 lies inside it.
        return bitmap.getPixel(50, 1);
    }

    @Test
    public void borderIsDrawnOnlyWhileTheStrokeWidthIsAboveZero() {
        Activity activity = screens.start(Activity.class, new Intent());
        TvRoundRelativeLayout layout = (TvRoundRelativeLayout) activity.getLayoutInflater()
                .inflate(R.layout.item_all_fav, null).findViewById(R.id.rlv_fav_all);
        ((android.view.ViewGroup) layout.getParent()).removeView(layout);
        layout.setBackgroundColor(Color.BLACK);
        // With no stroke, the edge pixel shows the black background.
        assertEquals(Color.BLACK, edge(layout));
        layout.setStrokeWidth(4);
        // With width 4, the edge pixel takes the stroke colour that the item layout sets.
        assertEquals(0xFFFFEB3B, edge(layout));
        layout.setStrokeWidth(0);
        // Setting the width back to zero removes the border again.
        assertFalse(edge(layout) == 0xFFFFEB3B);
    }
}
