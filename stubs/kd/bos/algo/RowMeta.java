// Stand-in for the platform: the column names and types of a data set.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final String[] fieldNames;
    private final String[] sqlTypes;

    RowMeta(List<String> fieldNames, List<String> sqlTypes) {
        this.fieldNames = fieldNames.toArray(new String[0]);
        this.sqlTypes = sqlTypes.toArray(new String[0]);
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /**
     * The H2 column type of each field, in field order.
     */
    public String[] getSqlTypes() {
        return sqlTypes.clone();
    }
}
