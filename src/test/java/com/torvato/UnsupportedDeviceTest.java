/*
 * Starts MyData on a phone whose Build model is LU1400 and checks that the latest dialog is
 * showing with the not_support_msg text in its message view.
 */
package com.torvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.torvato.ui.MyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** MDBuild reads the model once; its own sandbox (instrumented package) loads it after the model is set. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.torvato.lib.core")
public class UnsupportedDeviceTest {
    @Test
    public void modelInTheListGetsTheNotice() {
        Host.phone();
        ShadowBuild.setModel("LU1400");
        Robolectric.buildActivity(MyData.class).setup();
        // getLatestDialog returns the most recent dialog, so this passes only if the notice is the
        // last dialog opened during setup.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_support_msg),
                ((TextView) notice.findViewById(R.id.message)).getText().toString());
    }
}
