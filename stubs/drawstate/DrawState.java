// Stands in for the Live2D runtime: per-frame state of one draw data (a mesh): its points before
// and after the parent deformer, draw order and opacities.
package drawstate;

public class DrawState {
    public int partsIndex;
    /** The owning part's opacity, set by ModelContext.draw. */
    public float opacity = 1;
    public float localOpacity = 1;
    public boolean hidden;
    public int drawOrder;
    public int parentIndex = -2;
    public float[] localPoints;
    public float[] points;

    public boolean isHidden() {
        return hidden;
    }

    public boolean isVisible() {
        return localOpacity > 0;
    }
}
