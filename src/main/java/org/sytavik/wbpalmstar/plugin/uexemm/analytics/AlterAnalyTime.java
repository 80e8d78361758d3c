/*
 * Runs a singleton looper thread that switches the polling interval of AnalyticsThread and
 * SubWidgetAnalyticsThread between a short value and a long value. Each call to fastAnalytics
 * selects the short interval at once. It also schedules a return to the long interval 15 seconds
 * later and wakes the two report threads if they are waiting on their own monitors. The handler
 * exists only after run has prepared the looper, so a call made before that only does the wake-up.
 * finish quits the looper, and interrupt clears the singleton, after which getInstance builds a
 * fresh thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class AlterAnalyTime extends Thread {
    private static final int WHAT_FREQ_HIGH = 0;
    private static final int WHAT_FREQ_LOW = 1;
    private static final int INTERVAL_TIME_SHORT = 200;
    private static final int INTERVAL_TIME_LONG = 5000;

    private static AlterAnalyTime alterAnalyTime;
    private Handler handler;

    private static final String TAG = "AlterAnalyTime";

    private AlterAnalyTime() {
        super(TAG);
    }

    /**
     * Lazily creates the instance without locking. The caller must start it once, because a Thread
     * can be started only one time.
     */
    public static AlterAnalyTime getInstance() {
        if (alterAnalyTime == null) {
            alterAnalyTime = new AlterAnalyTime();
        }
        return alterAnalyTime;
    }

    @Override
    public void run() {
        Looper.prepare();

        // Created inside run after Looper.prepare, so it binds to this thread's looper and every
        // interval change runs on this thread rather than on the caller's.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_FREQ_HIGH:
                        LogUtils.o("AnalyticsFrequency" + " High: "
                                + INTERVAL_TIME_SHORT);
                        AnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_SHORT;
                        SubWidgetAnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_SHORT;
                        break;
                    case WHAT_FREQ_LOW:
                        LogUtils.o("AnalyticsFrequency" + " Low: "
                                + INTERVAL_TIME_LONG);
                        AnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_LONG;
                        SubWidgetAnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_LONG;
                        break;
                    default:
                        break;
                }
            }
        };

        fastAnalytics();

        Looper.loop();
    }

    /**
     * 加快数据上报为15 秒
     */
    public void fastAnalytics() {
        if (handler != null) {
            // Cancelling the pending switch-back first lets repeated calls extend the fast window.
            // A call at 0 s and another at 10 s keep the short interval until 25 s.
            handler.removeMessages(WHAT_FREQ_LOW);
            handler.sendEmptyMessage(WHAT_FREQ_HIGH);
            handler.sendEmptyMessageDelayed(WHAT_FREQ_LOW, 15000);
        }
        if (AnalyticsAgent.analyticsThread != null) {
            // notify is only legal while holding the object's monitor. It wakes one thread waiting
            // on that monitor, so the thread does not finish out its current wait.
            synchronized (AnalyticsAgent.analyticsThread) {
                try {
                    AnalyticsAgent.analyticsThread.notify();
                } catch (Exception e) {
                    LogUtils.oe("analyticsThreadAlterTime", e);
                }
            }
        }
        if (EMMEngineEventListener.subWidgetReportThread != null) {
            synchronized (EMMEngineEventListener.subWidgetReportThread) {
                try {
                    EMMEngineEventListener.subWidgetReportThread.notify();
                } catch (Exception e) {
                    LogUtils.oe("subWidgetReportThreadAlterTime", e);
                }
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        if (handler != null) {
            handler.removeMessages(WHAT_FREQ_HIGH);
            handler.removeMessages(WHAT_FREQ_LOW);
        }
        // Clears the singleton so the next getInstance() builds a new thread; a finished Thread
        // cannot be started again. Only this thread's own entry is cleared, so a late interrupt
        // of a finished thread leaves its successor in place.
        if (alterAnalyTime == this) {
            alterAnalyTime = null;
        }
    }

    public static void finish() {
        if (alterAnalyTime != null) {
            // An interrupt does not end Looper.loop(); quitting the looper ends the thread.
            if (alterAnalyTime.handler != null) {
                alterAnalyTime.handler.getLooper().quit();
            }
            alterAnalyTime.interrupt();
        }
    }

}
