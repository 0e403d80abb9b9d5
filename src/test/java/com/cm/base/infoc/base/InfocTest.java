/*
 * Robolectric tests that drive reporting end to end against a loopback JDK HttpServer. The server
 * records each request body and answers with the status field. Each test starts from a freshly
 * built manager and clears queue.firstRun before reporting. It then polls the cache file or the
 * job's finished flag rather than sleeping a fixed time.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InfocTest {

    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private Application app;
    private File cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which is read back when building the init URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        cache = new File(app.getFilesDir(), "infoc.cache");
        InfocManager.init(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/infoc");
        // init does not reset the singleton, so a manager from an earlier test could keep another
        // port's URL. Releasing it makes the next getInstance use this test's URL.
        InfocManager.getInstance().release();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void reportedRecordsAreUploadedByTheScheduledJob() throws Exception {
        // init's schedule call leaves the job pending, so its service class and network
        // requirement can be checked.
        JobInfo scheduled = app.getSystemService(JobScheduler.class).getPendingJob(InfocManager.JOB_ID);
        assertEquals(MyJobService.class.getName(), scheduled.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduled.getNetworkType());

        InfocManager manager = InfocManager.getInstance();
        manager.reporter.queue.firstRun = false;
        manager.report("launcher_active", "uptime=5,theme=blue");
        // This table is dropped at report, so two lines are expected, in report order. The other
        // two tables must be listed in kfmt.dat.
        manager.report("not_in_kfmt", "x=1");
        manager.report("launcher_theme_download", "theme=blue,result=1");
        String records = "launcher_active:uptime=5,theme=blue\nlauncher_theme_download:theme=blue,result=1\n";
        awaitCache(records);

        ShadowJobService job = runJob();
        // One POST carries both lines, and the 200 answer truncates the cache to zero.
        assertEquals(List.of(records), received);
        assertEquals(0, cache.length());
        assertTrue(job.getIsRescheduleNeeded());
        // Only release clears the singleton, so a different manager here shows the job released
        // it, and the reload found kfmt.dat again.
        assertNotSame(manager, InfocManager.getInstance());
        assertNotNull(InfocManager.getInstance().reporter);
    }

    @Test
    public void jobWithoutReporterFinishesWithReschedule() throws Exception {
        // Imitates a failed kfmt load. The job must still finish and ask to be rescheduled, and it
        // must send nothing.
        InfocManager.getInstance().reporter = null;
        assertTrue(runJob().getIsRescheduleNeeded());
        assertEquals(List.of(), received);
    }

    @Test
    public void emptyCacheSendsNothingAndServerErrorKeepsCache() throws Exception {
        // Nothing was reported yet, and a missing or empty cache has length 0, so no request is
        // expected.
        runJob();
        assertEquals(List.of(), received);

        status = 500;
        InfocManager manager = InfocManager.getInstance();
        manager.reporter.queue.firstRun = false;
        manager.report("launcher_active", "uptime=7");
        String record = "launcher_active:uptime=7\n";
        awaitCache(record);
        runJob();
        assertEquals(List.of(record), received);
        // After the 500, the line stays on disk for a later attempt.
        assertEquals(record, read());
    }

    @Test
    public void queueConsumesInOrderDropsNullAndOutlivesAFailure() throws InterruptedException {
        List<String> consumed = new CopyOnWriteArrayList<>();
        BackgroundQueue.QueueConfig<String> config = new BackgroundQueue.QueueConfig<>();
        config.consumer = s -> {
            if (s.equals("b")) throw new IllegalStateException();
            consumed.add(s);
        };
        BackgroundQueue<String> queue = new BackgroundQueue<>(config);
        queue.firstRun = false;
        queue.enqueue("a");
        // The null is expected to be skipped, and the exception thrown for "b" must not stop "c"
        // from being consumed.
        queue.enqueue(null);
        queue.enqueue("b");
        queue.enqueue("c");
        // Polls up to 2 s (100 × 20 ms) for two consumed items.
        for (int i = 0; i < 100 && consumed.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("a", "c"), consumed);
    }

    /**
     * Starts MyJobService the way JobScheduler would. onStartJob returning true means the work
     * continues asynchronously, so this polls up to 5 s (100 × 50 ms) for jobFinished.
     */
    private ShadowJobService runJob() throws InterruptedException {
        MyJobService service = Robolectric.setupService(MyJobService.class);
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        ShadowJobService job = shadowOf(service);
        for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(job.getIsJobFinished());
        return job;
    }

    private void awaitCache(String expected) throws Exception {
        // Polls up to 5 s for the file to hold exactly the expected text.
        for (int i = 0; i < 100 && !expected.equals(read()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, read());
    }

    private String read() throws Exception {
        // A missing file reads as "", so polling before the first append does not throw.
        return cache.exists() ? new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8) : "";
    }
}
