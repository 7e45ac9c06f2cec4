// Stand-in for the platform: makes the row meta of an in-memory data set.
package kd.bos.algo;

import java.util.Arrays;
import java.util.stream.Collectors;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(Arrays.asList(fieldNames),
                Arrays.stream(dataTypes).map(DataType::getSqlType).collect(Collectors.toList()));
    }
}
