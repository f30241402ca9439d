/*
 * Binds each VideoItem to a full-page item for the pager. Each binding sets title and description
 * text, a tag packing id, URL and cover for PlayerActivity's scroll callback, and a video source
 * routed through the activity's caching proxy. The cover stays visible until the video is
 * prepared. Playback then starts by itself, loops on completion and toggles on tap, and playback
 * errors are absorbed.
 */
package app.funny.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class videosAdapter extends RecyclerView.Adapter<videosAdapter.VideoViewHolder> {

    /**
     * Holds the caller's list by reference; positions and the item count follow it directly.
     */
    private List<VideoItem> mVideoItems;
    /**
     * Must be a PlayerActivity, because each holder passes it to PlayerActivity.getProxy.
     */
    private Context context;

    public videosAdapter(List<VideoItem> mVideoItems, Context context) {
        this.mVideoItems = mVideoItems;
        this.context = context;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.videos_pager_item,parent,false),context);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        holder.setVideoData(mVideoItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mVideoItems.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder{

        VideoView mVideoView;
        TextView txtTitle,txtDesc;
        ProgressBar mProgressBar;
        ImageView mCover;
        private Context context;

        public VideoViewHolder(@NonNull View itemView,Context context) {
            super(itemView);
            mVideoView = itemView.findViewById(R.id.videoView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtDesc = itemView.findViewById(R.id.txtDesc);
            mProgressBar = itemView.findViewById(R.id.progressBar);
            mCover = itemView.findViewById(R.id.video_cover);
            this.context=context;

        }

        void setVideoData(VideoItem videoItem) {
            txtTitle.setText(videoItem.videoTitle);
            txtDesc.setText(videoItem.videoDesc);
            // The scroll callback splits on "|", so a field containing "|" would shift the parts
            // it reads.
            mVideoView.setTag(videoItem.videoID + "|" + videoItem.videoURL + "|"+ videoItem.videoCover);
            try {
                // If the proxy throws, no path is set and the page keeps showing its cover.
                String proxyUrl = PlayerActivity.getProxy(context).getProxyUrl(videoItem.videoURL);
                mVideoView.setVideoPath(proxyUrl);
            }catch (Exception ignored){}
            mCover.setVisibility(View.VISIBLE);
            mVideoView.setOnPreparedListener(mp -> {
                mProgressBar.setVisibility(View.GONE);
                mCover.setVisibility(View.GONE);
                mp.start();
                // scale the view so the video fills it without distortion
                float videoRatio = mp.getVideoWidth() / (float) mp.getVideoHeight();
                float screenRatio = mVideoView.getWidth() / (float) mVideoView.getHeight();
                // Example: a 16:9 video (1.78) in a 9:16 view (0.5625) gives scale 3.16, so X is
                // stretched 3.16 times and the sides are cropped. A ratio below 1 stretches Y by
                // 1/scale instead.
                float scale = videoRatio / screenRatio;
                if (scale >= 1f) {
                    mVideoView.setScaleX(scale);
                } else {
                    mVideoView.setScaleY(1f / scale);
                }
            });
            try {
                // Restarting on completion loops the video.
                mVideoView.setOnCompletionListener(mp -> mp.start());
            }catch (Exception ignored){}
            mVideoView.setOnClickListener(v -> {
                if (mVideoView.isPlaying()) mVideoView.pause();
                else mVideoView.start();
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not fire the completion listener.
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                return true;
            });
        }
    }
    /**
     * Plain holder filled from the feed JSON by PlayerActivity, which sets videoDesc to a fixed
     * string.
     */
    public static class VideoItem {
        public String videoURL;
        public String videoTitle;
        public String videoDesc;
        public String videoID;
        public String videoCover;

    }
}
