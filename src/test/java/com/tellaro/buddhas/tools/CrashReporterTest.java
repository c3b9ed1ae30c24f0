/*
 * Checks that a started CrashReporter writes one report file with the version and the exception
 * into its directory. It then passes the same Throwable on to the handler that was the default
 * before it.
 */
package com.tellaro.buddhas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesReportThenHandsOn() throws Exception {
        // The previous default handler is kept and restored in finally, so the recording handler
        // does not outlive this test.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    handedOn[0] = e;
                }
            });
            // The directory lies inside the temporary folder, which JUnit deletes after the test.
            String dir = folder.getRoot().getPath() + "/crash2.3.8/";
            new CrashReporter(dir, "2.3.8").start();

            IllegalStateException crash = new IllegalStateException("reader broke");
            // The handler is called directly instead of throwing, so the test thread keeps running
            // and can inspect the report.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            File[] reports = new File(dir).listFiles();
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report.contains("version: 2.3.8"));
            assertTrue(report.contains("IllegalStateException: reader broke"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
