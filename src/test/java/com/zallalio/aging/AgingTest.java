/*
 * Drives the aging screen, the XML case parser and the case engine under Robolectric. A single
 * iperf server shared by every test backs the network cases, and a media stub makes videos prepare
 * at once. Engine tests write case lists to a temporary file and record each view the engine shows
 * through a callback. Tests call onDestroy or release at the end so that no case workers outlive
 * them.
 */
package com.zallalio.aging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import java.time.Duration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.DFEngine;
import com.zallalio.aging.engine.NetUtils;
import com.zallalio.aging.engine.UICallback;
import com.zallalio.aging.engine.testcase.CaseIperf;
import com.zallalio.aging.xml.Node;
import com.zallalio.aging.xml.parse.XmlPullParser;
import com.zallalio.qa.R;
import com.zallalio.qa.TestHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Static so that one server serves every test in the JVM. A shutdown hook destroys it at exit.
     */
    private static Process sIperfServer;
    private static String sIperfPort;

    @Before
    public void setUp() throws Exception {
        // The comprehensive case's iperf client talks to an iperf2 server on this machine only.
        if (sIperfServer == null) {
            sIperfPort = String.valueOf(AgingIperfTest.freePort());
            sIperfServer = new ProcessBuilder("iperf", "-s", "-B", "127.0.0.1", "-p", sIperfPort).start();
            Runtime.getRuntime().addShutdownHook(new Thread(sIperfServer::destroy));
        }
        NetUtils.server = "127.0.0.1";
        // Reset before each test because other tests also write these statics.
        NetUtils.port = sIperfPort;
        // The box plays the test video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** AgingMain ends the process in onStop, so tests never stop it. */
    private AgingMain start() {
        // Runs through resume and visible so the case views are attached and laid out.
        return Robolectric.buildActivity(AgingMain.class).create().start().resume().visible().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void agingRunShowsTheComprehensiveCaseWithItsSubCases() throws Exception {
        AgingMain aging = start();
        // Starting the screen writes its default case list under the dranbox storage directory.
        assertTrue(new File(FileUtils.getStorageDirectory(aging, "dranbox"), "custom_aging_cases.xml").isFile());
        assertTrue((aging.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = aging.findViewById(R.id.case_content);
        // The comprehensive case is the first and only child of the case area.
        View comprehensive = content.getChildAt(0);
        assertEquals(3, ((ViewGroup) comprehensive.findViewById(R.id.mid_left)).getChildCount());
        assertEquals(2, ((ViewGroup) comprehensive.findViewById(R.id.left)).getChildCount());
        assertEquals(2, ((ViewGroup) comprehensive.findViewById(R.id.right)).getChildCount());
        assertNotNull(comprehensive.findViewById(R.id.gl_view));
        assertEquals("核心数:" + Runtime.getRuntime().availableProcessors(), text(comprehensive, R.id.cores));
        assertTrue(text(comprehensive, R.id.version).startsWith("系统版本号"));
        TextView memory = comprehensive.findViewById(R.id.memory_state);
        // The memory label must show at least one run, with no leading zero, and zero failures.
        // The wait polls until the first run has been reported.
        assertTrue(TestHelper.waitFor(() -> memory.getText().toString().matches("内存块 8 MB: 已测 [1-9]\\d* 次, 失败 0 次")));
        // Destroying the screen stops the case's background work before the next test.
        aging.onDestroy();
    }

    @Test
    public void menuOpensTheResultsListWhoseRowRunsItsCaseAgain() throws Exception {
        AgingMain aging = start();
        RoboMenu menu = new RoboMenu(aging);
        assertTrue(aging.onCreateOptionsMenu(menu));
        // Item 1 carries the finish-and-exit title, and item 2 opens the results list.
        assertEquals(aging.getString(R.string.finish_exit), menu.findItem(1).getTitle().toString());
        aging.onOptionsItemSelected(menu.findItem(2));
        ListView list = aging.findViewById(R.id.list);
        // The list has one row for the single comprehensive case, still marked untested.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("综合老化测试:未测试", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Clicking a row starts its case again and brings back the case area.
        list.performItemClick(null, 0, 0);
        assertNotNull(aging.findViewById(R.id.case_content));
        // After this call the row reads as passed and remains visible.
        aging.setUiVisible(1, 0);
        list = aging.findViewById(R.id.list);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("综合老化测试:通过", row.getText().toString());
        assertEquals(View.VISIBLE, row.getVisibility());

        // Return goes back to the case area with the single case view.
        aging.findViewById(R.id.btn_return).performClick();
        assertEquals(1, ((ViewGroup) aging.findViewById(R.id.case_content)).getChildCount());
        aging.onDestroy();
    }

    @Test
    public void fiveBackPressesWithinThreeSecondsExitAndSixRightsAskToReboot() {
        // The box has been up for a while, as a real one has.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        AgingMain aging = start();
        // Six right presses in a row open the reboot dialog.
        for (int i = 0; i < 6; i++) {
            aging.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The simulated clock does not move between presses, so all five back presses fall within
        // the three-second window. Four are not enough to exit.
        for (int i = 0; i < 4; i++) {
            aging.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(!aging.isFinishing());
        aging.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(aging.isFinishing());
        aging.onDestroy();
    }

    @Test
    public void aPausedScreenKeepsItsCasesAndTheLastPassShowsTheResultDialog() {
        AgingMain aging = start();
        // Pausing must not drop the cases: completing the run afterwards still shows the result
        // dialog and does not finish the activity.
        aging.onPause();
        aging.setUiVisible(1, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!aging.isFinishing());
        aging.onDestroy();
    }

    @Test
    public void parserKeepsDocumentOrderAndParents() throws Exception {
        // Parses from memory. b comes before d, and c is nested inside b.
        Node root = new XmlPullParser().parse(new ByteArrayInputStream(
                "<a><b x=\"1\"><c/></b><d/></a>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("b", root.getNode(0).getName());
        assertEquals("d", root.getNode(1).getName());
        assertEquals("1", root.getNode(0).getAttribute("x"));
        // An attribute that is absent gives null, not an empty string.
        assertNull(root.getNode(1).getAttribute("x"));
        assertEquals(root.getNode(0), root.getNode(0).getNode(0).getParentNode());
        assertNull(root.getParentNode());
    }

    private DFEngine engine(String xml, List<View> shown) throws Exception {
        // Each call writes a fresh file in the test's temporary folder.
        File file = TestHelper.write(folder.getRoot(), "cases.xml", xml);
        DFEngine engine = new DFEngine(app, file.getPath());
        engine.setUICallback(new UICallback() {
            public void setUiVisible(int uiIndex, int uiVisibility) {
            }

            public void onCaseCompleted() {
                // A null entry marks the point where the whole run finished, separating it from
                // the views shown.
                shown.add(null);
            }

            public void setCaseContent(View view) {
                shown.add(view);
            }
        });
        return engine;
    }

    @Test
    public void engineSkipsUnknownCasesRunsInOrderAndReleasesOnce() throws Exception {
        List<View> shown = new ArrayList<>();
        // The unknown tag is dropped while the file is loaded, so only two cases remain, in
        // document order.
        DFEngine engine = engine("<cases><CaseInfo/><NoSuchCase/><CaseMemory/></cases>", shown);
        assertEquals(2, engine.getCaseSize());
        assertEquals("CaseInfo", engine.getCase(0).getName());
        assertEquals("内存测试", engine.getCase(1).getName());
        // Each startNextCase shows the next case's view, and setCurCaseResult records a result for
        // the case on screen. The third call runs past the end and reports completion.
        engine.startNextCase();
        engine.setCurCaseResult(2);
        engine.startNextCase();
        engine.setCurCaseResult(1);
        engine.startNextCase();
        // The views appear in case order and completion comes third.
        assertEquals(List.of(engine.getCase(0).getView(), engine.getCase(1).getView()), shown.subList(0, 2));
        assertNull(shown.get(2));
        assertEquals(2, engine.getCase(0).getResult());
        assertEquals(1, engine.getCase(1).getResult());
        // Finishing the run sets the memory case's exit flag.
        assertTrue(ThreadVar.threadExitDdr);
        engine.release();
        // A second release must not throw.
        engine.release();
        Thread worker = engine.getWorkerHandler().getLooper().getThread();
        worker.join(2_000);
        // The engine's worker looper thread must end within two seconds of release.
        assertTrue(!worker.isAlive());
        // Malformed XML yields an engine with no cases instead of an exception.
        assertEquals(0, engine("<cases><broken", new ArrayList<>()).getCaseSize());
    }

    @Test
    public void releasedCpuCaseRestartsNoWorker() throws Exception {
        DFEngine engine = engine("<cases><CaseCpu/></cases>", new ArrayList<>());
        TextView runs = engine.getCase(0).getView().findViewById(R.id.cpu0);
        // The CPU case reports runs on its own, with no startNextCase call.
        assertTrue(TestHelper.waitFor(() -> runs.getText().toString().startsWith("cpu0  runs")));
        engine.release();
        // A condition that never holds turns waitFor into a plain timed wait. Half a second lets
        // updates already in flight land before the snapshot.
        TestHelper.waitFor(500, () -> false);
        String last = runs.getText().toString();
        TestHelper.waitFor(1_000, () -> false);
        // A label that stays unchanged for a further second shows that release started no new
        // worker.
        assertEquals(last, runs.getText().toString());
    }

    @Test
    public void aVideoClipThatFailsToPrepareIsNotRetriedWithoutEnd() throws Exception {
        // No media info is provided for any source, so preparing a clip fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        DFEngine engine = engine("<cases><CaseVideo/></cases>", new ArrayList<>());
        assertEquals(1, engine.getCaseSize());
        // Reaching this line and releasing shows that construction returns instead of retrying the
        // failed clip forever.
        engine.release();
    }

    @Test
    public void networkCaseTurnsTheRadiosOnAndScans() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Both radios start off, so the case itself must turn them on.
        BluetoothAdapter.getDefaultAdapter().disable();
        ScanResult found = new ScanResult();
        found.SSID = "VSWIFI_TEST2.4G";
        // One scan result is planted for the case to find.
        shadowOf(wifi).setScanResults(List.of(found));
        DFEngine engine = engine("<cases><CaseNetwork/></cases>", new ArrayList<>());
        View view = engine.getCase(0).getView();
        // Runs the main-thread work the case posted before its state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The wireless field reads 1 once the planted scan result is found.
        assertEquals("1", text(view, R.id.wire_less));
        engine.release();
    }
}
