/*
 * Launches DownloadActivity over the course in stubs/course with two saved records, one Paused and
 * one Finished. It checks that each list shows its record, then deletes the finished one through a
 * long press and the delete button.
 */
package com.tellenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellenix.AppFixture;
import com.tellenix.baoxiandaili.R;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.util.VideoFileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends AppFixture {

    private static String title(RecyclerView list) {
        // The first row must already be laid out; otherwise findViewHolderForAdapterPosition
        // returns null.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void launchShowsTheCourseAndSavedDownloadsAndDeletesCheckedOnes() throws Exception {
        VideoDownloadDao dao = VideoDownloadDao.getInstance(app);
        // Creation times 1 and 2 make the Paused record the older one.
        dao.save(new VideoDownloadInfo("p1", "Paused one", null, 0, 500, 200, DownloadStatus.Paused, 0, 1, "agent"));
        dao.save(new VideoDownloadInfo("f1", "Finished one", null, 0, 500, 500, DownloadStatus.Finished, 0, 2, "agent"));
        DownloadActivity activity = AppStart.launch(folder);
        LinearLayout course = (LinearLayout) activity.findViewById(R.id.ll_course);
        assertEquals(5, course.getChildCount());
        assertEquals("什么是保险", ((TextView) course.getChildAt(1).findViewById(R.id.tv_centre)).getText().toString());
        assertEquals("Paused one", title((RecyclerView) activity.findViewById(R.id.rv_downloading)));
        RecyclerView downloaded = (RecyclerView) activity.findViewById(R.id.rv_downloaded);
        assertEquals("Finished one", title(downloaded));

        // A file under the finished title, so the test can see that deleting removes it.
        File file = VideoFileUtils.getFile("Finished one");
        Files.write(file.toPath(), new byte[10]);
        // A long press shows the delete button; the click empties the downloaded list, deletes the
        // file and the Finished row, leaving only Paused in the DAO, and hides the button.
        downloaded.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        View delete = activity.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(0, downloaded.getAdapter().getItemCount());
        assertFalse(file.exists());
        assertEquals(1, dao.queryAll().size());
        assertEquals(View.GONE, delete.getVisibility());
    }
}
