// Stands in for the Live2D runtime: a model read from the stand-in's format and drawn with GL10.
// The file holds, after the version: the model data, a list of hit areas (name, then
// {x0, y0, x1, y1} in model units) and whether the character is female.
package model;

import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import binary.DataReader;
import jp.telvifen.ALive2DModel;
import render.Renderer;

public class ModelImpl extends ALive2DModel {
    private final int[] textures = new int[4];
    private ArrayList hitAreas;
    private boolean female;

    public static ALive2DModel create(byte[] data) {
        try {
            DataReader reader = new DataReader(data);
            ModelImpl model = new ModelImpl();
            model.init((jp.telvifen.model.ModelImpl) reader.readObject(), reader.getVersion());
            model.hitAreas = (ArrayList) reader.readObject();
            model.female = reader.readBoolean();
            return model;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("bad model data", e);
        }
    }

    public void bindTexture(int slot, int texture) {
        textures[slot] = texture;
    }

    /** Area {x0, y0, x1, y1} of the named hit area in model units, or null. */
    public float[] getHitArea(String name) {
        int i = hitAreas.indexOf(name);
        return i < 0 ? null : (float[]) hitAreas.get(i + 1);
    }

    public boolean isFemale() {
        return female;
    }

    public void draw(GL10 gl) {
        modelContext.draw(new Renderer(gl, textures));
    }
}
