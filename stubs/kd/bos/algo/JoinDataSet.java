// Stand-in for the platform: an inner join of two data sets, finished into a new one.
package kd.bos.algo;

import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Each call replaces the key pair, so only the last condition holds, unlike the platform,
     * where chained on calls add conditions.
     */
    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        String columns = DataSet.columns("l.", leftFields)
                + (leftFields.length > 0 && rightFields.length > 0 ? ", " : "") + DataSet.columns("r.", rightFields);
        return new DataSet(SqlEngine.createTableAs("SELECT " + columns + " FROM " + left.getTable() + " l JOIN "
                + right.getTable() + " r ON l." + SqlEngine.quote(leftKey) + " = r." + SqlEngine.quote(rightKey), List.of()));
    }
}
