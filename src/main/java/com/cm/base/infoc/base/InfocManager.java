/*
 * Process-wide reporting entry point. init keeps the application context and server URL and
 * schedules the upload job. getInstance lazily builds the single manager, and report hands records
 * to that manager's reporter. release drops the singleton, so the next getInstance reloads
 * kfmt.dat and builds a new reporter.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.cm.base.infoc.callback.UploadCallback;

/**
 * 上报入口: 先 init, 再 getInstance().report
 */
public final class InfocManager {

    static final int JOB_ID = 1;

    private static Context appContext;
    private static String serverUrl;
    private static InfocManager instance;

    // kfmt.dat 加载失败时为 null
    InfocReporter reporter;

    private InfocManager() {
        KfmtLoader loader = new KfmtLoader(appContext);
        // A failed load leaves reporter null, and report then does nothing.
        if (loader.entries != null) {
            reporter = new InfocReporter(appContext, serverUrl, loader.entries);
        }
    }

    public static void init(Context context, String url) {
        // The constructor reads these statics, so init must run before the first getInstance. A
        // changed URL reaches only managers built after release.
        appContext = context.getApplicationContext();
        serverUrl = url;
        JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler replaces a pending job that has the same id, so calling init again leaves
        // one job.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(appContext, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    public static synchronized InfocManager getInstance() {
        if (instance == null) {
            instance = new InfocManager();
        }
        return instance;
    }

    public void report(String table, String data) {
        if (reporter != null) {
            reporter.report(table, data);
        }
    }

    public void uploadCache(UploadCallback callback) {
        reporter.uploadCache(callback);
    }

    // 下次 getInstance 重新加载
    public void release() {
        synchronized (InfocManager.class) {
            // Only the current instance clears the singleton, so a stale manager cannot drop a
            // newer one.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
