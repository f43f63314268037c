// Stands in for the Live2D framework: a polled pointer position in view coordinates.
package framework;

public interface TouchInput {
    void update();

    float getX();

    float getY();
}
