/*
 * Decodes an animated GIF into a Movie from a stream, a byte range or a file, and draws its
 * current frame on each draw pass. onDraw picks the frame from elapsed uptime modulo the movie
 * duration, scales it to the set width and height or the view's own size, applies the transparency
 * percentage, and then invalidates so drawing repeats. Size, transparency and map layout
 * parameters take effect on the next draw.
 */
package ph.gov.ralsalor.noah.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.google.android.maps.MapView;

import java.io.InputStream;

public class GifMovieView extends View {

    private Movie mMovie;
    /**
     * Zero means playback has not started; the first onDraw stores the current uptime here.
     */
    private long mMovieStart;
    /**
     * A width or height of zero makes onDraw use the view's own size instead.
     */
    private int width;
    private int height;
    private MapView.LayoutParams layoutParams;
    private String customId;
    /**
     * Percentage of opacity: 100 gives alpha 1.0 and 50 gives 0.5.
     */
    private int transparency;
    private AlphaAnimation anim;

    public GifMovieView(Context context, InputStream anInputStream) {
        super(context);

        mMovie = Movie.decodeStream(anInputStream);
    }

    public GifMovieView(Context context, byte [] array, int offset, int length) {
        super(context);

        mMovie = Movie.decodeByteArray(array, offset, length);
    }

    public GifMovieView(Context context, String aFileName) {
        super(context);
        mMovie = Movie.decodeFile(aFileName);
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
        // Fallback fade for devices without View.setAlpha
        anim = new AlphaAnimation(1.0f, (float)transparency / 100.0f);
        anim.setFillAfter(true);
    }

    public void setMapViewLayoutParams(MapView.LayoutParams aLayoutParams) {
        layoutParams = aLayoutParams;
    }

    public void setWidth(int w) {
        width = w;
    }

    public void setHeight(int h) {
        height = h;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onDraw(Canvas aCanvas) {
        aCanvas.drawColor(Color.TRANSPARENT);
        long now = android.os.SystemClock.uptimeMillis();

        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        if (mMovie != null) {
            int dur = mMovie.duration();
            // A zero duration would make the modulo below divide by zero, so one second is used.
            if (dur == 0) {
                dur = 1000;
            }
            // For example, 2500 ms elapsed with a 1000 ms movie gives frame time 500.
            int relTime = (int)((now - mMovieStart) % dur);
            int w = width;
            if(w == 0)
                w = getWidth();
            int h = height;
            if(h == 0)
                h = getHeight();
            mMovie.setTime(relTime);
            // For example, a target width of 200 over a GIF width of 100 gives a factor of 2.0.
            double scalefactorx = (double)w / (double)mMovie.width();
            double scalefactory = (double)h / (double)mMovie.height();
            boolean isAlphaSet = false;
            // On API 11 and up, alpha is set directly each frame; older devices fall back to the
            // AlphaAnimation below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                setAlpha((float)transparency / 100.0f);
                isAlphaSet = true;
            }
            if(layoutParams != null)
            setLayoutParams(layoutParams);
            aCanvas.scale((float)scalefactorx, (float)scalefactory);
            mMovie.draw(aCanvas, (float)scalefactorx, (float)scalefactory);
            if(!isAlphaSet && anim != null){
                startAnimation(anim);
            }
            // Requests another draw at once, so frames keep advancing while a movie is loaded.
            invalidate();
        }
    }
}
