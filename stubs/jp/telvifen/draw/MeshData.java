// Stands in for the Live2D runtime: a textured triangle mesh. Its points, draw order and opacity
// are keyed on parameters; the blended points go through the parent deformer before drawing.
package jp.telvifen.draw;

import java.io.IOException;
import java.util.ArrayList;

import app.deform.Interpolator;
import binary.DataReader;
import datastate.DataState;
import drawstate.DrawState;
import ids.DrawId;
import ids.ParamId;
import jp.telvifen.ModelContext;
import jp.telvifen.param.ParamBinding;
import render.Renderer;

public class MeshData extends IDrawData {
    ParamId parentId;
    int textureSlot;
    ParamBinding binding;
    ArrayList keyedPoints;
    int[] drawOrders;
    float[] opacities;
    float[] uvs;
    short[] indices;

    @Override
    public void read(DataReader reader) throws IOException {
        id = (DrawId) reader.readObject();
        parentId = (ParamId) reader.readObject();
        textureSlot = reader.readInt();
        binding = (ParamBinding) reader.readObject();
        keyedPoints = (ArrayList) reader.readObject();
        drawOrders = (int[]) reader.readObject();
        opacities = reader.readFloats();
        uvs = reader.readFloats();
        int[] ints = (int[]) reader.readObject();
        indices = new short[ints.length];
        for (int i = 0; i < ints.length; i++) indices[i] = (short) ints[i];
    }

    @Override
    public DrawState createState(ModelContext context) {
        DrawState state = new DrawState();
        state.localPoints = new float[uvs.length];
        state.points = new float[uvs.length];
        return state;
    }

    @Override
    public void prepare(ModelContext context, DrawState state) {
        if (parentId != null && parentId != ParamId.root()) {
            if (state.parentIndex == -2) state.parentIndex = context.findDataIndex(parentId);
            state.hidden = state.parentIndex < 0 || !context.getDataState(state.parentIndex).isAvailable();
        }
        if (!binding.isValid(context)) return;
        boolean[] outside = new boolean[1];
        Interpolator.blendPoints(context, binding, outside, uvs.length / 2, keyedPoints, state.localPoints, 0, 2);
        state.drawOrder = Interpolator.interpolateInts(context, binding, outside, drawOrders);
        state.localOpacity = Interpolator.interpolateFloats(context, binding, outside, opacities);
    }

    @Override
    public void update(ModelContext context, DrawState state) {
        if (state.parentIndex < 0) {
            System.arraycopy(state.localPoints, 0, state.points, 0, state.points.length);
            return;
        }
        DataState parentState = context.getDataState(state.parentIndex);
        context.getData(state.parentIndex).transform(context, parentState, state.localPoints, state.points,
                uvs.length / 2, 0, 2);
    }

    @Override
    public int getDrawOrder(ModelContext context, DrawState state) {
        return state.drawOrder;
    }

    @Override
    public void draw(Renderer renderer, ModelContext context, DrawState state) {
        renderer.drawMesh(textureSlot, state.points, uvs, indices, state.opacity * state.localOpacity);
    }
}
