/*
 * Stand-in for the platform API, used only to build and run these services here.
 * The rows of one query, read in full before the connection closed; close() has nothing to free.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Row> rows;

    public DataSet(String[] fieldNames, List<Row> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
