package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * Stand-in for the chart library's pie chart (not served here). It draws the data set's slices in
 * its colours, each in proportion to its entry's value, with the value written on the slice
 * through the data's formatter; a hole in the middle when enabled; and animateY grows the slices.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadiusPercent = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadiusPercent = 55f;
    private boolean drawCenterText = true;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private int entryLabelColor = Color.WHITE;
    private final float[] extraOffsets = new float[4];
    private float phase = 1f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Shows each value as its share of the total, in percent, rather than as given. */
    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
    }

    public void setHoleRadius(float percent) {
        this.holeRadiusPercent = percent;
    }

    public void setTransparentCircleColor(int color) {
        this.transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        this.transparentCircleAlpha = alpha;
    }

    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadiusPercent = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        // Stored only: this stub handles no touch, so the pie never turns by drag, as the
        // library's does when rotation is enabled.
        this.rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }

    /** Space kept free around the pie, in dp: left, top, right, bottom. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    /** This chart has no highlighted slice to keep; null, as the callers pass, clears them. */
    public void highlightValues(Object[] highlights) {
        // The highlights are ignored, unlike the library, which draws the given slices highlighted
        // and clears them on null.
        invalidate();
    }

    /** Grows the slices from nothing to their full sweep over the duration. */
    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = easing.ease((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.start();
    }

    private float total() {
        float total = 0f;
        for (int i = 0; i < data.getDataSet().getValues().size(); i++) {
            total += Math.abs(data.getDataSet().getValues().get(i).getValue());
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The legend, description, entry labels and centre text are never drawn here, though the
        // library draws them when enabled.
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float left = extraOffsets[0] * density, top = extraOffsets[1] * density;
        float width = getWidth() - left - extraOffsets[2] * density;
        float height = getHeight() - top - extraOffsets[3] * density;
        float radius = Math.min(width, height) / 2f;
        float cx = left + width / 2f, cy = top + height / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        PieDataSet set = data.getDataSet();
        float total = total();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * density);
        float start = rotationAngle;
        for (int i = 0; i < set.getValues().size(); i++) {
            float value = set.getValues().get(i).getValue();
            // Each slice sweeps its share of the circle, grown by the animation's phase.
            float sweep = total == 0f ? 0f : Math.abs(value) / total * 360f * phase;
            paint.setColor(set.getColor(i));
            float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0f;
            canvas.drawArc(oval, start + space / 2f, sweep - space, true, paint);
            if (usePercentValues && total != 0f) {
                value = value / total * 100f;
            }
            double middle = Math.toRadians(start + sweep / 2f);
            float textRadius = drawHole ? radius * (1f + holeRadiusPercent / 100f) / 2f : radius * 0.65f;
            paint.setColor(data.getValueTextColor());
            canvas.drawText(data.formatValue(value), cx + (float) (textRadius * Math.cos(middle)),
                    cy + (float) (textRadius * Math.sin(middle)), paint);
            start += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadiusPercent / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);
        }
    }
}
