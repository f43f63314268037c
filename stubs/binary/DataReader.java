// Stands in for the Live2D runtime: reads the stand-in's own compact model format (big-endian):
// an int version, then typed objects. Object tags: 0 null, 1 string, 2 ParamId, 3 DrawId,
// 4 PartsId, 5 ParamRef, 6 list (int count, objects), 7 float[] and 8 int[] (int count, values),
// 10 and up one of TYPES, which reads its own fields.
package binary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import ids.DrawId;
import ids.ParamId;
import ids.ParamRef;
import ids.PartsId;
import jp.telvifen.base.BDAffineData;
import jp.telvifen.base.BDBoxGridData;
import jp.telvifen.base.TransformState;
import jp.telvifen.draw.MeshData;
import jp.telvifen.io.DataLoadable;
import jp.telvifen.loader.PartsRecord;
import jp.telvifen.model.ModelImpl;
import jp.telvifen.model.PartsData;
import jp.telvifen.param.ParamBinding;
import jp.telvifen.param.ParamDefFloat;
import jp.telvifen.param.ParamDefSet;

public class DataReader {
    static final Class[] TYPES = {ModelImpl.class, PartsData.class, BDAffineData.class, BDBoxGridData.class,
            MeshData.class, ParamBinding.class, TransformState.class, PartsRecord.class,
            ParamDefSet.class, ParamDefFloat.class};
    private final DataInputStream in;
    private final int version;

    public DataReader(byte[] data) throws IOException {
        in = new DataInputStream(new ByteArrayInputStream(data));
        version = in.readInt();
    }

    public int getVersion() {
        return version;
    }

    public Object readObject() throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return in.readUTF();
            case 2: return ParamId.get(in.readUTF());
            case 3: return DrawId.get(in.readUTF());
            case 4: return PartsId.get(in.readUTF());
            case 5: return ParamRef.get(in.readUTF());
            case 6:
                int n = in.readInt();
                ArrayList list = new ArrayList(n);
                for (int i = 0; i < n; i++) list.add(readObject());
                return list;
            case 7: return readFloats();
            case 8:
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return ints;
        }
        if (tag < 10 || tag >= 10 + TYPES.length) throw new IOException("unknown object tag " + tag);
        try {
            DataLoadable o = (DataLoadable) TYPES[tag - 10].newInstance();
            o.read(this);
            return o;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public float[] readFloats() throws IOException {
        float[] f = new float[in.readInt()];
        for (int i = 0; i < f.length; i++) f[i] = in.readFloat();
        return f;
    }
}
