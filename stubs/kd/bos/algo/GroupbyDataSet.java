// Stand-in for the platform: a group-by over a data set, finished into a new one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groups;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groups) {
        this.source = source;
        this.groups = groups;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /**
     * The group columns and one sum per summed column; text columns are summed as numbers.
     */
    public DataSet finish() {
        RowMeta rowMeta = source.getRowMeta();
        List<String> names = Arrays.asList(rowMeta.getFieldNames());
        StringBuilder columns = new StringBuilder(DataSet.columns("", groups));
        for (String sum : sums) {
            String type = rowMeta.getSqlTypes()[names.indexOf(sum)];
            String column = "VARCHAR".equals(type) ? "CAST(" + SqlEngine.quote(sum) + " AS " + SqlEngine.DECIMAL + ")" : SqlEngine.quote(sum);
            columns.append(columns.length() == 0 ? "" : ", ").append("SUM(").append(column).append(") AS ").append(SqlEngine.quote(sum));
        }
        String groupBy = groups.length == 0 ? "" : " GROUP BY " + String.join(", ", Arrays.stream(groups).map(SqlEngine::quote).toArray(String[]::new));
        return source.select(columns.toString(), groupBy);
    }
}
