// Stands in for the Live2D runtime: a loaded model with its per-frame context. Version 11 and
// later model files use the 2.1 draw method.
package jp.telvifen;

import ids.ParamRef;
import jp.telvifen.model.ModelImpl;

public abstract class ALive2DModel {
    public enum ModelDrawMethodVersion {
        DRAW_2_0, DRAW_2_1
    }

    protected ModelImpl modelImpl;
    protected ModelContext modelContext;
    protected ModelDrawMethodVersion drawMethodVersion;

    protected void init(ModelImpl impl, int version) {
        modelImpl = impl;
        drawMethodVersion = version >= 11 ? ModelDrawMethodVersion.DRAW_2_1 : ModelDrawMethodVersion.DRAW_2_0;
        modelContext = new ModelContext(this);
        modelContext.update();
    }

    public ModelImpl getModelImpl() {
        return modelImpl;
    }

    public ModelDrawMethodVersion getModelDrawMethodVersion() {
        return drawMethodVersion;
    }

    public void setParamFloat(String id, float value) {
        modelContext.setValue(modelContext.getOrAddParam(ParamRef.get(id)), value);
    }

    public float getParamFloat(String id) {
        return modelContext.getValue(modelContext.getOrAddParam(ParamRef.get(id)));
    }

    /** Recomputes deformers and meshes from the current parameter values. */
    public void update() {
        modelContext.updateContexts();
    }
}
