/*
 * Prints whatever CwbChannel.getChannel answers after a Robolectric launch; nothing is asserted,
 * so the run shows the answer rather than checking it.
 */
package cn.solverio.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity under Robolectric and does the page's part for one call. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        MainActivity activity = Page.start();
        System.out.println("CwbChannel.getChannel -> " + Page.call(activity, "CwbChannel", "getChannel", null));
    }
}
