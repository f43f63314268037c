package jp.telvifen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the engine stand-in's model format (see binary.DataReader), one piece per call. */
public class ModelBytes {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public ModelBytes(int version) throws IOException {
        // The version comes first, as DataReader's constructor reads it before any object.
        out.writeInt(version);
    }

    public ModelBytes tag(int tag) throws IOException {
        out.writeByte(tag);
        return this;
    }

    public ModelBytes id(int tag, String name) throws IOException {
        // A null name writes tag 0, which reads back as null.
        if (name == null) return tag(0);
        tag(tag).out.writeUTF(name);
        return this;
    }

    /**
     * The caller must then write exactly count objects.
     */
    public ModelBytes list(int count) throws IOException {
        tag(6).out.writeInt(count);
        return this;
    }

    /**
     * This writes a raw int with no tag, for fields a type reads directly.
     */
    public ModelBytes num(int v) throws IOException {
        out.writeInt(v);
        return this;
    }

    public ModelBytes f(float... values) throws IOException {
        for (float v : values) out.writeFloat(v);
        return this;
    }

    /**
     * This writes a count and the values with no tag. Callers add tag(7) where an object is read.
     */
    public ModelBytes floats(float... values) throws IOException {
        return num(values.length).f(values);
    }

    public ModelBytes ints(int... values) throws IOException {
        tag(8).num(values.length);
        for (int v : values) num(v);
        return this;
    }

    public ModelBytes bool(boolean v) throws IOException {
        out.writeBoolean(v);
        return this;
    }

    /** A base data header: type tag (12 affine, 13 box grid), id and parent id. */
    public ModelBytes base(int type, String id, String parent) throws IOException {
        // Tags follow DataReader.TYPES from 10: 10 model, 11 parts, 12 affine, 13 box grid, 14
        // mesh, 15 binding, 16 transform, 18 parameter set, 19 parameter.
        return tag(type).id(2, id).id(2, parent);
    }

    /** A binding: parameter names, then one pivot array per parameter. */
    public ModelBytes binding(String[] params, float[]... pivots) throws IOException {
        tag(15).list(params.length);
        for (String p : params) id(5, p);
        list(pivots.length);
        for (float[] p : pivots) tag(7).floats(p);
        return this;
    }

    /** An affine's keyed transforms {offsetX, offsetY, scaleX, scaleY, rotation, flipX, flipY}, opacity 1. */
    public ModelBytes transforms(float[]... keys) throws IOException {
        list(keys.length);
        // Tag 16 is read as a TransformState: five floats, then flipX and flipY, where any nonzero
        // value means true.
        for (float[] t : keys) tag(16).f(t[0], t[1], t[2], t[3], t[4]).bool(t[5] != 0).bool(t[6] != 0);
        // The opacity keys follow untagged, one per transform.
        return ones(keys.length);
    }

    /** Opacity keys, all 1. */
    public ModelBytes ones(int count) throws IOException {
        num(count);
        for (int i = 0; i < count; i++) f(1);
        return this;
    }

    /** A mesh of one key under a parent, unbound, with draw order, uvs and triangle indices. */
    public ModelBytes mesh(String id, String parent, int drawOrder, float[] points, int... indices) throws IOException {
        tag(14).id(3, id).id(2, parent).num(0).binding(new String[0]).list(1).tag(7).floats(points);
        return ints(drawOrder).ones(1).floats(points).ints(indices);
    }

    /** Model header: parameter definitions {name, min, max, default}, then the parts list follows. */
    public ModelBytes model(Object... defs) throws IOException {
        // defs.length must be a multiple of four, or the loop reads past the end.
        tag(10).tag(18).list(defs.length / 4);
        for (int i = 0; i < defs.length; i += 4) {
            // The casts need Float: an int literal boxes as Integer and fails, so write -30f, not
            // -30.
            tag(19).id(5, (String) defs[i]).f((Float) defs[i + 1], (Float) defs[i + 2], (Float) defs[i + 3]);
        }
        return this;
    }

    /** Loads the bytes as a model and builds a context over it, as the engine does. */
    public ModelContext load() {
        // update() runs once here, and tests still call updateContexts() before reading states or
        // drawing.
        ModelContext ctx = new ModelContext(model.ModelImpl.create(toBytes()));
        ctx.update();
        return ctx;
    }

    public byte[] toBytes() {
        return bytes.toByteArray();
    }
}
