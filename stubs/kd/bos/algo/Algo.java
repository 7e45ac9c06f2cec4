// Stand-in for the platform: creates data sets from rows in memory, as H2 tables.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /**
     * One data set holding the rows of all inputs, which share the first input's row meta.
     */
    public DataSet createDataSet(Input[] inputs) {
        RowMeta rowMeta = ((CollectionInput) inputs[0]).getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(((CollectionInput) input).getRows());
        }
        return new DataSet(SqlEngine.createTable(Arrays.asList(rowMeta.getFieldNames()),
                Arrays.asList(rowMeta.getSqlTypes()), rows));
    }
}
