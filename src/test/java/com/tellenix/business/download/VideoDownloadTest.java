/*
 * Tests the download flow end to end: actions go through DownloadService, then the test checks the
 * manager's records, the DAO, the files on disk and the Range headers VideoServer received.
 * Transfers run on other threads, so results are awaited. Tests that only need records stop the
 * queue's timer right after the first send.
 */
package com.tellenix.business.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.tellenix.AppFixture;
import com.tellenix.business.download.DownloadActions.BatchAction;
import com.tellenix.business.download.DownloadActions.DownloadAction;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.enumerate.JoinDownloadHubStatus;
import com.tellenix.service.DownloadService;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.downloader.VideoDownloader;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.util.DownloadedVideoStore;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest extends AppFixture {

    /**
     * Set once in the thread-end test and never read; holding the reference is all it does.
     */
    private Object heldTimer;

    private VideoDownloadDao dao() {
        return VideoDownloadDao.getInstance(app);
    }

    private static VideoDownloadInfo saved(String id, DownloadStatus status) {
        // A saved record with 200 of 500 bytes done, owned by agent, created at time 1, with no
        // cover URL.
        return new VideoDownloadInfo(id, "title " + id, null, 0, 500, 200, status, 0, 1, "agent");
    }

    @Test
    public void addedVideoIsFetchedWholeSavedAndListedAsDownloaded() throws Exception {
        byte[] bytes = video("v1", 300_000);
        send(bean("v1"), DownloadAction.Download);
        // The record is in the manager and the DAO right after the send, before the transfer ends.
        VideoDownloadInfo info = manager().getDownloadInfo("v1");
        assertEquals("v1", dao().queryAll().get(0).getVideoId());
        await(() -> DownloadedVideoStore.getInstance().find("v1") != null);
        assertEquals(DownloadStatus.Finished, info.getDownloadStatus());
        assertArrayEquals(bytes, Files.readAllBytes(file("v1").toPath()));
        // Once nothing is left the service stops; by then the manager has dropped the record while
        // the DAO still holds it as Finished, and adding it again is refused.
        await(() -> shadowOf(app).getNextStoppedService() != null);
        assertNull(manager().getDownloadInfo("v1"));
        assertEquals(JoinDownloadHubStatus.HasDownloaded, manager().addDownload(bean("v1")));
        assertEquals(DownloadStatus.Finished, dao().queryAll().get(0).getDownloadStatus());
    }

    @Test
    public void addRefusesNoVideoAFinishedOneAndTooLittleStorage() throws Exception {
        dao().save(saved("done", DownloadStatus.Finished));
        send(bean("v2"), DownloadAction.Download);
        // v2 has no video on the server; the timer is stopped right after it is queued.
        VideoDownloadQueue.getInstance(app).stopTimer();
        // Every refusal also shows its status text as the latest toast.
        assertEquals(JoinDownloadHubStatus.Failed, manager().addDownload(null));
        assertEquals(JoinDownloadHubStatus.Failed.getStr(), ShadowToast.getTextOfLatestToast());
        assertEquals(JoinDownloadHubStatus.HasDownloaded, manager().addDownload(bean("done")));
        assertEquals(JoinDownloadHubStatus.HasDownloaded.getStr(), ShadowToast.getTextOfLatestToast());
        // With zero free blocks v2 is refused for space, and the manager then holds no record for
        // it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), TOTAL_BLOCKS, 0, 0);
        assertEquals(JoinDownloadHubStatus.NotEnoughMemory, manager().addDownload(bean("v2")));
        assertEquals(JoinDownloadHubStatus.NotEnoughMemory.getStr(), ShadowToast.getTextOfLatestToast());
        assertNull(manager().getDownloadInfo("v2"));
        // Space restored; v11 still finishes, so a new send works again after stopTimer.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), TOTAL_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        video("v11", 1000);
        send(bean("v11"), DownloadAction.Download);
        await(() -> DownloadedVideoStore.getInstance().find("v11") != null);
    }

    @Test
    public void pausedVideoAddedAgainAsksOnlyForTheRest() throws Exception {
        byte[] bytes = video("v3", 200_000);
        send(bean("v3"), DownloadAction.Download);
        // Stopped so that the pause arrives before any transfer.
        VideoDownloadQueue.getInstance(app).stopTimer();
        send(bean("v3"), DownloadAction.Pause);
        assertEquals(DownloadStatus.Paused, manager().getDownloadInfo("v3").getDownloadStatus());
        // The first 50,000 bytes are put on disk by hand; the resumed transfer must send one
        // range, bytes=50000-, and the joined file must equal all 200,000 bytes.
        Files.write(file("v3").toPath(), Arrays.copyOf(bytes, 50_000));
        send(bean("v3"), DownloadAction.Download);
        await(() -> DownloadedVideoStore.getInstance().find("v3") != null);
        assertEquals(Collections.singletonList("bytes=50000-"), server.ranges);
        assertArrayEquals(bytes, Files.readAllBytes(file("v3").toPath()));
    }

    @Test
    public void downloadFailsWithTheServerStoppedAndFinishesWhenRetried() throws Exception {
        byte[] bytes = video("v4", 1000);
        // With the server stopped the first attempt fails and the record turns Error.
        server.stop();
        send(bean("v4"), DownloadAction.Download);
        VideoDownloadInfo info = manager().getDownloadInfo("v4");
        await(() -> info.getDownloadStatus() == DownloadStatus.Error);
        startServer();
        // ErrorRetry counts one retry and, with the server back, the same record finishes.
        send(bean("v4"), DownloadAction.ErrorRetry);
        await(() -> info.getDownloadStatus() == DownloadStatus.Finished);
        assertEquals(1, info.getErrorRetryTimes());
        assertArrayEquals(bytes, Files.readAllBytes(file("v4").toPath()));
    }

    @Test
    public void retryAfterThreeRetriesAsksForLongPressOnlyWhenTheFileIsThere() throws Exception {
        String longPress = "下载错误，请长按删除后，重新下载";
        // No video v5 exists on the server, so every attempt fails.
        send(bean("v5"), DownloadAction.Download);
        for (int i = 0; i < 5; i++) {
            send(bean("v5"), DownloadAction.ErrorRetry);
            assertNotEquals(longPress, ShadowToast.getTextOfLatestToast());
        }
        // While no file exists, five retries never show the long-press message; once a file is
        // there the sixth does, and all six retries are counted.
        Files.write(file("v5").toPath(), new byte[10]);
        send(bean("v5"), DownloadAction.ErrorRetry);
        assertEquals(longPress, ShadowToast.getTextOfLatestToast());
        assertEquals(6, manager().getDownloadInfo("v5").getErrorRetryTimes());
    }

    @Test
    public void deleteLooksTheActionUpByCodeAndRemovesRecordAndFile() throws Exception {
        send(bean("v6"), DownloadAction.Download);
        VideoDownloadQueue.getInstance(app).stopTimer();
        Files.write(file("v6").toPath(), new byte[10]);
        DownloadService.startAction(app, bean("v6"), DownloadAction.Delete);
        // Takes out the intent that startAction queued so it can be delivered by hand, twice.
        Intent delete = shadowOf(app).getNextStartedService();
        // A copy whose action extra holds the enum ordinal leaves the record in place, so the
        // service does not read ordinals; the original intent then removes the record, the DAO row
        // and the file.
        Robolectric.buildService(DownloadService.class, new Intent(delete).putExtra(DownloadService.EXTRA_ACTION,
                DownloadAction.Delete.ordinal())).create().startCommand(0, 1);
        assertNotNull(manager().getDownloadInfo("v6"));
        Robolectric.buildService(DownloadService.class, delete).create().startCommand(0, 1);
        assertNull(manager().getDownloadInfo("v6"));
        assertTrue(dao().queryAll().isEmpty());
        assertFalse(file("v6").exists());
    }

    @Test
    public void pauseAllStopsTheTransferAndStartAllFinishesIt() throws Exception {
        // 64 MiB, so the transfer is still running when PauseAll arrives.
        byte[] bytes = video("v7", 64 << 20);
        send(bean("v7"), DownloadAction.Download);
        VideoDownloadInfo info = manager().getDownloadInfo("v7");
        await(() -> info.getCurrentFileSize() > 0);
        sendBatch(BatchAction.PauseAll);
        assertEquals(DownloadStatus.Paused, info.getDownloadStatus());
        long saved = file("v7").length();
        // The file must not grow for 200 ms after the pause, showing the transfer really stopped.
        Thread.sleep(200);
        assertEquals(saved, file("v7").length());
        assertTrue(saved < bytes.length);
        sendBatch(BatchAction.StartAll);
        await(() -> info.getDownloadStatus() == DownloadStatus.Finished);
        // StartAll resumes from exactly the length saved on disk.
        assertEquals(Collections.singletonList("bytes=" + saved + "-"), server.ranges);
        assertArrayEquals(bytes, Files.readAllBytes(file("v7").toPath()));
    }

    @Test
    public void cancelAllLeavesNoRecordAndNoFile() throws Exception {
        send(bean("v8"), DownloadAction.Download);
        send(bean("v9"), DownloadAction.Download);
        VideoDownloadQueue.getInstance(app).stopTimer();
        // Only v8 gets a file; CancelAll must still clear both records and that file.
        Files.write(file("v8").toPath(), new byte[10]);
        sendBatch(BatchAction.CancelAll);
        assertTrue(manager().getDownloadInfoMap().isEmpty());
        assertTrue(dao().queryAll().isEmpty());
        assertFalse(file("v8").exists());
    }

    @Test
    public void queueStartsTheOldestFirstAndOneATick() throws Exception {
        // b is large and sent first, and the 5 ms pause gives a a later creation time. When b
        // leaves Waiting, a is still Waiting, so the oldest starts first and one per tick; a
        // finishes later.
        video("b", 16 << 20);
        video("a", 1000);
        send(bean("b"), DownloadAction.Download);
        Thread.sleep(5);
        send(bean("a"), DownloadAction.Download);
        VideoDownloadInfo older = manager().getDownloadInfo("b");
        VideoDownloadInfo newer = manager().getDownloadInfo("a");
        await(() -> older.getDownloadStatus() != DownloadStatus.Waiting);
        assertEquals(DownloadStatus.Waiting, newer.getDownloadStatus());
        await(() -> newer.getDownloadStatus() == DownloadStatus.Finished);
    }

    @Test
    public void queueGoesOnWhenANewerVideoFinishedAsAnOlderOneStartsAndEndsItsThread() throws Exception {
        video("b", 1 << 20);
        video("a", 1000);
        // b is paused at once and the service is allowed to stop; then the newer a finishes before
        // b is resumed.
        send(bean("b"), DownloadAction.Download);
        send(bean("b"), DownloadAction.Pause);
        await(() -> shadowOf(app).getNextStoppedService() != null);
        send(bean("a"), DownloadAction.Download);
        VideoDownloadInfo newer = manager().getDownloadInfo("a");
        await(() -> newer.getDownloadStatus() == DownloadStatus.Finished);
        send(bean("b"), DownloadAction.Download);
        Field timer = VideoDownloadQueue.class.getDeclaredField("timer");
        timer.setAccessible(true);
        heldTimer = timer.get(VideoDownloadQueue.getInstance(app)); // so that only its cancel, not the collector, ends its thread
        await(() -> DownloadedVideoStore.getInstance().find("b") != null);
        // The test passes once b is stored and no thread named DownloadStateObserver is left, i.e.
        // the queue went on after a's earlier finish and its timer ended its thread.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("DownloadStateObserver")));
    }

    @Test
    public void managerCountsStorageAndDownloadsAndRemovesDownloaders() throws Exception {
        dao().save(saved("old", DownloadStatus.Paused));
        long block = 4096;
        // Free bytes minus what the Paused old record still needs: 500,000 × 4096 − (500 − 200) =
        // 2,047,999,700.
        assertEquals(FREE_BLOCKS * block - 300, manager().getAvailableStorage());
        // Total bytes divided by 200, minus one: 1,000,000 × 4096 / 200 − 1 = 20,479,999.
        assertEquals((int) (TOTAL_BLOCKS * block / 200) - 1, manager().getMaxDownloadCount());
        video("v10", 64 << 20);
        send(bean("v10"), DownloadAction.Download);
        VideoDownloadInfo info = manager().getDownloadInfo("v10");
        await(() -> info.getCurrentFileSize() > 0);
        assertEquals(1, manager().getDownloadingCount());
        // Pauses the running download; the downloading count drops from 1 to 0.
        manager().pauseAndPersist();
        assertEquals(DownloadStatus.Paused, info.getDownloadStatus());
        assertEquals(0, manager().getDownloadingCount());
        VideoDownloader downloader = manager().getDownloaderMap().get("v10");
        // Removing v10's downloader drops its record from the manager and the DAO, leaving only
        // old.
        manager().removeDownloader(downloader);
        assertNull(manager().getDownloadInfo("v10"));
        assertEquals(Collections.singletonList("old"), Arrays.asList(dao().queryAll().get(0).getVideoId()));
        assertEquals(1, dao().queryAll().size());
    }

    @Test
    public void statusCodesRoundTripAndTheDaoReplacesById() {
        for (DownloadStatus status : DownloadStatus.values()) {
            // Every status survives a trip through its state code.
            assertEquals(status, DownloadStatus.convertFromStatusCode(status.getStateCode()));
        }
        assertEquals(VideoDownloadManager.STATE_DOWNLOADING, DownloadStatus.Downloading.getStateCode());
        // A second save with the same id replaces the row: one row, with the later status.
        dao().save(saved("same", DownloadStatus.Paused));
        dao().save(saved("same", DownloadStatus.Error));
        assertEquals(1, dao().queryAll().size());
        assertEquals(DownloadStatus.Error, dao().queryAll().get(0).getDownloadStatus());
    }
}
