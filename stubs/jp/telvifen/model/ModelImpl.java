// Stands in for the Live2D runtime: the loaded model data, its parameter definitions and parts.
// Model coordinates are in model units, about one unit for a whole character.
package jp.telvifen.model;

import java.io.IOException;
import java.util.ArrayList;

import binary.DataReader;
import jp.telvifen.io.DataLoadable;
import jp.telvifen.param.ParamDefSet;

public class ModelImpl implements DataLoadable {
    ParamDefSet paramDefSet;
    ArrayList partsList;

    @Override
    public void read(DataReader reader) throws IOException {
        paramDefSet = (ParamDefSet) reader.readObject();
        partsList = (ArrayList) reader.readObject();
    }

    public ParamDefSet getParamDefSet() {
        return paramDefSet;
    }

    public ArrayList getPartsList() {
        return partsList;
    }
}
