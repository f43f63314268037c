// Stands in for the Live2D runtime: one parameter's default value and range, as stored in the model.
package jp.telvifen.param;

import java.io.IOException;

import binary.DataReader;
import ids.ParamRef;
import jp.telvifen.io.DataLoadable;

public class ParamDefFloat implements DataLoadable {
    ParamRef paramId;
    float minValue;
    float maxValue;
    float defaultValue;

    @Override
    public void read(DataReader reader) throws IOException {
        paramId = (ParamRef) reader.readObject();
        minValue = reader.readFloat();
        maxValue = reader.readFloat();
        defaultValue = reader.readFloat();
    }

    public ParamRef getParamId() {
        return paramId;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getDefaultValue() {
        return defaultValue;
    }
}
