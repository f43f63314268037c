// Stands in for the Live2D runtime: a part, holding base data (deformers) and draw data.
package jp.telvifen.model;

import java.io.IOException;
import java.util.ArrayList;

import binary.DataReader;
import ids.PartsId;
import jp.telvifen.ModelContext;
import jp.telvifen.io.DataLoadable;

public class PartsData implements DataLoadable {
    PartsId id;
    ArrayList baseDataList;
    ArrayList drawDataList;

    @Override
    public void read(DataReader reader) throws IOException {
        id = (PartsId) reader.readObject();
        baseDataList = (ArrayList) reader.readObject();
        drawDataList = (ArrayList) reader.readObject();
    }

    public PartsId getId() {
        return id;
    }

    public ArrayList getBaseDataList() {
        return baseDataList;
    }

    public ArrayList getDrawDataList() {
        return drawDataList;
    }

    public PartsState createState(ModelContext context) {
        return new PartsState();
    }

    public static class PartsState {
        float opacity = 1;

        public float getOpacity() {
            return opacity;
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }
    }
}
