/*
 * Shows a swipeable pager of related videos for the id passed in the launching intent, fetched as
 * JSON with Volley and rendered by videosAdapter. When a page settles, the scroll callback reads
 * that page's VideoView tag into the shared MainActivity.vID and vUrl. It then reports the view,
 * prefetches the next video through a local caching proxy, and either starts playback or pauses
 * for an IronSource interstitial. The static vidView and videoScrollViews hold the settled page's
 * view and its one-based position, which the save/restore, share and ad logic all read. The
 * download and share buttons enqueue the current vUrl with the system DownloadManager.
 */
package app.funny.video;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.danikula.videocache.HttpProxyCacheServer;
import com.ironsource.mediationsdk.IronSource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Video view of the page that last settled or was shared; being static, it refers to whatever
     * view any instance assigned last, and stays null until the first page settles.
     */
    public static VideoView vidView;
    /**
     * One-based position of the selected page, which is also the list index of the next item, so
     * the prefetch thread uses it directly as that index.
     */
    public static int videoScrollViews ;
    /**
     * Id of the most recent download enqueued by either downloadFile or sharePic; each call
     * overwrites it.
     */
    private Long downloadID;
    private ProgressBar progressBar;
    /**
     * Created lazily by getProxy and shared by the adapter's holders and the prefetch threads.
     */
    private HttpProxyCacheServer proxy;

    /**
     * Casts the context to this activity, so callers must pass a PlayerActivity. It builds the
     * proxy on first use and reuses it afterwards; if anything throws, a fresh proxy is returned
     * without being stored.
     */
    public static HttpProxyCacheServer getProxy(Context c) {
        PlayerActivity context = (PlayerActivity) c;
        try {
            return context.proxy == null ? (context.proxy = context.newProxy()) : context.proxy;
        }catch (Exception e){
            return context.newProxy();
        }
    }

    /**
     * Caches into the app's private files directory, capped at 1024*1024*1024 bytes (1 GiB); if
     * that builder throws, it falls back to the library's default settings.
     */
    private HttpProxyCacheServer newProxy() {
        try {
            return new HttpProxyCacheServer.Builder(this)
                    .cacheDirectory(getFilesDir()).maxCacheSize(1024 * 1024 * 1024)
                    .build();
        }catch (Exception e){
            return new HttpProxyCacheServer.Builder(this).build();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_pager);
        // Lets the window extend past the screen's decor so the video pages can draw edge to edge.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The intent's id seeds the shared current-video id, and the related-videos request below
        // is built from it.
        MainActivity.vID =getIntent().getStringExtra("id");

        final ViewPager2 pager = findViewById(R.id.viewPagerVideos);

        final List<videosAdapter.VideoItem> videoItems = new ArrayList<>();

        String url="http://feed.example/feed3.php?v=25&app=afv&opt=related&id="+MainActivity.vID;

        // Volley delivers this on the main thread; an empty body is skipped, which leaves the
        // pager without an adapter.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            if(!response.equals("")) {
                try {
                    JSONObject json=new JSONObject(response);
                    JSONArray array=json.getJSONArray("items");
                    for (int i=0;i<array.length();i++) {
                        JSONObject item=array.getJSONObject(i);
                        videosAdapter.VideoItem videoItem = new videosAdapter.VideoItem();
                        // A missing key throws JSONException, which abandons the loop and the
                        // adapter setup after it, so one bad entry leaves the pager empty.
                        videoItem.videoURL = item.getString("path");
                        videoItem.videoTitle = item.getString("tags");
                        videoItem.videoID = item.getString("id");
                        videoItem.videoDesc = "Watch, Download & Share ...";
                        videoItem.videoCover = item.getString("cover");
                        // Only URLs containing ".mp4" are kept, so pager positions index this
                        // filtered list rather than the JSON array.
                        if(videoItem.videoURL.contains(".mp4")) videoItems.add(videoItem);
                    }
                    // Inside the lambda, this is the activity, which is what lets the holders'
                    // getProxy cast succeed.
                    final videosAdapter adapterVideo = new videosAdapter(videoItems,this);
                    pager.setAdapter(adapterVideo);
                    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int position) {
                            // Example: selecting page 0 stores 1, so the prefetch targets item 1
                            // and the ad check below tests 1.
                            videoScrollViews=position+1;
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                            // Acts only when the page sits exactly in place, meaning the pixel
                            // offset is zero.
                            if (positionOffsetPixels == 0 ) {
                                // The ViewPager2's first child is its internal RecyclerView, and
                                // the settled page's view comes from that view's layout manager.
                                View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(position);
                                vidView = page.findViewById(R.id.videoView);
                                // tag holds "id|url|cover", set by the adapter
                                final String[] tag=vidView.getTag().toString().split("\\|");
                                // From here on, downPic and sharePic act on this page through the
                                // shared id and URL.
                                MainActivity.vID=tag[0];
                                MainActivity.vUrl=tag[1];
                                ImageView mCover = page.findViewById(R.id.video_cover);
                                Picasso.get().load(tag[2]).into(mCover);
                                // Keeps the reloaded cover dimmed to alpha 100 of 255.
                                mCover.setImageAlpha(100);
                                try {
                                    // Reports the view to the feed for this id; any failure is
                                    // ignored.
                                    MainActivity.runUrl("http://feed.example/feed3.php?v=25&app=afv&vue=" + MainActivity.vID);
                                } catch (Exception ignored) {
                                }
                                // warm the cache for the next video
                                new Thread(() -> {
                                    try {
                                        // Runs off the main thread, and the returned proxy URL is
                                        // discarded. On the last page, videoScrollViews equals the
                                        // list size, so the lookup throws and is swallowed.
                                        proxy=getProxy(PlayerActivity.this);
                                        proxy.getProxyUrl(videoItems.get(videoScrollViews).videoURL);
                                    }catch (Exception ignored){}
                                }).start();
                                // Counts the view with MainActivity's tracker before deciding
                                // between ad and playback.
                                MainActivity.mp.track("view_video");
                                MainActivity.setParam(MainActivity.vID,"1",PlayerActivity.this);
                                // Ad cadence is every round(nbAds*1.5)th page. For example,
                                // nbAds=2 gives 3, so pages 3, 6 and 9 pause for a ready
                                // interstitial. If no interstitial is ready on those pages, the
                                // video plays and a load is requested for a later turn.
                                if (IronSource.isInterstitialReady() && videoScrollViews % Math.round(MainActivity.nbAds*1.5) == 0) {
                                    vidView.pause();
                                    // The shared id is cleared, and a progress dialog is shown
                                    // before the interstitial appears 500 ms later.
                                    MainActivity.vID=null;
                                    MainActivity.progressMain = new ProgressDialog(PlayerActivity.this, R.style.AppCompatAlertDialogStyle);
                                    MainActivity.progressMain.setMessage("Loading...");
                                    MainActivity.progressMain.show();
                                    new Handler().postDelayed(() -> IronSource.showInterstitial(), 500);
                                } else {
                                    vidView.requestFocus();
                                    vidView.start();
                                    if (!IronSource.isInterstitialReady() && videoScrollViews % Math.round(MainActivity.nbAds*1.5) == 0) {
                                        IronSource.loadInterstitial();
                                    }
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> {}){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", "es");
                return params;
            }
        };
        try {
            // The request goes on MainActivity's shared Volley queue; if adding it throws, nothing
            // loads.
            MainActivity.queue.add(stringRequest);
        }catch (Exception e){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the IronSource SDK so its ad state follows the activity.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards pause to the IronSource SDK, mirroring onResume.
        IronSource.onPause(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            // Stores the playback position in milliseconds under "Position" and pauses. If no page
            // has settled yet, vidView is null and the exception is swallowed.
            savedInstanceState.putInt("Position", vidView.getCurrentPosition());
            vidView.pause();
        }catch (Exception ignored){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            int pos = savedInstanceState.getInt("Position");
            // Seeks whichever view vidView currently holds back to the saved position; failures
            // are ignored.
            vidView.seekTo(pos);
        }catch (Exception ignored){}
    }

    /**
     * Saves into the public Downloads directory under the URL's last path segment, over Wi-Fi or
     * mobile data, with a notification shown while the download runs and after it completes.
     */
    public void downloadFile(String url) {
        DownloadManager mgr = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setTitle(getString(R.string.app_name))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadID = mgr.enqueue(request);
    }

    /**
     * Resolves content URIs through the MediaStore DATA column of the first row, and file URIs to
     * an absolute path. Any other scheme, a null cursor, an empty result or any exception yields
     * null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath=null;
        try {
            if ("content".equals(uri.getScheme())) {
                String[] filePathColumn = { MediaStore.MediaColumns.DATA };
                ContentResolver contentResolver = context.getContentResolver();
                try (Cursor cursor = contentResolver.query(uri, filePathColumn, null,null, null)) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }
            } else if ("file".equals(uri.getScheme())) {
                filePath = new File(uri.getPath()).getAbsolutePath();
            }
        }catch (Exception ignored){}
        return filePath;
    }

    /**
     * The view's tag doubles as the liked flag, with null meaning not liked. Each tap toggles both
     * the icon and the tag, and only the switch to liked is tracked.
     */
    public void like(View view){
        ImageView img=(ImageView) view;
        if (img.getTag() == null) {
            img.setImageResource(R.drawable.likered);
            img.setTag(R.drawable.likered);
            MainActivity.mp.track("like_video");
        }else{
            img.setImageResource(R.drawable.like);
            img.setTag(null);
        }
    }

    /**
     * Returns true below API 23, returns true on API 29 and above without checking, and in between
     * returns true only if WRITE_EXTERNAL_STORAGE is granted.
     */
    private boolean checkPermission(){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(PlayerActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE )==PackageManager.PERMISSION_GRANTED));
    }
    /**
     * Downloads the vUrl set by the scroll callback; without permission, it requests
     * WRITE_EXTERNAL_STORAGE with request code 1 instead.
     */
    public void downPic(View view){
        if (checkPermission()){
            try {
                Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG).show();
                downloadFile(MainActivity.vUrl);
                MainActivity.mp.track("download_video");
            } catch (Exception ignored) { }
        } else {
            if (ContextCompat.checkSelfPermission(PlayerActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(PlayerActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }

    /**
     * Pauses the current page, shows its spinner, enqueues vUrl into Downloads, and registers a
     * receiver that opens a share chooser when that download completes.
     */
    public void sharePic(View view){
        if (checkPermission()){
            try {
                Toast.makeText(this, "Loading...", Toast.LENGTH_LONG).show();
                ViewPager2 pager = findViewById(R.id.viewPagerVideos);
                View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
                progressBar=page.findViewById(R.id.progressBar);
                vidView=page.findViewById(R.id.videoView);
                if (vidView.isPlaying()) vidView.pause();
                progressBar.setVisibility(View.VISIBLE);
                DownloadManager mgr =(DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(MainActivity.vUrl);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setTitle(getString(R.string.app_name))
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment());
                // The id is copied into a final local so the receiver can match it; downloadID is
                // overwritten as well.
                final long id = downloadID = mgr.enqueue(request);
                // share the file once the download has finished
                final BroadcastReceiver Download_Complete= new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts for other downloads return early, so the receiver stays
                        // registered until its own download finishes.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                        try {
                            Uri videoURI = mgr.getUriForDownloadedFile(id);
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
                            sharingIntent.setType("video/*");
                            context.startActivity(Intent.createChooser(sharingIntent, "Share the video with :"));
                            MainActivity.mp.track("share_video");
                            progressBar.setVisibility(View.GONE);
                        }catch (Exception ignored){}
                        // Unregisters once its own download arrives, even if sharing threw, so
                        // each share adds and removes exactly one receiver.
                        context.unregisterReceiver(this);
                    }
                };
                registerReceiver(Download_Complete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } catch (Exception ignored) { }
        } else {
            if (ContextCompat.checkSelfPermission(PlayerActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(PlayerActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }
}
