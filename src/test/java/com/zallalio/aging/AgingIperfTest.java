/*
 * Starts a real iperf server on loopback, runs the iperf case against it, and waits for the
 * client's connect line. The helpers are shared with the other aging tests.
 */
package com.zallalio.aging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.NetUtils;
import com.zallalio.aging.engine.testcase.CaseIperf;
import com.zallalio.qa.R;
import com.zallalio.qa.TestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The iperf case against a loopback iperf2 server (Debian's iperf at /system/bin/iperf). A refused
 * connection makes the case retry without pause until the process ends, so that case runs in a
 * class of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AgingIperfTest {

    /**
     * Sets the engine's static server and port before building the case, so every later iperf case
     * in the process reuses these values until they are reset.
     */
    static BaseCase iperf(int port) {
        NetUtils.server = "127.0.0.1";
        NetUtils.port = String.valueOf(port);
        BaseCase iperf = new CaseIperf();
        iperf.initialize(Robolectric.buildActivity(Activity.class).setup().get(), null);
        return iperf;
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket closes on return, leaving that
     * port free for a server to take.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void iperfCaseShowsTheClientOutputAgainstALoopbackServer() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder("iperf", "-s", "-B", "127.0.0.1", "-p", String.valueOf(port)).start();
        try {
            // Polls with probe connections until the server accepts, so the case does not start
            // before the listener is up.
            assertTrue(TestHelper.waitFor(() -> {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }));
            BaseCase iperf = iperf(port);
            TextView output = iperf.getView().findViewById(R.id.output_window);
            // Allows up to 30 seconds for the client's output to contain the connect line that
            // names this port.
            assertTrue(TestHelper.waitFor(30_000, () -> output.getText().toString()
                    .contains("Client connecting to 127.0.0.1, TCP port " + port)));
        } finally {
            // The server process is destroyed even when an assertion fails.
            server.destroy();
        }
    }
}
