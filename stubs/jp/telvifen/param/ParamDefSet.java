// Stands in for the Live2D runtime: the model's list of parameter definitions.
package jp.telvifen.param;

import java.io.IOException;
import java.util.ArrayList;

import binary.DataReader;
import jp.telvifen.io.DataLoadable;

public class ParamDefSet implements DataLoadable {
    ArrayList paramDefList;

    @Override
    public void read(DataReader reader) throws IOException {
        paramDefList = (ArrayList) reader.readObject();
    }

    public ArrayList getParamDefList() {
        return paramDefList;
    }
}
