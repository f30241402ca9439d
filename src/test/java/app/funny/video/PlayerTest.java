/*
 * Robolectric tests that drive PlayerActivity as launched by Start.launch with id "1" against
 * FeedServer's feed, then check paging, playback, likes, downloads, sharing, state saving and
 * caching through the views on the current page. Each test gets a fresh activity from the @Before
 * step, a Mockito Mixpanel client so track calls can be verified, and PathProvider registered as
 * the downloads provider. FeedServer's counters are static and outlive each test, so assertions on
 * them compare against a baseline.
 */
package app.funny.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager2.widget.ViewPager2;

import com.ironsource.mediationsdk.IronSource;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PlayerActivity player;
    private ViewPager2 pager;

    /** The downloads provider's part: answers a content: URI with its path as the file path. */
    public static class PathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void launch() throws Exception {
        player = Start.launch("1");
        pager = player.findViewById(R.id.viewPagerVideos);
        // The mock replaces the client only after launch, so tracking done while the first page
        // loads is not recorded and verify sees only calls made by the test itself.
        MainActivity.mp = mock(MixpanelAPI.class);
        Robolectric.setupContentProvider(PathProvider.class, "downloads");
    }

    private void settle(int page) {
        pager.setOffscreenPageLimit(1);
        // Jumping without smooth scrolling lets the 20 ms idle be enough for the page change and
        // its posted work to run.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private <T extends View> T onPage(int id) {
        // Searches inside vidView's parent, the page layout that holds the current video, so ids
        // that repeat on every page resolve to the current page.
        return ((View) PlayerActivity.vidView.getParent()).findViewById(id);
    }

    private View button(int index) {
        // Picks a sibling of the like button by position; the tests use 1 as download and 2 as
        // share, so reordering that row breaks them.
        return ((ViewGroup) onPage(R.id.like).getParent()).getChildAt(index);
    }

    private ShadowDownloadManager.ShadowRequest onlyDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) player.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
        // Checks that exactly one download request was queued before returning its shadow.
        assertEquals(1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(0));
    }

    @Test
    public void startOpensThePlayerForTheGivenId() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("id", "7")).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("id"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedPagesTheRelatedMp4Items() {
        // Each logged request is the URI, a space, then the Accept-Language header, so the
        // trailing "es" is the language the app sent.
        assertTrue(FeedServer.requests.contains("http://feed.example/feed3.php?v=25&app=afv&opt=related&id=1 es"));
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals("Dog learns to surf", Start.text(player, R.id.txtTitle));
        assertEquals("Watch, Download & Share ...", Start.text(player, R.id.txtDesc));
    }

    @Test
    public void videoFillsTheViewWithoutDistortionLoopsAndSwallowsErrors() {
        VideoView video = PlayerActivity.vidView;
        float viewRatio = video.getWidth() / (float) video.getHeight();
        MediaPlayer media = mock(MediaPlayer.class);
        when(media.getVideoWidth()).thenReturn(100);
        // The first call returns a square 100x100 video and later calls a 100x1000 one (ratio
        // 0.1). With a 1080x1920 view, viewRatio is 0.5625, so the square video scales X by
        // 1/0.5625 ≈ 1.778 and the tall one scales Y by 0.5625/0.1 = 5.625.
        when(media.getVideoHeight()).thenReturn(100, 1000);
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        assertEquals(1 / viewRatio, video.getScaleX(), 1e-3);
        assertEquals(View.GONE, player.findViewById(R.id.video_cover).getVisibility());
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        assertEquals(viewRatio / 0.1f, video.getScaleY(), 1e-3);
        shadowOf(video).getOnCompletionListener().onCompletion(media);
        // start runs once per prepare (two calls) and once more on completion to loop, giving 3.
        verify(media, times(3)).start();
        // Returning true reports the error as handled, so VideoView neither shows its error dialog
        // nor calls the completion listener.
        assertTrue(shadowOf(video).getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
    }

    @Test
    public void settledPageIsReportedTrackedMarkedSeenAndPlayed() throws Exception {
        // Takes a baseline because the view counts persist across tests in the same run.
        int views = FeedServer.views.getOrDefault("4", 0);
        settle(1);
        assertEquals("4", MainActivity.vID);
        assertEquals("http://feed.example/media/4.mp4", MainActivity.vUrl);
        assertEquals(100, ((ImageView) onPage(R.id.video_cover)).getImageAlpha());
        // The preference key is the video id; "1" marks it as seen.
        assertEquals("1", player.getSharedPreferences("params", Context.MODE_PRIVATE).getString("4", null));
        verify(MainActivity.mp).track("view_video");
        assertTrue(PlayerActivity.vidView.isPlaying());
        // The view report goes out over the network on another thread, so this polls the looper
        // for up to 5 s before checking the count rose by exactly one.
        Start.idleUntil(() -> FeedServer.views.getOrDefault("4", 0) > views);
        assertEquals(views + 1, (int) FeedServer.views.get("4"));
    }

    @Test
    public void adPagePlaysAndLoadsAnAdThenShowsTheReadyOne() {
        settle(2);
        assertTrue(PlayerActivity.vidView.isPlaying());
        assertTrue(IronSource.isInterstitialReady());
        // Leaving and returning produces a second page change to page 2, now with an ad already
        // loaded.
        settle(0);
        settle(2);
        assertFalse(PlayerActivity.vidView.isPlaying());
        assertTrue(MainActivity.progressMain.isShowing());
        // Showing the interstitial calls the close listener at once, which dismisses progressMain,
        // so after 500 ms the dialog is gone and no ad is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(MainActivity.progressMain.isShowing());
        assertFalse(IronSource.isInterstitialReady());
    }

    @Test
    public void tapPausesThenResumes() {
        PlayerActivity.vidView.performClick();
        assertFalse(PlayerActivity.vidView.isPlaying());
        PlayerActivity.vidView.performClick();
        assertTrue(PlayerActivity.vidView.isPlaying());
    }

    @Test
    public void likeTogglesTheHeart() {
        settle(1);
        ImageView like = onPage(R.id.like);
        like.performClick();
        assertEquals(R.drawable.likered, shadowOf(like.getDrawable()).getCreatedFromResId());
        verify(MainActivity.mp).track("like_video");
        like.performClick();
        assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertNull(like.getTag());
    }

    @Test
    public void downloadQueuesTheCurrentVideoIntoDownloads() {
        // With no settle, the current page is page 0, whose video URL ends in 2.mp4.
        button(1).performClick();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager.ShadowRequest request = onlyDownload();
        assertEquals(Uri.parse("http://feed.example/media/2.mp4"), request.getUri());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/2.mp4"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        verify(MainActivity.mp).track("download_video");
    }

    @Test
    public void shareSendsTheDownloadedVideoToAChooser() {
        settle(1);
        View bar = onPage(R.id.progressBar);
        VideoView video = PlayerActivity.vidView;
        // Hides the bar first so its later VISIBLE state can only come from the share tap.
        bar.setVisibility(View.GONE);
        button(2).performClick();
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Robolectric never completes downloads, so the test marks the request successful and
        // delivers DOWNLOAD_COMPLETE with id 0, the id the test uses for the only request, to each
        // receiver registered for it.
        onlyDownload().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        for (BroadcastReceiver receiver : shadowOf(player.getApplication()).getReceiversForIntent(complete)) {
            receiver.onReceive(player, complete);
        }
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals("Share the video with :", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // The shared stream is the download's content URI built from that id, not the file path.
        assertEquals(Uri.parse("content://downloads/all_downloads/0"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(View.GONE, bar.getVisibility());
        verify(MainActivity.mp).track("share_video");
    }

    @Test
    public void positionIsKeptAcrossSavingAndRestoringState() {
        Bundle state = new Bundle();
        // Saving pauses playback, and resetting to 0 before restoring shows that the restore
        // performs the seek back to 4321.
        PlayerActivity.vidView.seekTo(4321);
        player.onSaveInstanceState(state);
        assertFalse(PlayerActivity.vidView.isPlaying());
        PlayerActivity.vidView.seekTo(0);
        player.onRestoreInstanceState(state);
        assertEquals(4321, PlayerActivity.vidView.getCurrentPosition());
    }

    @Test
    public void filePathFromContentAndFileUrisOnly() {
        // Content URIs go through the provider, file URIs yield their path, and any other scheme
        // gives null.
        assertEquals("/all_downloads/3", PlayerActivity.getFilePathFromUri(player, Uri.parse("content://downloads/all_downloads/3")));
        assertEquals("/sdcard/a.mp4", PlayerActivity.getFilePathFromUri(player, Uri.parse("file:///sdcard/a.mp4")));
        assertNull(PlayerActivity.getFilePathFromUri(player, Uri.parse("http://feed.example/media/a.mp4")));
    }

    @Test
    public void nextVideoIsCachedInTheFilesFolderAndPlayedFromThere() throws Exception {
        long size = Files.size(Paths.get("stubs/feed/4.mp4"));
        // A file counts as cached when its length equals the source video's and it is not a
        // ".part" file still being written.
        FilenameFilter cached = (dir, name) -> new File(dir, name).length() == size && !name.endsWith(".part");
        // Waits up to 5 s, without changing page, until exactly one complete copy of video 4 is in
        // the files folder.
        Start.idleUntil(() -> player.getFilesDir().list(cached).length == 1);
        settle(1);
        // Once page 1 settles, the video plays from that local file rather than from its URL.
        assertEquals(player.getFilesDir().listFiles(cached)[0].getPath(), shadowOf(PlayerActivity.vidView).getVideoPath());
    }
}
