// Stand-in for the platform: the H2 database under the in-memory store's queries and the data sets.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * Every table is a temporary one with a unique name; column names are quoted lower-case labels.
 */
public final class SqlEngine {

    /**
     * The column type of decimal numbers; a bounded precision keeps division fast.
     */
    public static final String DECIMAL = "DECFLOAT(38)";
    private static final String URL = "jdbc:h2:mem:kdstore;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final AtomicLong SEQ = new AtomicLong();
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*|\\d+(?:\\.\\d+)?|\\s+|.");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "null", "is", "in", "like", "case",
            "when", "then", "else", "end", "as", "true", "false", "between", "distinct", "asc", "desc", "nulls");
    private static Connection connection;

    private SqlEngine() {
    }

    /**
     * The result of a query: labels, column types (as a new table takes them) and values.
     */
    public static class Result {
        public final List<String> labels = new ArrayList<>();
        public final List<String> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static Connection conn() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
        }
        return connection;
    }

    /**
     * Creates a table of the given columns and rows and returns its name.
     */
    public static synchronized String createTable(List<String> names, List<String> types, List<Object[]> rows) {
        String table = "t" + SEQ.incrementAndGet();
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            ddl.append(i == 0 ? "" : ", ").append(quote(names.get(i))).append(' ').append(types.get(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        execute(ddl.append(')').toString(), List.of());
        try (PreparedStatement insert = conn().prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, bind(row[i]));
                }
                insert.addBatch();
            }
            insert.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
        return table;
    }

    /**
     * Creates a table holding the result of the select and returns its name.
     */
    public static synchronized String createTableAs(String select, List<Object> params) {
        Result result = select(select, params);
        return createTable(result.labels, result.types, result.rows);
    }

    public static synchronized Result select(String sql, List<Object> params) {
        try (PreparedStatement statement = conn().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, bind(params.get(i)));
            }
            Result result = new Result();
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    result.labels.add(meta.getColumnLabel(i));
                    String type = meta.getColumnTypeName(i);
                    result.types.add(type.startsWith("CHARACTER") || "NULL".equals(type) ? "VARCHAR"
                            : type.startsWith("NUMERIC") || type.startsWith("DEC") || type.startsWith("DOUBLE") ? DECIMAL : type);
                }
                while (rs.next()) {
                    Object[] row = new Object[result.labels.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.rows.add(row);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static synchronized void execute(String sql, List<Object> params) {
        try (PreparedStatement statement = conn().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, bind(params.get(i)));
            }
            statement.execute();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static void drop(String table) {
        execute("DROP TABLE IF EXISTS " + table, List.of());
    }

    public static String quote(String name) {
        return '"' + name + '"';
    }

    /**
     * The value as H2 takes it: flags as "1"/"0" like the platform's check boxes, references as
     * their id, dates as timestamps, whole numbers as long and other numbers as decimals.
     */
    public static Object bind(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value == null || value instanceof Number || value instanceof String || value instanceof Date) {
            return value;
        }
        return value.toString();
    }

    /**
     * The column type for values of that class, VARCHAR when unknown.
     */
    public static String sqlType(Class<?> type) {
        if (type == null) {
            return "VARCHAR";
        }
        if (Long.class == type || Integer.class == type || Short.class == type || DynamicObject.class.isAssignableFrom(type)) {
            return "BIGINT";
        }
        if (Number.class.isAssignableFrom(type)) {
            return DECIMAL;
        }
        return Date.class.isAssignableFrom(type) ? "TIMESTAMP" : "VARCHAR";
    }

    /**
     * Quotes each field path of an SQL expression, so "bank.id" becomes a column name, and adds
     * the paths to the given set. Literals, keywords, function names and aliases stay as they are.
     */
    public static String quotePaths(String expression, Set<String> paths) {
        StringBuilder sql = new StringBuilder();
        Matcher matcher = TOKEN.matcher(expression);
        String previous = "";
        while (matcher.find()) {
            String token = matcher.group();
            boolean word = Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
            if (word && !KEYWORDS.contains(token.toLowerCase()) && !"as".equalsIgnoreCase(previous)
                    && !expression.substring(matcher.end()).stripLeading().startsWith("(")) {
                paths.add(token);
                token = quote(token);
            }
            if (!token.isBlank()) {
                previous = token;
            }
            sql.append(token);
        }
        return sql.toString();
    }
}
