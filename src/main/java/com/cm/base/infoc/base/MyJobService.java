/*
 * Runs a JobScheduler job that uploads cached data through the InfocManager singleton on an
 * AsyncTask. onStartJob returns true because the work continues on that task. jobFinished is
 * called later, either from the task or from the upload callback, and onStopJob cancels the task
 * and asks for the job to be rescheduled.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.utils.Logger;

/**
 * 5.0以上使用jobscheduler检查并上报缓存数据
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    /**
     * Only the latest task is kept, and it is the one onStopJob cancels.
     */
    private CacheUploadTask uploadTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log("onStartJob");
        uploadTask = new CacheUploadTask();
        uploadTask.execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log("onStopJob");
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        return true;
    }

    final class CacheUploadTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected Void doInBackground(JobParameters... params) {
            InfocManager manager = InfocManager.getInstance();
            // With no reporter, no upload is attempted and the job is finished with a reschedule
            // request.
            if (manager.reporter == null){
                Logger.warn("初始化失败，关闭jobschedule");
                jobFinished(params[0], true);
                return null;
            }
            Logger.log("jobschedule事件检查缓存数据");
            manager.uploadCache(new UploadCallback() {
                @Override
                public void onComplete() {
                    Logger.log("jobschedule执行上报完成");
                    // On API 24 and above the job is finished with a reschedule request and the
                    // manager is released. Below that, it is finished without rescheduling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        jobFinished(params[0], true);
                        manager.release();
                    } else {
                        jobFinished(params[0], false);
                    }
                }
            });
            return null;
        }
    }


}
