// Stands in for the Live2D framework: a 2D scale-and-translate matrix. Each operation applies
// after the ones before it: x' = scaleX * x + translateX.
package framework;

public class ViewMatrix {
    protected float scaleX = 1, scaleY = 1, translateX, translateY;

    public void reset() {
        scaleX = scaleY = 1;
        translateX = translateY = 0;
    }

    public void translate(float x, float y) {
        translateX += x;
        translateY += y;
    }

    public void scale(float x, float y) {
        scaleX *= x;
        scaleY *= y;
        translateX *= x;
        translateY *= y;
    }

    public float transformX(float x) {
        return scaleX * x + translateX;
    }

    public float transformY(float y) {
        return scaleY * y + translateY;
    }
}
