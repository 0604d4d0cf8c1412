/*
 * Tests the three row view holders directly: the course video row with its progress arc, the
 * downloading row and the downloaded row. Records come from VideoDownloadInfo.create for bean v1,
 * so they belong to the signed-in agent. Listener calls are logged in calls, and the action a
 * click sent is read back from the next started-service intent.
 */
package com.tellenix.ui.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tellenix.AppFixture;
import com.tellenix.baoxiandaili.R;
import com.tellenix.bean.VideoDetail.VideoCategory.ChaptersBean.VideoItemBean;
import com.tellenix.business.download.DownloadActions.DownloadAction;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.global.EverStarApplication;
import com.tellenix.service.DownloadService;
import com.tellenix.ui.listener.OnItemClickListener;
import com.tellenix.ui.listener.OnItemLongClickListener;
import com.tellenix.video.model.DownloadedVideoInfo;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.model.VideoPlayInfoBean;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RowsTest extends AppFixture {

    private final List<String> calls = new ArrayList<>();

    /**
     * Logs "click" and "long" in calls; the long-click handler returns true.
     */
    private class Listener implements OnItemClickListener, OnItemLongClickListener {
        @Override
        public void onItemClick(Object data, int position, int viewType) {
            calls.add("click");
        }

        @Override
        public boolean onItemLongClick(Object data, int position, int viewType) {
            calls.add("long");
            return true;
        }
    }

    private static VideoItemBean item(int role) {
        // Gson accepts the unquoted keys and single quotes here; role 1 may download and role 0
        // may not, as the arc tests show.
        return new Gson().fromJson("{polyvId: 'v1', title: 'Video 1', role: " + role + "}", VideoItemBean.class);
    }

    private static VideoDownloadInfo record(DownloadStatus status) {
        // create reads the signed-in user, so this must run after the fixture has set it.
        VideoDownloadInfo info = VideoDownloadInfo.create(bean("v1"));
        info.setDownloadStatus(status);
        return info;
    }

    private View inflate(int layoutId) {
        return LayoutInflater.from(app).inflate(layoutId, null);
    }

    private static int icon(ImageView view) {
        // Robolectric's shadow tells which drawable resource the image was made from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private int sentAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        // -1 when no service was started or the intent lacks the action extra.
        return intent == null ? -1 : intent.getIntExtra(DownloadService.EXTRA_ACTION, -1);
    }

    private static int arcIcon(VideoListFgtChildrenViewHolder row, VideoItemBean item, VideoDownloadInfo info) {
        // Sets the data, redraws, then reads which resource the arc's foreground came from.
        row.setItemData(false, false, item, info);
        row.refreshView();
        return shadowOf(row.mProgressArc.getForeground()).getCreatedFromResId();
    }

    @Test
    public void videoRowShowsTheRecordStateOnItsArc() {
        VideoListFgtChildrenViewHolder row = new VideoListFgtChildrenViewHolder(app);
        row.setItemData(true, true, item(1), null);
        row.refreshView();
        assertEquals("Video 1", row.mTvCentre.getText().toString());
        assertEquals(R.drawable.circle_solid_blue, icon(row.mTbLeftCenter));
        assertEquals(View.INVISIBLE, row.mTbLeftBottom.getVisibility());
        // With no record the arc offers ic_download; each status after it picks its own icon.
        assertEquals(R.drawable.ic_download, arcIcon(row, item(1), null));
        assertEquals(R.drawable.ic_pause, arcIcon(row, item(1), record(DownloadStatus.Downloading)));
        assertEquals(200, row.mProgressArc.getTag());
        assertEquals(R.drawable.ic_resume, arcIcon(row, item(1), record(DownloadStatus.Paused)));
        assertEquals(R.drawable.ic_redownload, arcIcon(row, item(1), record(DownloadStatus.Error)));
        assertEquals(R.drawable.ic_download_finish, arcIcon(row, item(1), record(DownloadStatus.Finished)));
        // A finished record's arc takes no clicks.
        assertFalse(row.mRlaction.isClickable());
        // Role 0 shows the audition icon even for a finished record, and the left marker is now
        // the small circle.
        assertEquals(R.drawable.ic_audition_blue, arcIcon(row, item(0), record(DownloadStatus.Finished)));
        assertEquals(R.drawable.cirle_blue_small, icon(row.mTbLeftCenter));
    }

    @Test
    public void videoRowArcActsByStatusAndDownloadsOnlyForRoleOne() {
        VideoListFgtChildrenViewHolder row = new VideoListFgtChildrenViewHolder(app);
        // Row-level listener, to see which arc clicks fall through to the row.
        row.getRootView().setOnClickListener(v -> calls.add("row"));
        arcIcon(row, item(1), null);
        row.mProgressArc.performClick();
        assertEquals(DownloadAction.Download.getCode(), sentAction());
        arcIcon(row, item(1), record(DownloadStatus.Downloading));
        row.mProgressArc.performClick();
        assertEquals(DownloadAction.Pause.getCode(), sentAction());
        // For role 0 the arc sends no action and shows a toast, and the click reaches the row; the
        // role-1 clicks did not, so calls holds one "row".
        arcIcon(row, item(0), null);
        row.mProgressArc.performClick();
        assertEquals(-1, sentAction());
        assertEquals("[row]", calls.toString());
        assertEquals("没有下载权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadingRowShowsProgressAndActsOnlyForItsOwnAccount() {
        VideoDownloadingViewHolder row = new VideoDownloadingViewHolder(inflate(R.layout.item_video_downloading));
        row.setItemListener(new Listener());
        VideoDownloadInfo info = record(DownloadStatus.Downloading);
        // 250 of 1000 bytes is 25 on the progress bar, as getProgress computes.
        info.setProgress(1000, 250, 0);
        row.setInfo(info, false);
        assertEquals("title v1", row.mTvTitle.getText().toString());
        assertEquals(25, row.mPbDownloading.getProgress());
        assertEquals(info.getProgressText(app), row.mTvProgressDesc.getText().toString());
        // Speed 0 with false shows the connecting text; 2048 B/s with true shows the formatted
        // speed per second.
        assertEquals(app.getString(R.string.conecting), row.mTvDownloadingSpeed.getText().toString());
        info.setProgress(1000, 500, 2048);
        row.setInfo(info, true);
        assertEquals(Formatter.formatFileSize(app, 2048) + "/s", row.mTvDownloadingSpeed.getText().toString());
        assertEquals(R.drawable.ic_pause, icon(row.mIvStatus));
        // Clicking a Downloading row sends Pause and also passes the click to the listener.
        row.itemView.performClick();
        assertEquals(DownloadAction.Pause.getCode(), sentAction());
        info.setDownloadStatus(DownloadStatus.Paused);
        row.setInfo(info, true);
        assertEquals(app.getString(R.string.status_paused), row.mTvDownloadingSpeed.getText().toString());
        assertEquals(R.drawable.ic_resume, icon(row.mIvStatus));
        // With another user signed in, the click sends nothing and shows the account-mismatch
        // toast, yet the listener still logs it, giving two clicks and one long press.
        EverStarApplication.userInfo = new EverStarApplication.UserInfo("someone else");
        row.itemView.performClick();
        assertEquals(-1, sentAction());
        assertEquals(app.getString(R.string.downloadinfoVideoAccountNotMatch), ShadowToast.getTextOfLatestToast());
        row.itemView.performLongClick();
        assertEquals("[click, click, long]", calls.toString());
    }

    @Test
    public void downloadedRowShowsDurationSizeAndPlayProgressAndItsCheckBox() {
        VideoDownloadedViewHolder row = new VideoDownloadedViewHolder(inflate(R.layout.item_video_downloaded));
        row.setItemListener(new Listener());
        VideoDownloadInfo info = record(DownloadStatus.Finished);
        // Finished at 2048 of 2048 bytes.
        info.setProgress(2048, 2048, 0);
        row.bind(new DownloadedVideoInfo(info, null));
        // The bean's 65,000 ms duration formats as 01:05, followed by the size.
        assertEquals("01:05 | " + Formatter.formatFileSize(app, 2048), row.mTvVideoDesc.getText().toString());
        assertEquals(app.getString(R.string.HasNotWatch), row.mTvPlayProgress.getText().toString());
        assertTrue(row.mTvPlayProgress.isSelected());
        // With a play record its duration wins: 3,723,000 ms = 1 h 2 min 3 s shows as 1:02:03, and
        // position 61,000 ms shows as 01:01; the text is then not selected.
        row.bind(new DownloadedVideoInfo(info, new VideoPlayInfoBean(3_723_000, 61_000)));
        assertEquals("1:02:03 | " + Formatter.formatFileSize(app, 2048), row.mTvVideoDesc.getText().toString());
        assertEquals("播放至01:01", row.mTvPlayProgress.getText().toString());
        assertFalse(row.mTvPlayProgress.isSelected());
        // Shown and checked means visible and selected; hiding the box also clears its selection.
        row.setCheckBoxVisible(true);
        row.setChecked(true);
        assertEquals(View.VISIBLE, row.mCheckBox.getVisibility());
        assertTrue(row.mCheckBox.isSelected());
        row.setCheckBoxVisible(false);
        assertEquals(View.GONE, row.mCheckBox.getVisibility());
        assertFalse(row.mCheckBox.isSelected());
        row.itemView.performClick();
        row.itemView.performLongClick();
        assertEquals("[click, long]", calls.toString());
    }

    @Test
    public void rowWithoutCoverUrlAsksTheServerAndLoadsTheCover() throws Exception {
        // The record has no cover URL, so binding asks the server, which answers with the address
        // of this one-byte v1.jpg.
        Files.write(folder.resolve("v1.jpg"), new byte[]{1});
        VideoDownloadedViewHolder row = new VideoDownloadedViewHolder(inflate(R.layout.item_video_downloaded));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(row.itemView);
        VideoDownloadInfo info = record(DownloadStatus.Finished);
        row.bind(new DownloadedVideoInfo(info, null));
        Drawable placeholder = row.mIvImage.getDrawable();
        // Waits only for the drawable to change from the placeholder, then checks the URL stored
        // on the record.
        await(() -> row.mIvImage.getDrawable() != placeholder);
        assertEquals(EverStarApplication.serverUrl("/v1.jpg"), info.getImgUrl());
    }
}
