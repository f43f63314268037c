/*
 * Reads one parts entry from a stream: its parts id, followed by two lists stored as objects.
 */
package jp.telvifen.loader;

import ids.PartsId;
import binary.DataReader;

import java.io.IOException;
import java.util.ArrayList;

import jp.telvifen.io.DataLoadable;

public class PartsRecord implements DataLoadable {
    /**
     * Counts every instance constructed, across all readers.
     */
    static int instanceCount = 0;
    PartsId partsId = null;
    ArrayList childIds = null;
    ArrayList partIds = null;

    public PartsRecord() {
        PartsRecord.instanceCount++;
    }

    @Override
    public void read(DataReader reader) throws IOException {
        this.partsId = (PartsId) reader.readObject();
        // Stream order matters here: partIds is read before childIds.
        this.partIds = (ArrayList) reader.readObject();
        this.childIds = (ArrayList) reader.readObject();
    }

}
