// Stand-in for the platform: a data set, held as an H2 table; each operation makes a new one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final String table;

    public DataSet(String table) {
        this.table = table;
    }

    /**
     * The H2 table holding the rows.
     */
    public String getTable() {
        return table;
    }

    public RowMeta getRowMeta() {
        SqlEngine.Result result = SqlEngine.select("SELECT * FROM " + table + " LIMIT 0", List.of());
        return new RowMeta(result.labels, result.types);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /**
     * Replaces each named column by its expression, or adds it when absent. Every expression
     * reads the columns as they were before.
     */
    public DataSet updateFields(String[] fields, String[] expressions) {
        List<String> names = Arrays.asList(getRowMeta().getFieldNames());
        List<String> columns = new ArrayList<>();
        for (String name : names) {
            int index = Arrays.asList(fields).indexOf(name);
            columns.add(index < 0 ? SqlEngine.quote(name) : "(" + expressions[index] + ") AS " + SqlEngine.quote(name));
        }
        for (int i = 0; i < fields.length; i++) {
            if (!names.contains(fields[i])) {
                columns.add("(" + expressions[i] + ") AS " + SqlEngine.quote(fields[i]));
            }
        }
        return select(String.join(", ", columns), "");
    }

    public DataSet filter(String expression) {
        return select("*", " WHERE " + expression);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    public DataSet copy() {
        return select("*", "");
    }

    DataSet select(String columns, String tail) {
        return new DataSet(SqlEngine.createTableAs("SELECT " + columns + " FROM " + table + tail, List.of()));
    }

    /**
     * Each call here reads the table again, so this set can be iterated any number of times. The
     * platform's data set can be iterated only once, and copy is needed for a second pass.
     */
    @Override
    public Iterator<Row> iterator() {
        SqlEngine.Result result = SqlEngine.select("SELECT * FROM " + table, List.of());
        List<Row> rows = new ArrayList<>(result.rows.size());
        for (Object[] values : result.rows) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.put(result.labels.get(i), values[i]);
            }
            rows.add(new Row(row));
        }
        return rows.iterator();
    }

    @Override
    public void close() {
        SqlEngine.drop(table);
    }

    /**
     * Quoted column names, comma separated.
     */
    static String columns(String prefix, String[] fields) {
        return Arrays.stream(fields).map(f -> prefix + SqlEngine.quote(f) + " AS " + SqlEngine.quote(f))
                .collect(Collectors.joining(", "));
    }
}
