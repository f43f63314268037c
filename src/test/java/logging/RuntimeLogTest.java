/*
 * Runs under Robolectric and, through ShadowLog, checks that RuntimeLog.info formats its arguments
 * into the message and logs it at INFO level under the given name prefixed with "TRuntime.".
 */
package logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RuntimeLogTest {

    @Test
    public void infoWritesFormattedMessageUnderPrefixedTag() {
        ShadowLog.setLoggable("TRuntime.Parser", Log.INFO);
        RuntimeLog.info("Parser", "read %d bytes", 12);
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("TRuntime.Parser").get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("read 12 bytes", item.msg);
    }
}
