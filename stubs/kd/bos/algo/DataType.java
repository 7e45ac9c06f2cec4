// Stand-in for the platform: the type of a data set column, with its H2 column type.
package kd.bos.algo;

public class DataType {

    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType BigDecimalType = new DataType(SqlEngine.DECIMAL);

    private final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }
}
