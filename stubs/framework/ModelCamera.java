// Stands in for the Live2D framework: the view's camera, a matrix over a view rectangle, with
// zoom limits and the logical area it may show.
package framework;

public class ModelCamera extends ViewMatrix {
    private float left, right, bottom, top;
    private float maxScale, minScale;
    private float maxLeft, maxRight, maxBottom, maxTop;

    public void setMaxScale(float scale) {
        maxScale = scale;
    }

    public void setMinScale(float scale) {
        minScale = scale;
    }

    public void setLogicalBounds(float left, float right, float bottom, float top) {
        maxLeft = left;
        maxRight = right;
        maxBottom = bottom;
        maxTop = top;
    }

    public void setViewRect(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getTop() {
        return top;
    }

    /** Maps a point back through the camera matrix. */
    public float invertX(float x) {
        return (x - translateX) / scaleX;
    }

    public float invertY(float y) {
        return (y - translateY) / scaleY;
    }
}
