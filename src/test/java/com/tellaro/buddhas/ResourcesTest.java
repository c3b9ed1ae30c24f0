/*
 * Checks that the app's package name and manifest label resolve, and that the label equals the
 * app_name string read through R.
 */
package com.tellaro.buddhas;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources reach the code through the R that aapt makes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appNameResolvesThroughR() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("com.tellaro.buddhas", app.getPackageName());
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
    }
}
