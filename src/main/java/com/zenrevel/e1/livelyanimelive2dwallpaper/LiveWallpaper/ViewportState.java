/*
 * Converts screen pixels into model view space. resize gives the camera a view rect two units wide
 * and twice the height-to-width ratio tall, and rebuilds a pixel-to-view matrix. computeBounds
 * sends the screen edges through both into the static bounds that ModelManager hands to each
 * character. The matrix and bounds are static, so the latest constructor or call sets them for
 * every reader.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper;

import framework.ModelCamera;
import framework.ViewMatrix;

public class ViewportState
{
    public static ViewMatrix modelMatrix;
    private ModelCamera projection;
    public static float maxLeft;
    public static float maxRight;
    public static float maxTop;
    public static float maxBottom;

    public ViewportState()
    {
        modelMatrix = new ViewMatrix();
        projection = new ModelCamera();
        projection.setMaxScale(1.5F);
        projection.setMinScale(0.3F);
        projection.setLogicalBounds(-1.5F, 1.5F, -2.0F, 2.0F);
    }

    public ModelCamera getCamera() {
        return this.projection;
    }

    public void computeBounds(int width, int height) {
        maxLeft = this.toViewX(0.0f);
        maxRight = this.toViewX(width);
        maxTop = this.toViewY(0.0f);
        maxBottom = this.toViewY(-height);
        new StringBuilder().append("maxL: ").append(maxLeft).append(" maxR: ").append(maxRight).append(" maxT: ").append(maxTop).append
                (" maxB: ").append(maxBottom);
    }

    public void resize(int width, int height) {
        // For example, 1080x1920 gives a ratio of 1.778, so y spans -1.778..1.778 while x spans
        // -1..1.
        float ratio = (float)height / (float)width;
        this.projection.setViewRect(-1.0F, 1.0F, -ratio, ratio);
        float viewWidth = Math.abs(-2.0F);
        modelMatrix.reset();
        modelMatrix.translate((float)(-width) / 2.0F, (float)height / 2.0F);
        modelMatrix.scale(viewWidth / (float)width, viewWidth / (float)width);
    }

    public float toViewX(float px) {
        float x = modelMatrix.transformX(px);
        return this.projection.invertX(x);
    }

    public float toViewY(float py) {
        float y = modelMatrix.transformY(py);
        return this.projection.invertY(y);
    }

}
