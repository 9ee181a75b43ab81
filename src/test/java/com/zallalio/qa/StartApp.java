package com.zallalio.qa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app here, as the box would, and plays the host's part:
 * -Dstart.activity names the activity (default: the manifest's leanback launcher one, as on a TV);
 * -Dstart.usb presents a folder as the key USB stick;
 * -Dstart.props="key=value;..." sets system properties before the items are chosen;
 * -Dstart.wifi="SSID=level;..." is what Wi-Fi scans find;
 * -Dstart.bt="name=rssi;..." are the Bluetooth devices discovery finds (the box has Bluetooth);
 * -Dstart.keys="DPAD_DOWN,DPAD_CENTER,BACK,..." are remote keys, each followed by a pause; a screen
 * a key opens becomes the current one, and a finished screen hands its result back; MENU_ITEM_n
 * chooses item n of the options menu.
 * Prints the current screen's view tree (and an open dialog's) and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final List<ScanResult> scan = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The factory server is never the factory LAN's here, only a stand-in on this machine.
        ShadowSystemProperties.override("persist.sys.factory.server", "127.0.0.1");
        ShadowSystemProperties.override("persist.sys.aging.server", "127.0.0.1");
        for (String pair : list("start.props")) {
            ShadowSystemProperties.override(pair.substring(0, pair.indexOf('=')).trim(),
                    pair.substring(pair.indexOf('=') + 1).trim());
        }
        String usb = System.getProperty("start.usb", "");
        if (!usb.isEmpty()) {
            ShadowUsbStorage.presentUsb(new File(usb));
        }
        for (String pair : list("start.wifi")) {
            scan.add(ShadowScanResult.newInstance(pair.substring(0, pair.indexOf('=')), "00:11:22:33:44:" + (10 + scan.size()),
                    "", Integer.parseInt(pair.substring(pair.indexOf('=') + 1).trim()), 2412));
        }
        List<String> bt = list("start.bt");
        if (!bt.isEmpty()) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        }
        // The box plays any sound or video it is given (for a second).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A TV box is driven by keys, never in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The box sets its properties before the app starts: choose the items again with them.
        ((TestApp) app).onCreate();
        // The host binds the app's services.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<? extends android.app.Service> cls = Class.forName(info.name).asSubclass(android.app.Service.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                    Robolectric.buildService(cls).create().get().onBind(new Intent(app, cls)));
        }

        String name = System.getProperty("start.activity", "");
        // A TV box starts the app's leanback launcher entry.
        open(name.isEmpty() ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name));
        pause();
        for (String pair : bt) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                    String.format("00:11:22:33:%02X:%02X", bt.indexOf(pair), 0x10));
            shadowOf(device).setName(pair.substring(0, pair.indexOf('=')));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(pair.substring(pair.indexOf('=') + 1).trim())));
        }
        pause();
        for (String key : list("start.keys")) {
            Activity top = screens.peek().get();
            if (key.startsWith("MENU_ITEM_")) {
                // The options menu's item of that id, as chosen in the menu the MENU key opens.
                shadowOf(top).clickMenuItem(Integer.parseInt(key.substring("MENU_ITEM_".length())));
                pause();
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else {
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            pause();
        }

        Activity activity = screens.peek().get();
        System.out.println("== " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 540);
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static List<String> list(String property) {
        List<String> values = new ArrayList<>();
        for (String value : System.getProperty(property, "").split(property.equals("start.keys") ? "," : ";")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        shadowOf((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        screens.push(controller.setup());
    }

    /** Lets the screens run for start.seconds, opening what they start and closing what finishes. */
    private void pause() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 3);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity top = shadowOf(screens.peek().get());
            Intent next = top.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            } else if (screens.size() > 1 && screens.peek().get().isFinishing()) {
                Activity closed = screens.pop().pause().stop().destroy().get();
                shadowOf(screens.peek().get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
                        shadowOf(closed).getResultIntent());
                screens.peek().resume();
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
