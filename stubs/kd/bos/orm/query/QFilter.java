// Stand-in for the host platform: a query condition, evaluated against the stored rows.
// Supports =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null, and/or
// chains, and dotted fields through nested records and entry rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim().toLowerCase();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public boolean matches(Map<String, Object> row) {
        boolean result = matchesSelf(row);
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result = (Boolean) nest[0] ? result && filter.matches(row) : result || filter.matches(row);
        }
        return result;
    }

    private boolean matchesSelf(Map<String, Object> row) {
        List<Object> candidates = new ArrayList<>();
        collect(row, property, candidates);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object candidate : candidates) {
            if (test(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof Collection) {
            for (Object child : (Collection<?>) node) {
                collect(child, path, out);
            }
            return;
        }
        if (!(node instanceof Map)) {
            // a reference kept as its id answers for "<field>.id"
            if ("id".equals(path)) {
                out.add(node);
            }
            return;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (map.containsKey(path)) {
            out.add(map.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot > 0 && map.get(path.substring(0, dot)) != null) {
            collect(map.get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && like(actual);
            case "not like":
                return actual == null || !like(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private boolean like(Object actual) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
    }

    private static Object normalize(Object value) {
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }

    /** Loose equality of stored and given values: 1, "1" and true are the same, as in SQL. */
    public static boolean same(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
