// Stand-in for rm.com.audiowave.AudioWaveView (an audio wave progress view). It draws the raw
// samples as plain vertical bars in the wave colour: the played part opaque, the rest faded.
// Expansion animation is accepted and ignored.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] rawData = new byte[0];
    private float progress;
    private int waveColor = Color.WHITE;
    private long expansionDuration;
    private boolean expansionAnimated;

    public AudioWaveView(Context context) {
        super(context);
    }

    /**
     * Unlike the library, this stub reads no custom XML attributes, so a wave colour set in layout
     * is ignored and stays white until setWaveColor.
     */
    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRawData(byte[] data) {
        rawData = data == null ? new byte[0] : data.clone();
        invalidate();
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setWaveColor(int color) {
        waveColor = color;
        invalidate();
    }

    public void setExpansionDuration(long duration) {
        expansionDuration = duration;
    }

    public void setExpansionAnimated(boolean animated) {
        expansionAnimated = animated;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = rawData.length;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (count == 0 || width <= 0 || height <= 0) return;

        // One bar per sample, unlike the library, which downsamples the data to fit its chunks.
        float step = (float) width / count;
        float barWidth = Math.max(1f, step * 0.6f);
        float centerY = getPaddingTop() + height / 2f;
        float playedX = getPaddingLeft() + width * progress / 100f;
        for (int i = 0; i < count; i++) {
            float x = getPaddingLeft() + i * step;
            float barHeight = Math.max(2f, height * Math.abs((int) rawData[i]) / 127f);
            paint.setColor(waveColor);
            if (x >= playedX) paint.setAlpha(Color.alpha(waveColor) / 2);
            canvas.drawRect(x, centerY - barHeight / 2f, x + barWidth, centerY + barHeight / 2f, paint);
        }
    }
}
