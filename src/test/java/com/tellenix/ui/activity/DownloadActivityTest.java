package com.tellenix.ui.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellenix.AppFixture;
import com.tellenix.baoxiandaili.R;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.model.VideoDownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends AppFixture {

    private static String title(RecyclerView list) {
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void launchShowsTheCourseAndTheSavedDownloads() throws Exception {
        VideoDownloadDao dao = VideoDownloadDao.getInstance(app);
        dao.save(new VideoDownloadInfo("p1", "Paused one", null, 0, 500, 200, DownloadStatus.Paused, 0, 1, "agent"));
        dao.save(new VideoDownloadInfo("f1", "Finished one", null, 0, 500, 500, DownloadStatus.Finished, 0, 2, "agent"));
        DownloadActivity activity = AppStart.launch(folder);
        LinearLayout course = (LinearLayout) activity.findViewById(R.id.ll_course);
        assertEquals(5, course.getChildCount());
        assertEquals("什么是保险", ((TextView) course.getChildAt(1).findViewById(R.id.tv_centre)).getText().toString());
        assertEquals("Paused one", title((RecyclerView) activity.findViewById(R.id.rv_downloading)));
        assertEquals("Finished one", title((RecyclerView) activity.findViewById(R.id.rv_downloaded)));
    }
}
