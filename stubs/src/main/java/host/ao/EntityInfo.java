// Stand-in host: the table and columns that the ActiveObjects stand-in derives from an entity interface.
package host.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class EntityInfo {
    static final String TABLE_PREFIX = "AO_E5C20A_";

    static final class Column {
        final String name;
        final Class<?> type;
        boolean notNull;
        boolean unique;
        String defaultValue;
        int length = 255;

        Column(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        String sqlType() {
            if (RawEntity.class.isAssignableFrom(type) || type == Integer.class || type == int.class) {
                return "INTEGER";
            } else if (type == Long.class || type == long.class) {
                return "BIGINT";
            } else if (type == Boolean.class || type == boolean.class) {
                return "BOOLEAN";
            } else if (Date.class.isAssignableFrom(type)) {
                return "TIMESTAMP";
            } else if (type == String.class || type.isEnum()) {
                return length == StringLength.UNLIMITED ? "CHARACTER VARYING" : "VARCHAR(" + length + ")";
            }
            // Any other type, such as double, Float or BigDecimal, throws here, while
            // ActiveObjects maps these to numeric columns.
            throw new IllegalArgumentException("Unsupported column type " + type.getName() + " for " + name);
        }

        String definition(boolean allowNotNull) {
            StringBuilder sql = new StringBuilder(H2ActiveObjects.quote(name)).append(' ').append(sqlType());
            if (defaultValue != null) {
                sql.append(" DEFAULT ").append(defaultLiteral());
            }
            if (notNull && (allowNotNull || defaultValue != null)) {
                sql.append(" NOT NULL");
            }
            if (unique) {
                sql.append(" UNIQUE");
            }
            return sql.toString();
        }

        private String defaultLiteral() {
            String type = sqlType();
            if (type.equals("BOOLEAN")) {
                return String.valueOf(Boolean.parseBoolean(defaultValue)).toUpperCase();
            } else if (type.equals("INTEGER") || type.equals("BIGINT")) {
                return defaultValue.trim();
            }
            return "'" + defaultValue.replace("'", "''") + "'";
        }
    }

    final Class<?> type;
    final String table;
    final Map<String, Column> columns = new LinkedHashMap<>();
    final Map<String, Column> byMethod = new LinkedHashMap<>();

    EntityInfo(Class<?> type) {
        this.type = type;
        Table tableAnnotation = type.getAnnotation(Table.class);
        // The prefix is a fixed value in this stub, whereas ActiveObjects builds the part after
        // AO_ from a hash of the plugin key.
        table = TABLE_PREFIX + (tableAnnotation != null ? tableAnnotation.value().toUpperCase() : snake(type.getSimpleName()));
        for (Method method : type.getMethods()) {
            String name = method.getName();
            boolean setter = name.startsWith("set") && method.getParameterCount() == 1;
            boolean getter = method.getParameterCount() == 0 && method.getReturnType() != void.class
                    && (name.startsWith("get") || name.startsWith("is"));
            if (method.getDeclaringClass() == Entity.class || method.getDeclaringClass() == RawEntity.class
                    || Modifier.isStatic(method.getModifiers()) || (!setter && !getter)
                    || method.isAnnotationPresent(OneToMany.class) || method.isAnnotationPresent(ManyToMany.class)) {
                continue;
            }
            Class<?> valueType = setter ? method.getParameterTypes()[0] : method.getReturnType();
            String columnName;
            if (method.isAnnotationPresent(Accessor.class)) {
                columnName = method.getAnnotation(Accessor.class).value();
            } else if (method.isAnnotationPresent(Mutator.class)) {
                columnName = method.getAnnotation(Mutator.class).value();
            } else {
                columnName = snake(name.substring(name.startsWith("is") ? 2 : 3))
                        + (RawEntity.class.isAssignableFrom(valueType) ? "_ID" : "");
            }
            Column column = columns.computeIfAbsent(columnName.toUpperCase(), n -> new Column(n, valueType));
            column.notNull |= method.isAnnotationPresent(NotNull.class);
            column.unique |= method.isAnnotationPresent(Unique.class);
            if (method.isAnnotationPresent(Default.class)) {
                column.defaultValue = method.getAnnotation(Default.class).value();
            }
            if (method.isAnnotationPresent(StringLength.class)) {
                column.length = method.getAnnotation(StringLength.class).value();
            }
            byMethod.put(name, column);
        }
    }

    /** The first column of this entity that refers to the given entity type. */
    Column columnReferencing(Class<?> target) {
        return columns.values().stream().filter(c -> c.type == target).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(type.getSimpleName() + " has no column referring to " + target.getSimpleName()));
    }

    /** Upper snake case: FooBar -> FOO_BAR, ExternalAPIConfig -> EXTERNAL_API_CONFIG. */
    static String snake(String camel) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char before = camel.charAt(i - 1);
                boolean acronymEnd = Character.isUpperCase(before) && i + 1 < camel.length() && Character.isLowerCase(camel.charAt(i + 1));
                if (Character.isLowerCase(before) || Character.isDigit(before) || acronymEnd) {
                    out.append('_');
                }
            }
            out.append(Character.toUpperCase(c));
        }
        return out.toString();
    }
}
