/*
 * Wraps a VideoView found in the activity's vedio_play layout. The constructor wires the controls
 * and the error retry on the UI thread, and every later call goes through ui, which queues the
 * view work in call order and drops it when video_view was not found. The video's size, the last
 * url and the play state at pause are kept in fields shared by the callbacks.
 */
package com.garvalio.fm.plugins.video.giraffeplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvalio.fm.plugins.video.R;

/**
 * The video player, on Android's VideoView, working on the views of the vedio_play layout in its
 * Activity. Its view work runs on the UI thread, in the order of the calls; where the layout is
 * not there it does nothing.
 */
public class GiraffePlayer {

    /**
     * Hears the close control (result 0) and the full-screen control (result 1).
     */
    public interface ResultHandler {
        /**
         * currentPosition is in milliseconds. The width and height come from the prepared video
         * or, before that, from setFullScreenOnly, and are 0 if neither has set them.
         */
        void handle(int resultCode, int currentPosition, int videoHeight, int videoWidth);
    }

    private final Activity activity;
    /**
     * Posts the retries on the main thread; onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView videoView;
    /**
     * The last url passed to play, replayed by the retry.
     */
    private String url;
    /**
     * 0 until setDefaultRetryTime is called, so a retry is then posted with no delay.
     */
    private long retryTime;
    private int videoHeight;
    private int videoWidth;
    /**
     * Whether the video was playing at the last pause, so onResume restarts it only then.
     */
    private boolean playing;

    /**
     * @param closeable whether the close control shows
     */
    public GiraffePlayer(Activity activity, final boolean closeable, final ResultHandler resultHandler) {
        this.activity = activity;
        // Runs at once when called on the UI thread, which is why the layout must already be set;
        // later ui calls queue behind it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView = (VideoView) GiraffePlayer.this.activity.findViewById(R.id.video_view);
                if (videoView == null) {
                    // With no video_view, videoView stays null and ui skips all later work.
                    return;
                }
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The sizes from the video replace those given to setFullScreenOnly.
                        videoHeight = mp.getVideoHeight();
                        videoWidth = mp.getVideoWidth();
                    }
                });
                // A failed play is tried again after the retry time.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                play(url);
                            }
                        }, retryTime);
                        // Returning true marks the error handled, so VideoView does not go on to
                        // its own error handling.
                        return true;
                    }
                });
                View close = view(R.id.app_video_close);
                close.setVisibility(closeable ? View.VISIBLE : View.GONE);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultHandler.handle(0, videoView.getCurrentPosition(), videoHeight, videoWidth);
                    }
                });
                view(R.id.app_video_fullscreen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultHandler.handle(1, videoView.getCurrentPosition(), videoHeight, videoWidth);
                    }
                });
                view(R.id.app_video_finish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GiraffePlayer.this.activity.onBackPressed();
                    }
                });
            }
        });
    }

    /**
     * The controls are looked up among the children of the video view's parent, so they must sit
     * inside that parent in the layout.
     */
    private View view(int id) {
        return ((View) videoView.getParent()).findViewById(id);
    }

    /**
     * Runs the view work on the UI thread, when the layout is there.
     */
    private void ui(final Runnable work) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    work.run();
                }
            }
        });
    }

    public void setTitle(final String title) {
        ui(new Runnable() {
            @Override
            public void run() {
                ((TextView) view(R.id.app_video_title)).setText(title);
            }
        });
    }

    public void setDefaultRetryTime(long retryTime) {
        // Read only when a retry is posted, so it affects later errors.
        this.retryTime = retryTime;
    }

    /**
     * @param fullScreenOnly hides the full-screen control
     * @param width          the video's width, until it is known from the video
     * @param height         the video's height, until it is known from the video
     */
    public void setFullScreenOnly(final boolean fullScreenOnly, int width, int height) {
        // Set at once on the caller's thread, unlike the visibility change, which is queued.
        videoWidth = width;
        videoHeight = height;
        ui(new Runnable() {
            @Override
            public void run() {
                view(R.id.app_video_fullscreen).setVisibility(fullScreenOnly ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Shows or hides the back control before the title.
     */
    public void setShowNavIcon(final boolean show) {
        ui(new Runnable() {
            @Override
            public void run() {
                view(R.id.app_video_finish).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void play(final String url) {
        // Stored at once, so a retry replays the latest url.
        this.url = url;
        ui(new Runnable() {
            @Override
            public void run() {
                videoView.setVideoPath(url);
                videoView.start();
            }
        });
    }

    public void seekTo(final int msec, boolean showControlPanel) {
        ui(new Runnable() {
            @Override
            public void run() {
                videoView.seekTo(msec);
            }
        });
    }

    public void onPause() {
        ui(new Runnable() {
            @Override
            public void run() {
                // Read before pausing, since isPlaying is false afterwards.
                playing = videoView.isPlaying();
                videoView.pause();
            }
        });
    }

    public void onResume() {
        ui(new Runnable() {
            @Override
            public void run() {
                // A video the user had paused before onPause stays paused.
                if (playing) {
                    videoView.start();
                }
            }
        });
    }

    public void onDestroy() {
        ui(new Runnable() {
            @Override
            public void run() {
                // Drops pending retries, so none restarts playback after the stop.
                handler.removeCallbacksAndMessages(null);
                videoView.stopPlayback();
            }
        });
    }
}
