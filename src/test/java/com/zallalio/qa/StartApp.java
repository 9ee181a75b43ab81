package com.zallalio.qa;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.usage.StorageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallalio.commonutilits.CommonUtilits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app here, as the box would, and plays the host's part:
 * -Dstart.activity names the activity (default: the manifest's leanback launcher one, as on a TV);
 * -Dstart.usb presents a folder as the key USB stick, -Dstart.sd one as a mounted SD card;
 * -Dstart.props="key=value;..." sets system properties before the items are chosen;
 * -Dstart.wifi="SSID=level;..." is what Wi-Fi scans find;
 * -Dstart.bt="name=rssi;..." are the Bluetooth devices discovery finds (the box has Bluetooth);
 * -Dstart.net=ethernet,wifi are the networks the box is connected to (eth0 links at 1000 Mb/s);
 * -Dstart.apps="package=label;..." are installed apps (APKs made with aapt), each with a leanback
 * launcher activity;
 * -Dstart.flash=8 is the size of the box's flash in GB;
 * -Dstart.keys="DPAD_DOWN,DPAD_CENTER,BACK,..." are remote keys, each followed by a pause; a screen
 * a key opens becomes the current one, and a finished screen hands its result back; MENU_ITEM_n
 * chooses item n of the options menu; SCAN:code types code in one burst, then ENTER, as a scanner.
 * The box's clock passes with each pause. Services the app starts run; a committed install session
 * installs the package of its APK and an uninstall removes one, each followed by its package
 * broadcast; another app's screen that the app starts is printed.
 * Prints the current screen's view tree (and an open dialog's), the files the app wrote and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", instrumentedPackages = "com.zallalio.commonutilits.CommonUtilits",
        shadows = {StartApp.ShadowEth0.class, StartApp.ShadowBoxInstaller.class, StartApp.ShadowInstallSession.class})
public class StartApp {
    private static final long FLASH = 1_000_000_000L * Integer.getInteger("start.flash", 0);
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final List<ScanResult> scan = new ArrayList<>();
    private final List<String> bt = list("start.bt");
    private boolean discovering;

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
        String sd = System.getProperty("start.sd", "");
        if (!sd.isEmpty()) {
            ShadowUsbStorage.present(new File(sd), DiskInfo.FLAG_SD, "5678-EF01");
        }
        if (FLASH > 0) {
            // The box's own flash, whose size the StorageStatsManager of each screen reports.
            ShadowUsbStorage.present(new File("/data"), VolumeInfo.TYPE_PRIVATE, 0, null);
        }
        // The box is on the networks given, each with an address, and on no other.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        for (String net : list("start.net")) {
            int type = net.equals("ethernet") ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_WIFI;
            Network network = ShadowNetwork.newInstance(type);
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            shadowOf(cm).addNetwork(network, info);
            shadowOf(cm).setNetworkInfo(type, info);
            LinkProperties link = new LinkProperties();
            link.addLinkAddress(new LinkAddress("10.0.0.2/24"));
            shadowOf(cm).setLinkProperties(network, link);
            ShadowEth0.sLinked |= type == ConnectivityManager.TYPE_ETHERNET;
        }
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String pair : list("start.apps")) {
            PackageInfo info = new PackageInfo();
            info.packageName = pair.substring(0, pair.indexOf('=')).trim();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = pair.substring(pair.indexOf('=') + 1).trim();
            // Installed from a real APK, as on the box.
            info.applicationInfo.sourceDir = TestHelper.apk(Files.createTempFile("app", ".apk").toFile(),
                    info.packageName).getPath();
            info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
            pm.installPackage(info);
            ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
        for (String pair : list("start.wifi")) {
            scan.add(ShadowScanResult.newInstance(pair.substring(0, pair.indexOf('=')), "00:11:22:33:44:" + (10 + scan.size()),
                    "", Integer.parseInt(pair.substring(pair.indexOf('=') + 1).trim()), 2412));
        }
        if (!bt.isEmpty()) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        }
        // The box plays any sound or video it is given (for a second).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A TV box is driven by keys, never in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The box sets its properties before the app starts: choose the items again with them.
        ((TestApp) app).onCreate();
        // The host binds each of the app's services for its own intent.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
            Intent bind = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls),
                    Robolectric.buildService(cls, bind).create().get().onBind(bind));
        }

        String name = System.getProperty("start.activity", "");
        // A TV box starts the app's leanback launcher entry.
        open(name.isEmpty() ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name));
        pause();
        for (String key : list("start.keys")) {
            Activity top = screens.peek().get();
            if (key.startsWith("MENU_ITEM_")) {
                // The options menu's item of that id, as chosen in the menu the MENU key opens.
                shadowOf(top).clickMenuItem(Integer.parseInt(key.substring("MENU_ITEM_".length())));
                pause();
                continue;
            }
            List<KeyEvent> events = new ArrayList<>();
            if (key.startsWith("SCAN:")) {
                // A scanner types each character at once, Shift held for a capital, then ENTER.
                for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                        .getEvents(key.substring("SCAN:".length()).toCharArray())) {
                    if (event.isShiftPressed() && event.getAction() == KeyEvent.ACTION_DOWN) {
                        events.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
                    }
                    events.add(event);
                    if (event.isShiftPressed() && event.getAction() == KeyEvent.ACTION_UP) {
                        events.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
                    }
                }
                key = "ENTER";
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            events.add(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            events.add(new KeyEvent(KeyEvent.ACTION_UP, code));
            for (KeyEvent event : events) {
                // The focused window takes the key, as the box's input system hands it on.
                Dialog dialog = ShadowDialog.getLatestDialog();
                View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView();
                if (!window.hasWindowFocus()) {
                    window.getViewRootImpl().windowFocusChanged(true);
                }
                window.getViewRootImpl().dispatchInputEvent(event);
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
        // What the app wrote under its files dir (the karaoke recording's parts), which Robolectric deletes.
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("== file: " + file + " ("
                    + file.toFile().length() + " bytes)"));
        }
    }

    private static List<String> list(String property) {
        List<String> values = new ArrayList<>();
        for (String value : System.getProperty(property, "").split(property.matches("start\\.(keys|net)") ? "," : ";")) {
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
        shadowOf(controller.get().getSystemService(StorageStatsManager.class)).setStorageDeviceFreeAndTotalBytes(
                StorageManager.UUID_DEFAULT, FLASH / 2, FLASH);
        screens.push(controller.setup());
    }

    /** Lets the screens run for start.seconds, opening what they start and closing what finishes. */
    private void pause() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 3);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Application app = RuntimeEnvironment.getApplication();
            // Each discovery that starts finds the devices.
            boolean wasDiscovering = discovering;
            discovering = BluetoothAdapter.getDefaultAdapter().isDiscovering();
            if (discovering && !wasDiscovering) {
                for (String pair : bt) {
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                            String.format("00:11:22:33:%02X:%02X", bt.indexOf(pair), 0x10));
                    shadowOf(device).setName(pair.substring(0, pair.indexOf('=')));
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(pair.substring(pair.indexOf('=') + 1).trim())));
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                        service).create().startCommand(0, 1);
            }
            ShadowActivity top = shadowOf(screens.peek().get());
            Intent next = top.getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else if (next != null) {
                System.out.println("== started " + next);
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

    /** The box's eth0 link speed node; every other file is read as it is. */
    @Implements(CommonUtilits.class)
    public static class ShadowEth0 {
        static boolean sLinked;

        @Implementation
        protected static String readFile(String path) {
            if ("/sys/class/net/eth0/speed".equals(path)) {
                return sLinked ? "1000\n" : "-1\n";
            }
            return reflector(CommonUtilitsReflector.class).readFile(path);
        }
    }

    @ForType(CommonUtilits.class)
    interface CommonUtilitsReflector {
        @Static
        @Direct
        String readFile(String path);
    }

    /** The box's installer removes an uninstalled package a second later, then says so. */
    @Implements(PackageInstaller.class)
    public static class ShadowBoxInstaller extends ShadowPackageInstaller {
        @Implementation
        @Override
        protected void uninstall(String packageName, IntentSender statusReceiver) {
            super.uninstall(packageName, statusReceiver);
            later(() -> shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(packageName),
                    Intent.ACTION_PACKAGE_REMOVED, packageName);
        }
    }

    /**
     * A session of the box's installer keeps what is written to it; once committed, it installs
     * the package that its APK names a second later, then says so.
     */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
        private File dir;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            if (dir == null) {
                dir = Files.createTempDirectory("session").toFile();
            }
            return new FileOutputStream(new File(dir, name));
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            super.commit(statusReceiver);
            Application app = RuntimeEnvironment.getApplication();
            for (File apk : dir.listFiles()) {
                PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                if (info != null) {
                    info.applicationInfo.sourceDir = apk.getPath();
                    info.applicationInfo.publicSourceDir = apk.getPath();
                    later(() -> shadowOf(app.getPackageManager()).installPackage(info), Intent.ACTION_PACKAGE_ADDED,
                            info.packageName);
                    return;
                }
            }
        }
    }

    private static void later(Runnable change, String action, String packageName) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            change.run();
            System.out.println("== " + action + " " + packageName);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        }, 1000);
    }
}
