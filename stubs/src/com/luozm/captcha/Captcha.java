// Stand-in for the slider captcha (com.luozm.captcha.Captcha): a picture with a gap and a slider; dropping the
// slider near the gap calls onAccess, elsewhere onFailed, and onMaxFailed once the allowed failures are used up.
// XML attributes read by name: src (reference, the picture) and max_fail_count (integer).
package com.luozm.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Random;

public class Captcha extends LinearLayout {
    /** A drop within this share of the width from the gap is accepted. */
    private static final float TOLERANCE = 0.03f;
    private static final int SLIDER_MAX = 1000;

    public interface CaptchaListener {
        String onAccess(long time);

        String onFailed(int failCount);

        String onMaxFailed();
    }

    private final PuzzleView puzzle;
    private final SeekBar seekBar;
    private final Random random = new Random();
    private CaptchaListener listener;
    private int maxFailedCount = 3;
    private int failCount;
    private long startTime;

    public Captcha(Context context) {
        this(context, null);
    }

    public Captcha(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        puzzle = new PuzzleView(context);
        addView(puzzle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        seekBar.setMax(SLIDER_MAX);
        addView(seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("src".equals(name)) {
                    int id = attrs.getAttributeResourceValue(i, 0);
                    if (id != 0) {
                        setBitmap(id);
                    }
                } else if ("max_fail_count".equals(name)) {
                    maxFailedCount = attrs.getAttributeIntValue(i, maxFailedCount);
                }
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                puzzle.setPiecePosition((float) progress / SLIDER_MAX);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                check((float) bar.getProgress() / SLIDER_MAX);
            }
        });
        reset(true);
    }

    private void check(float position) {
        if (listener == null) {
            return;
        }
        if (Math.abs(position - puzzle.gapPosition) <= TOLERANCE) {
            // The texts the listener returns are dropped here; Captcha shows them as its success
            // or failure hint.
            listener.onAccess(System.currentTimeMillis() - startTime);
        } else {
            failCount++;
            if (failCount >= maxFailedCount) {
                listener.onMaxFailed();
            } else {
                listener.onFailed(failCount);
            }
        }
    }

    public void setCaptchaListener(CaptchaListener listener) {
        this.listener = listener;
    }

    public void setMaxFailedCount(int count) {
        maxFailedCount = count;
    }

    public int getMaxFailedCount() {
        return maxFailedCount;
    }

    public void setBitmap(int drawableId) {
        setBitmap(BitmapFactory.decodeResource(getResources(), drawableId));
    }

    public void setBitmap(Bitmap bitmap) {
        puzzle.setImageBitmap(bitmap);
    }

    /** Moves the gap, puts the slider back to the start and, with clearFailed, forgets the failures. */
    public void reset(boolean clearFailed) {
        if (clearFailed) {
            failCount = 0;
        }
        puzzle.gapPosition = 0.3f + random.nextFloat() * 0.6f;
        seekBar.setProgress(0);
        puzzle.setPiecePosition(0);
    }

    /** The picture with the gap at gapPosition and the piece at piecePosition (both shares of the width). */
    private static class PuzzleView extends ImageView {
        private static final float PIECE_SIZE = 0.15f;
        private final Paint gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint piecePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float gapPosition;
        private float piecePosition;

        PuzzleView(Context context) {
            super(context);
            setAdjustViewBounds(true);
            setScaleType(ScaleType.FIT_XY);
            gapPaint.setColor(Color.argb(160, 0, 0, 0));
            piecePaint.setColor(Color.argb(200, 255, 255, 255));
            piecePaint.setStyle(Paint.Style.STROKE);
            piecePaint.setStrokeWidth(4);
        }

        void setPiecePosition(float position) {
            piecePosition = position;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float size = Math.min(w * PIECE_SIZE, h * 0.8f);
            float top = (h - size) / 2;
            float travel = w - size;
            // Gap and piece are plain squares, the piece only an outline; Captcha cuts a shaped
            // piece out of the picture itself.
            canvas.drawRect(new RectF(gapPosition * travel, top, gapPosition * travel + size, top + size), gapPaint);
            canvas.drawRect(new RectF(piecePosition * travel, top, piecePosition * travel + size, top + size), piecePaint);
        }
    }
}
