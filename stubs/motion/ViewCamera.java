// Stands in for the Live2D framework's drag manager: a point that eases toward the touch target
// by a quarter of the remaining distance on each update.
package motion;

import framework.TouchInput;

public class ViewCamera implements TouchInput {
    private float targetX, targetY, x, y;

    public void setTarget(float x, float y) {
        targetX = x;
        targetY = y;
    }

    @Override
    public void update() {
        x += (targetX - x) * 0.25f;
        y += (targetY - y) * 0.25f;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }
}
