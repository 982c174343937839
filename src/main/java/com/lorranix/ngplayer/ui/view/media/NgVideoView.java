/*
 * A VideoView that sizes its picture by a chosen aspect mode, sets audio attributes from a stream
 * type just before each path opens, and seeks in ten-second steps. The prepared listener records
 * the video's size and asks for layout, and onMeasure turns mode and size into measured
 * dimensions. setAspectRatio also tells the registered listener about the change. Call
 * setContentType before setVideoPath so the attributes match the stream.
 */
package com.lorranix.ngplayer.ui.view.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import e.a.a.a.b.c_2;

/**
 * The player view: Android's VideoView with a picture laid out by one of seven aspect modes, a
 * stream type for the next path, and fixed-step seeking.
 */
public class NgVideoView extends VideoView {

    /**
     * Aspect modes, in the order the activity names them.
     */
    private static final int ASPECT_16_9 = 0;
    private static final int ASPECT_4_3 = 1;
    private static final int ASPECT_FIT_HORIZONTAL = 2;
    private static final int ASPECT_FIT_VERTICAL = 3;
    private static final int ASPECT_FILL = 4;
    /**
     * Mode 5 and any unknown value fall to the default case, which is VideoView's own measuring.
     */
    private static final int ASPECT_ORIGINAL = 6;
    /**
     * Ten seconds in milliseconds for each seek.
     */
    private static final int SEEK_STEP_MS = 10000;

    private AspectRatioListener aspectRatioListener;
    private int aspectRatio = ASPECT_16_9;
    /**
     * Any value other than audio, in any letter case, plays as movie content.
     */
    private String contentType = "default";
    /**
     * Zero until the player is prepared; onMeasure treats zero as an unknown size.
     */
    private int videoWidth;
    private int videoHeight;

    public NgVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // VideoView makes itself focusable; the screen view above it is what takes the remote's
        // keys, and focus falls back to it when a menu hides.
        setFocusable(false);
        // The video's own size is what the aspect modes other than 16:9, 4:3 and fill rest on.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // A new layout pass lets onMeasure use the size just read.
                requestLayout();
            }
        });
    }

    /**
     * The player's errors reach the listener with what and extra; the player argument is null.
     */
    public void setOnErrorListener(final c_2.c_3 listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's return value goes back to VideoView, which treats true as handled
                // and otherwise shows its own error dialog.
                return listener.a(null, what, extra);
            }
        });
    }

    public void setOnAspectRatioChangeListener(AspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    /**
     * The stream type of the channel about to play, used when the next path opens.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void setVideoPath(String path) {
        // VideoView.setAudioAttributes exists from API 26; older systems keep the default
        // attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType("audio".equalsIgnoreCase(contentType)
                            ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
        }
        // The attributes are set first so they apply to the player opened for this path.
        super.setVideoPath(path);
    }

    /**
     * Lays the picture out by the mode, and tells the listener when the mode changes.
     */
    public void setAspectRatio(int aspectRatio) {
        // Setting the current mode again does nothing: there is no layout and no callback.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
            if (aspectRatioListener != null) {
                aspectRatioListener.onAspectRatioChanged(aspectRatio);
            }
        }
    }

    public void seekForward() {
        seekTo(getCurrentPosition() + SEEK_STEP_MS);
    }

    public void seekBackward() {
        // Clamped at zero: from 4000 ms a backward step lands on 0, not -6000.
        seekTo(Math.max(getCurrentPosition() - SEEK_STEP_MS, 0));
    }

    /**
     * Lets the player go. With clearTargetState the view stays stopped; without it, it may
     * resume.
     */
    public void release(boolean clearTargetState) {
        if (clearTargetState) {
            stopPlayback();
        } else {
            suspend();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both sizes must be positive, which also keeps the divisions below from dividing by zero.
        boolean videoSizeKnown = videoWidth > 0 && videoHeight > 0;

        switch (aspectRatio) {
            case ASPECT_16_9:
                setFittedDimension(width, height, 16, 9);
                break;
            case ASPECT_4_3:
                setFittedDimension(width, height, 4, 3);
                break;
            case ASPECT_FIT_HORIZONTAL:
                // Width fills the space and height follows the video: 960 wide with a 720x576
                // video gives 960*576/720 = 768, which may exceed the space.
                setMeasuredDimension(width, videoSizeKnown ? width * videoHeight / videoWidth : height);
                break;
            case ASPECT_FIT_VERTICAL:
                // Height fills the space and width follows the video: 540 high with a 1280x720
                // video gives 540*1280/720 = 960.
                setMeasuredDimension(videoSizeKnown ? height * videoWidth / videoHeight : width, height);
                break;
            case ASPECT_FILL:
                setMeasuredDimension(width, height);
                break;
            case ASPECT_ORIGINAL:
                if (videoSizeKnown) {
                    setMeasuredDimension(videoWidth, videoHeight);
                } else {
                    setMeasuredDimension(width, height);
                }
                break;
            default:
                // Best fit: VideoView keeps the video's own proportions within the space.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
        }
    }

    /**
     * The largest size of the given proportions within width x height.
     */
    private void setFittedDimension(int width, int height, int ratioWidth, int ratioHeight) {
        // Cross-multiplying compares width/height with the ratio in integers. In 960x540 with 4:3,
        // 2880 > 2160, so the height limits the size and the result is 720x540. With 16:9 both
        // sides are 8640, so the width branch gives 960x540.
        if (width * ratioHeight > height * ratioWidth) {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        } else {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
    }

    public interface AspectRatioListener {
        void onAspectRatioChanged(int ratio);
    }
}
