/*
 * Holds one chart line's points and drawing style; ChartView reads these package-private fields
 * directly to compute bounds and to draw.
 */
package com.elvaza.kate.chartview;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * One line of a ChartView: its points in x order, colour, width and optional point marks.
 */
public class LinearSeries {
    final ArrayList<LinearPoint> points = new ArrayList<>();
    int lineColor = Color.BLACK;
    int lineWidth = 2;
    /**
     * Point marks are off by default, and pointRadius is used only while drawPoint is set.
     */
    boolean drawPoint;
    int pointRadius;

    public static class LinearPoint {
        final double x, y;

        public LinearPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }

    public void setDrawPoint(boolean draw, int radius) {
        drawPoint = draw;
        pointRadius = radius;
    }

    /**
     * Points are joined in the order they are added; nothing here sorts them by x.
     */
    public void addPoint(LinearPoint point) {
        points.add(point);
    }
}
