package com.teltario.aicam.aicam_android.Entity;

/**
 * One object-detection box of an OD entry, as the player's OD pipeline builds it: the box corners
 * in pixels of the 960x540 detection frame (kept as the text read from the OD file), its area (or,
 * for an interpolated step, the step number), its spans, its centre in pixels and in zoom percent
 * units, and the zoom that frames it.
 */
public class OdItem {
    private String id;
    private String startX;
    private String startY;
    private String endX;
    private String endY;
    private int intervalCount;
    private int spanX;
    private int spanY;
    private int centerPixelX;
    private int centerPixelY;
    private double centerX;
    private double centerY;
    private double zoomRange;

    public OdItem(String id, String startX, String startY, String endX, String endY, int intervalCount,
                  int spanX, int spanY, int centerPixelX, int centerPixelY, double centerX, double centerY,
                  double zoomRange) {
        this.id = id;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.intervalCount = intervalCount;
        this.spanX = spanX;
        this.spanY = spanY;
        this.centerPixelX = centerPixelX;
        this.centerPixelY = centerPixelY;
        this.centerX = centerX;
        this.centerY = centerY;
        this.zoomRange = zoomRange;
    }

    public String getId() {
        return id;
    }

    public String getStartX() {
        return startX;
    }

    public String getStartY() {
        return startY;
    }

    /** The end (right) x of the box. */
    public String getX() {
        return endX;
    }

    /** The end (bottom) y of the box. */
    public String getY() {
        return endY;
    }

    /** The box area, or the step number of an interpolated step. */
    public int getIntervalCount() {
        return intervalCount;
    }

    public int getSpanX() {
        return spanX;
    }

    public int getSpanY() {
        return spanY;
    }

    public int getCenterPixelX() {
        return centerPixelX;
    }

    public int getCenterPixelY() {
        return centerPixelY;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public double getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(double zoomRange) {
        this.zoomRange = zoomRange;
    }
}
