/*
 * Points the iperf case at a port with no listener and checks that its output window stays empty.
 */
package com.zallalio.aging;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zallalio.qa.R;
import com.zallalio.qa.TestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgingIperfRefusedTest {

    @Test
    public void iperfCaseShowsNothingWhenTheConnectionFails() throws Exception {
        // No server is started, so the client's connection is refused.
        TextView output = AgingIperfTest.iperf(AgingIperfTest.freePort()).getView().findViewById(R.id.output_window);
        // The wait's result is ignored. It only gives the case two seconds to print anything
        // before the emptiness check.
        TestHelper.waitFor(2_000, () -> output.getText().length() > 0);
        assertEquals("", output.getText().toString());
    }
}
