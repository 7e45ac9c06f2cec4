// Stand-in for the platform: the in-memory store of all entities, and its queries on H2.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.SqlEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Entity name -> id -> object. The store keeps deep copies and hands out deep copies, so a change
 * counts only once saved. A query flattens the entity into a fresh H2 table, one column per field
 * path it uses; a path through an entry gives one row per entry row.
 */
public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([A-Za-z_][A-Za-z0-9_]*)$");
    private static long lastStamp;

    private DataStore() {
    }

    /**
     * Gives a new id to each header and entry row without one, stamps modifytime and keeps a copy.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
            object.set("modifytime", new Date(lastStamp));
            ENTITIES.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(object.getPkValue(), SerializationUtils.clone(object));
        }
        return objects;
    }

    private static void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            object.set("id", IDS.incrementAndGet());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    /**
     * A copy of the stored object, or null.
     */
    public static synchronized DynamicObject load(String entity, Object id) {
        id = id instanceof Number ? (Object) ((Number) id).longValue() : id;
        DynamicObject stored = ENTITIES.getOrDefault(entity, Collections.emptyMap()).get(id);
        return stored == null ? null : SerializationUtils.clone(stored);
    }

    /**
     * Copies of the objects the filters pick.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object[] row : select(entity, "id", filters, null, 0).rows) {
            DynamicObject object = load(entity, row[0]);
            if (object != null && objects.stream().noneMatch(o -> o.getPkValue().equals(row[0]))) {
                objects.add(object);
            }
        }
        return objects;
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        Map<Object, DynamicObject> stored = ENTITIES.getOrDefault(entity, Collections.emptyMap());
        int count = 0;
        for (Object id : ids) {
            count += stored.remove(id) == null ? 0 : 1;
        }
        return count;
    }

    /**
     * Empties the store.
     */
    public static synchronized void clear() {
        ENTITIES.clear();
    }

    private static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(ENTITIES.getOrDefault(entity, Collections.emptyMap()).values());
    }

    /**
     * Runs the select over the flattened entity; select items are field paths or SQL expressions,
     * each with an optional "as" label.
     */
    public static SqlEngine.Result select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String[] tableAndSql = build(entity, selectFields, filters, orderBy, top, params);
        try {
            return SqlEngine.select(tableAndSql[1], params);
        } finally {
            SqlEngine.drop(tableAndSql[0]);
        }
    }

    /**
     * As select, into a new H2 table whose name is returned.
     */
    public static String selectIntoTable(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String[] tableAndSql = build(entity, selectFields, filters, orderBy, 0, params);
        try {
            return SqlEngine.createTableAs(tableAndSql[1], params);
        } finally {
            SqlEngine.drop(tableAndSql[0]);
        }
    }

    private static String[] build(String entity, String selectFields, QFilter[] filters, String orderBy, int top, List<Object> params) {
        Set<String> paths = new LinkedHashSet<>();
        List<String> columns = new ArrayList<>();
        for (String item : splitTopLevel(selectFields)) {
            Matcher alias = ALIAS.matcher(item.trim());
            String expression = alias.matches() ? alias.group(1) : item.trim();
            String label = alias.matches() ? alias.group(2) : item.trim();
            columns.add(SqlEngine.quotePaths(expression, paths) + " AS " + SqlEngine.quote(label));
        }
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add("(" + SqlEngine.quotePaths(filter.getSql(), paths) + ")");
                params.addAll(filter.getParams());
            }
        }
        String order = StringUtils.isBlank(orderBy) ? "" : " ORDER BY " + SqlEngine.quotePaths(orderBy, paths);
        String table = flatten(entity, new ArrayList<>(paths));
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + table
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions)) + order + (top > 0 ? " LIMIT " + top : "");
        return new String[]{table, sql};
    }

    private static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        items.removeIf(StringUtils::isBlank);
        return items;
    }

    private static String flatten(String entity, List<String> paths) {
        DynamicObjectType type = DynamicObjectType.find(entity);
        List<String> entryOfPath = paths.stream().map(p -> entryOf(type, p)).collect(Collectors.toList());
        Set<String> entries = new LinkedHashSet<>(entryOfPath);
        entries.remove(null);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : stored(entity)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String entry : entries) {
                Object entryRows = bill.getValues().get(entry);
                List<DynamicObject> rowsOfEntry = entryRows instanceof DynamicObjectCollection && !((DynamicObjectCollection) entryRows).isEmpty()
                        ? (DynamicObjectCollection) entryRows : Collections.singletonList(null);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> combo : combos) {
                    for (DynamicObject entryRow : rowsOfEntry) {
                        Map<String, DynamicObject> extended = new HashMap<>(combo);
                        extended.put(entry, entryRow);
                        next.add(extended);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> combo : combos) {
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    String entry = entryOfPath.get(i);
                    row[i] = entry == null ? resolve(bill, paths.get(i))
                            : resolve(combo.get(entry), paths.get(i).substring(entry.length() + 1));
                }
                rows.add(row);
            }
        }
        List<String> types = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String columnType = null;
            for (Object[] row : rows) {
                Object value = SqlEngine.bind(row[i]);
                String valueType = value == null ? null : SqlEngine.sqlType(value.getClass());
                columnType = columnType == null || columnType.equals(valueType) ? valueType
                        : valueType == null ? columnType
                        : columnType.equals("VARCHAR") || valueType.equals("VARCHAR") || columnType.equals("TIMESTAMP") || valueType.equals("TIMESTAMP")
                        ? "VARCHAR" : SqlEngine.DECIMAL;
            }
            types.add(columnType != null ? columnType : learnedType(type, paths.get(i)));
        }
        return SqlEngine.createTable(paths, types, rows);
    }

    /**
     * The entry a path runs through, or null for a header path.
     */
    private static String entryOf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        if (type == null || dot < 0) {
            return null;
        }
        DynamicProperty property = type.getProperty(path.substring(0, dot));
        return property != null && property.getEntryType() != null ? path.substring(0, dot) : null;
    }

    private static Object resolve(DynamicObject object, String path) {
        Object value = object;
        for (String segment : path.split("\\.")) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getValues().get(segment);
            } else if (!(value instanceof Number && "id".equals(segment))) {
                return null;
            }
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }

    private static String learnedType(DynamicObjectType type, String path) {
        DynamicProperty property = null;
        for (String segment : path.split("\\.")) {
            if (property != null) {
                String next = property.getEntryType() != null ? property.getEntryType() : property.getRefType();
                type = next == null ? null : DynamicObjectType.find(next);
            }
            property = type == null ? null : type.getProperty(segment);
            if (property == null) {
                return "VARCHAR";
            }
        }
        return property.getEntryType() != null ? "VARCHAR" : SqlEngine.sqlType(property.getValueClass());
    }
}
