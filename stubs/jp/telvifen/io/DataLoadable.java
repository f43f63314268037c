// Stands in for the Live2D runtime: an object the model reader fills from the stream.
package jp.telvifen.io;

import java.io.IOException;

import binary.DataReader;

public interface DataLoadable {
    void read(DataReader reader) throws IOException;
}
