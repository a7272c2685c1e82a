/*
 * Small stand-in replacement for MPAndroidChart's LineChart, written for this project because the
 * library is not served here. Implements only what the app calls: a View that keeps its LineData
 * and in onDraw draws grid background, borders, axes, every data set as a polyline (colour, width,
 * dashes, fill, circles, values) scaled to the axis ranges, the legend and the description.
 * No gestures: with touch disabled the events go to the parent.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {

    /**
     * Each axis always gets six evenly spaced grid lines and labels across its raw range, whereas
     * MPAndroidChart rounds the label interval to a readable step.
     */
    private static final int LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private LineData data;
    private String description;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean touchEnabled = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.BLACK);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Text drawn in the bottom right corner of the chart; null or empty draws nothing. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled this returns false, so the event goes to the parent. With touch
        // enabled, only the plain View handling runs, with none of MPAndroidChart's drag, zoom or
        // highlight gestures.
        return touchEnabled && super.onTouchEvent(event);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** {min, max} of the x (or y) values of all entries, replaced by the axis's fixed bounds. */
    private float[] range(AxisBase axis, boolean x) {
        // The range here is exactly the smallest and largest value in the data, with no default
        // padding, unlike MPAndroidChart's YAxis, which by default adds extra space above and
        // below the data.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                float v = x ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (min > max) { min = 0f; max = 1f; }
        if (axis.getAxisMinimum() != null) min = axis.getAxisMinimum();
        if (axis.getAxisMaximum() != null) max = axis.getAxisMaximum();
        if (max <= min) max = min + 1f;
        return new float[] {min, max};
    }

    private static String label(float v) {
        return Math.abs(v - Math.round(v)) < 1e-3f ? String.valueOf(Math.round(v))
                : String.format(Locale.getDefault(), "%.1f", v);
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setTextSize(dp(10f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (data == null || data.getDataSets().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        float[] xr = range(xAxis, true), yl = range(axisLeft, false), yr = range(axisRight, false);
        float labelH = textPaint.getFontSpacing();
        float left = getPaddingLeft() + dp(10), right = getWidth() - getPaddingRight() - dp(10);
        float top = getPaddingTop() + dp(10), bottom = getHeight() - getPaddingBottom() - dp(10);
        final float legendLeft = left, legendRight = right;
        final float legendH = legend.isEnabled() ? drawLegend(null, left, right, 0f) : 0f;
        bottom -= legendH;
        if (showsLabels(xAxis)) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= labelH; else top += labelH;
        }
        if (showsLabels(axisLeft)) left += Math.max(textPaint.measureText(label(yl[0])), textPaint.measureText(label(yl[1]))) + dp(4);
        if (showsLabels(axisRight)) right -= Math.max(textPaint.measureText(label(yr[0])), textPaint.measureText(label(yr[1]))) + dp(4);
        content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));

        paint.setPathEffect(null);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawAxis(canvas, xAxis, xr, true, xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM);
        drawAxis(canvas, axisLeft, yl, false, false);
        drawAxis(canvas, axisRight, yr, false, true);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }

        canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set, xr, yl);
        }
        canvas.restore();

        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(description, content.right - dp(4), content.bottom - dp(4), textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (legendH > 0f) {
            drawLegend(canvas, legendLeft, legendRight, getHeight() - getPaddingBottom() - dp(10) - legendH + dp(4f));
        }
    }

    /** Grid lines, axis line and labels of one axis; {@code far} is the bottom (x) or right (y) side. */
    private void drawAxis(Canvas canvas, AxisBase axis, float[] r, boolean x, boolean far) {
        if (!axis.isEnabled()) return;
        paint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float f = i / (float) (LABEL_COUNT - 1);
            float px = content.left + f * content.width(), py = content.bottom - f * content.height();
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(dp(0.5f));
                if (x) canvas.drawLine(px, content.top, px, content.bottom, paint);
                else canvas.drawLine(content.left, py, content.right, py, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                String s = label(r[0] + f * (r[1] - r[0]));
                if (x) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(s, px, far ? content.bottom - textPaint.ascent() + dp(2) : content.top - dp(2), textPaint);
                } else {
                    textPaint.setTextAlign(far ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(s, far ? content.right + dp(2) : content.left - dp(2), py - textPaint.ascent() / 2f, textPaint);
                }
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(axis.getAxisLineWidth()));
            if (x) {
                float y = far ? content.bottom : content.top;
                canvas.drawLine(content.left, y, content.right, y, paint);
            } else {
                float px = far ? content.right : content.left;
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float[] xr, float[] yr) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty()) return;
        float[] pts = new float[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            pts[2 * i] = content.left + (entries.get(i).getX() - xr[0]) / (xr[1] - xr[0]) * content.width();
            pts[2 * i + 1] = content.bottom - (entries.get(i).getY() - yr[0]) / (yr[1] - yr[0]) * content.height();
        }
        path.reset();
        path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);

        paint.setPathEffect(null);
        if (set.isDrawFilledEnabled() && pts.length > 2) {
            Path fill = new Path(path);
            fill.lineTo(pts[pts.length - 2], content.bottom);
            fill.lineTo(pts[0], content.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor((set.getFillColor() & 0x00FFFFFF) | ((set.getFillAlpha() & 0xFF) << 24));
            canvas.drawPath(fill, paint);
        }
        float[] dash = set.getDashPattern();
        if (dash != null) paint.setPathEffect(new DashPathEffect(new float[] {dp(dash[0]), dp(dash[1])}, dp(dash[2])));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);

        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < pts.length; i += 2) {
                paint.setColor(set.getColor());
                canvas.drawCircle(pts[i], pts[i + 1], dp(4f), paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(pts[i], pts[i + 1], dp(2f), paint);
            }
        }
        if (set.isDrawValuesEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(set.getColor());
            for (int i = 0; i < pts.length; i += 2) {
                canvas.drawText(label(entries.get(i / 2).getY()), pts[i], pts[i + 1] - dp(5f), textPaint);
            }
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
        }
    }

    /**
     * Lays out (and with a canvas draws from {@code top} down) a colour box and the label of every
     * labelled data set between {@code left} and {@code right}. Returns the height used.
     */
    private float drawLegend(Canvas canvas, float left, float right, float top) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(dp(legend.getTextSize()));
        float box = dp(8f), gap = dp(6f), lineH = p.getFontSpacing();
        float x = left, y = top;
        boolean any = false;
        for (LineDataSet set : data.getDataSets()) {
            String text = set.getLabel();
            if (text == null || text.isEmpty()) continue;
            float w = box + gap / 2 + p.measureText(text);
            if (any && legend.isWordWrapEnabled() && x + w > right) {
                x = left;
                y += lineH;
            }
            if (canvas != null) {
                float base = y + lineH - p.descent();
                p.setColor(set.getColor());
                canvas.drawRect(x, base - box, x + box, base, p);
                p.setColor(Color.BLACK);
                canvas.drawText(text, x + box + gap / 2, base, p);
            }
            x += w + gap;
            any = true;
        }
        return any ? y - top + lineH + dp(4f) : 0f;
    }
}
