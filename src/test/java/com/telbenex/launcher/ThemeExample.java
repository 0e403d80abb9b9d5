/*
 * Two manual demos that assert nothing. reportAndUpload runs the real flow against the URL in the
 * infoc.url property, defaulting to port 8765 on the loopback, where InfocServer can be started.
 * It then prints whether the job finished and asked to be rescheduled. drawTextProgressBar renders
 * a bar at 40% with yellow text into target/text-progress-bar.png for viewing.
 */
package com.telbenex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.cm.base.infoc.base.InfocManager;
import com.cm.base.infoc.base.MyJobService;
import com.telbenex.launcher.widget.TextProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

import java.io.FileOutputStream;

/** The app's and JobScheduler's part; see README for how to run it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeExample {

    @Test
    public void reportAndUpload() throws Exception {
        InfocManager.init(RuntimeEnvironment.getApplication(), System.getProperty("infoc.url", "http://127.0.0.1:8765/"));
        // The two tables must be listed in kfmt.dat, or report drops them and the job sends
        // nothing.
        InfocManager.getInstance().report("launcher_active", "uptime=120,theme=ocean");
        InfocManager.getInstance().report("launcher_theme_download", "theme=ocean,result=1");
        Thread.sleep(4000); // the queue's consumer starts 3 s after the first record

        // What JobScheduler does once a network is up.
        MyJobService service = Robolectric.setupService(MyJobService.class);
        // The return value is not checked here, unlike in InfocTest.
        service.onStartJob(Shadow.newInstanceOf(JobParameters.class));
        ShadowJobService job = shadowOf(service);
        // Waits up to 10 s (100 × 100 ms). A job that never finishes fails nothing and only shows
        // in the printed line.
        for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        System.out.println("job finished: " + job.getIsJobFinished() + ", reschedule: " + job.getIsRescheduleNeeded());
    }

    @Test
    public void drawTextProgressBar() throws Exception {
        TextProgressBar bar = new TextProgressBar(RuntimeEnvironment.getApplication(), null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setProgress(40);
        bar.setText("40%");
        bar.setTextColor(Color.YELLOW);
        // Exact measure and layout give the view its 400×60 size before draw. Without them it
        // would draw at zero size.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 60);
        Bitmap bitmap = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
        // The dark grey background lets the yellow text and the bar stand out in the PNG.
        bitmap.eraseColor(Color.DKGRAY);
        bar.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/text-progress-bar.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
