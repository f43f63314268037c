// Stands in for the Live2D runtime: drawable data of a part, drawn in draw order 0 to 1000.
package jp.telvifen.draw;

import drawstate.DrawState;
import ids.DrawId;
import jp.telvifen.ModelContext;
import jp.telvifen.io.DataLoadable;
import render.Renderer;

public abstract class IDrawData implements DataLoadable {
    protected DrawId id;

    public static int getMinDrawOrder() {
        return 0;
    }

    public static int getMaxDrawOrder() {
        return 1000;
    }

    public DrawId getId() {
        return id;
    }

    public abstract DrawState createState(ModelContext context);

    public abstract void prepare(ModelContext context, DrawState state);

    public abstract void update(ModelContext context, DrawState state);

    public abstract int getDrawOrder(ModelContext context, DrawState state);

    public abstract void draw(Renderer renderer, ModelContext context, DrawState state);
}
