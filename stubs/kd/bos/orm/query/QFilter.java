// Stand-in for the platform: a query condition, rendered to SQL with ? parameters on field paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * and/or change this filter itself and return it.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    private final List<Object> params = new ArrayList<>();

    private QFilter(String sql, Collection<?> params) {
        this.sql = sql;
        this.params.addAll(params);
    }

    public QFilter(String property, String cp, Object value) {
        String op = cp.trim().toLowerCase();
        if ("in".equals(op)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            this.sql = values.isEmpty() ? "1 = 0"
                    : property + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
            this.params.addAll(values);
        } else if (value == null) {
            this.sql = property + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        } else {
            this.sql = property + " " + ("!=".equals(op) ? "<>" : op) + " ?";
            this.params.add(value);
        }
    }

    public static QFilter isNull(String property) {
        return new QFilter(property + " IS NULL", List.of());
    }

    /**
     * The field has a value (a reference names a record).
     */
    public static QFilter exists(String property) {
        return new QFilter(property + " IS NOT NULL", List.of());
    }

    public static QFilter of(String sql, Object... params) {
        return new QFilter(sql, Arrays.asList(params));
    }

    public QFilter and(QFilter other) {
        return join("AND", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return join("OR", other);
    }

    private QFilter join(String op, QFilter other) {
        sql = "(" + sql + ") " + op + " (" + other.sql + ")";
        params.addAll(other.params);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The condition with its field paths unquoted.
     */
    public String getSql() {
        return sql;
    }

    public List<Object> getParams() {
        return params;
    }
}
