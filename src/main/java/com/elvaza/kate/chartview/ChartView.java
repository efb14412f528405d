/*
 * Draws a line chart in a ViewGroup that also holds two LinearLayouts of axis labels. Every setter
 * stores its input and calls update. update recomputes the data bounds over all series, refills
 * both label rows from their adapters and invalidates. onMeasure and onLayout place the left
 * labels in a column labelSize wide and the bottom labels in a row labelSize tall. onDraw maps
 * each point into the remaining area using the bounds from update.
 */
package com.elvaza.kate.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart: the series are drawn with Canvas lines over a grid; value labels stand on the left
 * and the labels of the x positions under the chart. Grid lines "vertical" divide the value axis,
 * "horizontal" the x axis.
 */
public class ChartView extends ViewGroup {
    private final ArrayList<LinearSeries> series = new ArrayList<>();
    private final LinearLayout leftLabels, bottomLabels;
    private LabelAdapter leftAdapter, bottomAdapter;
    private List<String> bottomItems;
    private int gridLinesVertical, gridLinesHorizontal;
    private final int labelSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by update and read by onDraw. After update, max exceeds min on both axes, so the scaling
     * in onDraw never divides by zero.
     */
    private double minX, maxX, minY, maxY;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this call the grid and the lines would not
        // be drawn.
        setWillNotDraw(false);
        // 40 dp in pixels. It sets the width of the left label column and the height of the bottom
        // row, and it is the base of the plot margins in onDraw.
        labelSize = (int) (40 * getResources().getDisplayMetrics().density);
        leftLabels = new LinearLayout(context);
        leftLabels.setOrientation(LinearLayout.VERTICAL);
        bottomLabels = new LinearLayout(context);
        addView(leftLabels);
        addView(bottomLabels);
    }

    public void clearSeries() {
        series.clear();
        update();
    }

    public void addSeries(LinearSeries s) {
        series.add(s);
        update();
    }

    public void setGridLinesVertical(int count) {
        // Negative counts clamp to 0, which still leaves the two edge lines and two labels.
        gridLinesVertical = Math.max(count, 0);
        update();
    }

    public void setGridLinesHorizontal(int count) {
        gridLinesHorizontal = Math.max(count, 0);
        update();
    }

    public void setLeftLabelAdapter(LabelAdapter adapter) {
        leftAdapter = adapter;
        update();
    }

    /**
     * items are the texts of the x positions, one per point; the labels take those at the grid.
     */
    public void setBottomLabelAdapter(LabelAdapter adapter, ArrayList<String> items) {
        bottomAdapter = adapter;
        bottomItems = items;
        update();
    }

    public void onOrientationChanged() {
        update();
        requestLayout();
    }

    private void update() {
        // The bounds start inverted so the first point sets them. If no series has a point they
        // stay inverted, and the next check resets all four to 0.
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (LinearSeries s : series)
            for (LinearSeries.LinearPoint p : s.points) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        if (minX > maxX)
            minX = maxX = minY = maxY = 0;
        // The value axis always includes 0, so positive data is drawn from a zero baseline.
        // Example: y values 3 and 5 give minY 0 and maxY 5.
        minY = Math.min(minY, 0);
        // A flat range is widened by 1. Example: with no points both axes run from 0 to 1.
        if (maxY == minY)
            maxY = minY + 1;
        if (maxX == minX)
            maxX = minX + 1;
        // count is the inner grid lines plus the two edges, which gives one label per drawn grid
        // line.
        fillLabels(leftLabels, leftAdapter, gridLinesVertical + 2, minY, maxY, null);
        fillLabels(bottomLabels, bottomAdapter, gridLinesHorizontal + 2, minX, maxX, bottomItems);
        invalidate();
    }

    private void fillLabels(LinearLayout layout, LabelAdapter adapter, int count, double from, double to, List<String> items) {
        layout.removeAllViews();
        if (adapter == null)
            return;
        double[] values = new double[count];
        ArrayList<String> texts = items != null ? new ArrayList<String>() : null;
        for (int i = 0; i < count; ++i) {
            // Evenly spaced values from one end of the axis to the other. Example: count 4, from 0
            // to 6 gives 0, 2, 4, 6.
            values[i] = from + (to - from) * i / Math.max(count - 1, 1);
            // Each grid position takes the item at its proportional index, rounded. Example: 10
            // items and count 4 pick indices 0, 3, 6, 9. An empty items list leaves texts empty
            // rather than null.
            if (texts != null && !items.isEmpty())
                texts.add(items.get((int) Math.round((items.size() - 1) * (double) i / Math.max(count - 1, 1))));
        }
        adapter.setValues(values, texts);
        boolean vertical = layout == leftLabels;
        for (int i = 0; i < count; ++i) {
            // The left column fills from the top, so it asks for the highest value first. Zero
            // size with weight 1 spreads the labels evenly along the row or column.
            View label = adapter.getView(vertical ? count - 1 - i : i, null, layout);
            layout.addView(label, vertical ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1)
                    : new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        // The children get exact sizes that match onLayout: the left column spans the height less
        // the bottom row, and the bottom row spans the width less the left column.
        leftLabels.measure(MeasureSpec.makeMeasureSpec(labelSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(h - labelSize, 0), MeasureSpec.EXACTLY));
        bottomLabels.measure(MeasureSpec.makeMeasureSpec(Math.max(w - labelSize, 0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        leftLabels.layout(0, 0, labelSize, b - t - labelSize);
        bottomLabels.layout(labelSize, b - t - labelSize, r - l, b - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The plot area starts after the label column and ends above the label row, with a margin
        // of a quarter of labelSize at the top and right.
        float left = labelSize, top = labelSize / 4f, right = getWidth() - labelSize / 4f, bottom = getHeight() - labelSize;
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        for (int i = 0; i <= gridLinesVertical + 1; ++i) {
            // gridLinesVertical + 2 horizontal lines, evenly spaced from the bottom edge to the
            // top edge of the plot area.
            float y = bottom - (bottom - top) * i / (gridLinesVertical + 1);
            canvas.drawLine(left, y, right, y, paint);
        }
        for (int i = 0; i <= gridLinesHorizontal + 1; ++i) {
            float x = left + (right - left) * i / (gridLinesHorizontal + 1);
            canvas.drawLine(x, top, x, bottom, paint);
        }
        for (LinearSeries s : series) {
            paint.setColor(s.lineColor);
            paint.setStrokeWidth(s.lineWidth);
            float px = 0, py = 0;
            for (int i = 0; i < s.points.size(); ++i) {
                LinearSeries.LinearPoint p = s.points.get(i);
                // Linear mapping from data to pixels, with y flipped because canvas y grows
                // downward. Example: minY 0, maxY 5, top 10, bottom 110 puts y 5 at 10 and y 0 at
                // 110.
                float x = (float) (left + (right - left) * (p.x - minX) / (maxX - minX));
                float y = (float) (bottom - (bottom - top) * (p.y - minY) / (maxY - minY));
                // Each point after the first is joined to the one before it, so the line follows
                // list order, not x order.
                if (i > 0)
                    canvas.drawLine(px, py, x, y, paint);
                if (s.drawPoint)
                    canvas.drawCircle(x, y, s.pointRadius, paint);
                px = x;
                py = y;
            }
        }
    }
}
