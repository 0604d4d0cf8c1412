/*
 * Base for the Robolectric tests. Before each test it drops the download singletons so each is
 * rebuilt, registers storage figures, signs in the user agent and starts VideoServer over a new
 * temporary folder; after each test the server stops. Helpers place videos in that folder, send
 * actions to DownloadService and deliver them the way Android would, and poll until a condition
 * holds.
 */
package com.tellenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.tellenix.baoxiandaili.R;
import com.tellenix.bean.VideoDetailBean.VideoBean;
import com.tellenix.business.download.DownloadActions;
import com.tellenix.business.download.VideoDownloadManager;
import com.tellenix.business.download.VideoDownloadQueue;
import com.tellenix.global.EverStarApplication;
import com.tellenix.service.DownloadService;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.util.DownloadedVideoStore;
import com.tellenix.video.util.VideoFileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stub.VideoServer;

/** A fresh app for each test: new singletons, storage figures, a signed-in user and the video server stand-in over a new folder. */
public abstract class AppFixture {

    /**
     * Registered for external storage; with the 4096-byte block VideoDownloadTest assumes, the
     * free half is 500,000 × 4096 bytes.
     */
    protected static final int TOTAL_BLOCKS = 1_000_000;
    protected static final int FREE_BLOCKS = 500_000;

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Path folder;
    protected VideoServer server;

    @Before
    public void startApp() throws Exception {
        // Each class needs a static field named instance; setting it to null makes the next
        // getInstance build a new object, so records held by the last test's objects are not seen.
        for (Class<?> type : new Class<?>[]{VideoDownloadManager.class, VideoDownloadQueue.class, VideoDownloadDao.class, DownloadedVideoStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A queue's timer is stopped before its reference is dropped, since afterwards nothing
            // could reach it to stop it.
            if (instance.get(null) instanceof VideoDownloadQueue) {
                ((VideoDownloadQueue) instance.get(null)).stopTimer();
            }
            instance.set(null, null);
        }
        // Reset every time because some tests register zero free blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), TOTAL_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        EverStarApplication.userInfo = new EverStarApplication.UserInfo("agent");
        folder = Files.createTempDirectory("video-server");
        startServer();
    }

    /** The stand-in, on the port of the app's setting. */
    protected void startServer() throws Exception {
        // Only the port of the video_server string is used, so the app's requests to that address
        // reach this server.
        server = new VideoServer(folder.toFile(), URI.create(app.getString(R.string.video_server)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected VideoDownloadManager manager() {
        return VideoDownloadManager.getInstance(app);
    }

    protected static VideoBean bean(String id) {
        // The title is "title " + id, which file(id) relies on; 65,000 ms is the duration the
        // downloaded row shows as 01:05.
        return new VideoBean(id, "title " + id, 65_000);
    }

    /** Puts a video of random bytes on the server. */
    protected byte[] video(String id, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(folder.resolve(id + ".mp4"), bytes);
        return bytes;
    }

    protected void send(VideoBean bean, DownloadActions.DownloadAction action) {
        DownloadService.startAction(app, bean, action);
        runStartedService();
    }

    protected void sendBatch(DownloadActions.BatchAction action) {
        DownloadService.startBatchAction(app, action);
        runStartedService();
    }

    /** Delivers the intent that the app sent to the service, as Android would. */
    protected void runStartedService() {
        // Starts a new service instance for the next queued intent, with start id 1.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs pending main-looper tasks between checks so work posted to the main thread happens
        // while waiting; fails after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
    }

    protected static File file(String id) {
        return VideoFileUtils.getFile("title " + id);
    }
}
