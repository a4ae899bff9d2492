package com.gallavio.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallavio.client.controller.Controller;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash on the main thread: the report is stored before the previous handler ends the process. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportHandlerTest {

    @Test
    public void theReportIsStoredBeforeThePreviousHandlerRuns() {
        // The background threads get no time before the process ends.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        try {
            String[] stored = new String[1];
            CrashReportHandler handler = new CrashReportHandler((thread, e) -> stored[0] = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("fnblPref", Context.MODE_PRIVATE).getString("LAST_CRASH_REPORT", ""));
            handler.setConfiguration(Controller.getInstance().getConfiguration());
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertTrue(stored[0].contains("IllegalStateException: boom"));
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }
}
