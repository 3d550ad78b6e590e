// Stand-in host: the dynamic proxy behind every ActiveObjects entity. Getters read the row values,
// setters change them in memory, save() writes the changed ones.
package host.ao;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class EntityHandler implements InvocationHandler {
    private final H2ActiveObjects ao;
    final EntityInfo info;
    final int id;
    private final Map<String, Object> values;
    private final Set<String> changed = new LinkedHashSet<>();

    EntityHandler(H2ActiveObjects ao, EntityInfo info, Map<String, Object> values) {
        this.ao = ao;
        this.info = info;
        this.values = new HashMap<>(values);
        this.id = ((Number) values.get("ID")).intValue();
    }

    static EntityHandler of(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof EntityHandler handler) {
            return handler;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int argCount = args == null ? 0 : args.length;
        if (name.equals("equals") && argCount == 1) {
            EntityHandler other = of(args[0]);
            return other != null && other.info.type == info.type && other.id == id;
        } else if (name.equals("hashCode") && argCount == 0) {
            return info.type.hashCode() * 31 + id;
        } else if (name.equals("toString") && argCount == 0) {
            return info.type.getSimpleName() + values;
        } else if (name.equals("getID") && argCount == 0) {
            return id;
        } else if (name.equals("save") && argCount == 0) {
            Map<String, Object> update = new HashMap<>();
            changed.forEach(column -> update.put(column, values.get(column)));
            ao.update(info, id, update);
            changed.clear();
            return null;
        } else if (method.isAnnotationPresent(OneToMany.class)) {
            return ao.oneToMany(info, id, method.getReturnType().getComponentType(), method.getAnnotation(OneToMany.class).reverse());
        } else if (method.isAnnotationPresent(ManyToMany.class)) {
            return ao.manyToMany(info, id, method.getReturnType().getComponentType(), method.getAnnotation(ManyToMany.class));
        }
        EntityInfo.Column column = info.byMethod.get(name);
        if (column == null) {
            // RawEntity methods other than getID and save, such as getEntityManager and
            // getEntityType, reach this point and throw, whereas ActiveObjects answers them.
            throw new UnsupportedOperationException(info.type.getSimpleName() + "." + name);
        }
        if (argCount == 1) {
            values.put(column.name, toDatabase(args[0]));
            changed.add(column.name);
            return null;
        }
        return toJava(values.get(column.name), method.getReturnType());
    }

    private Object toJava(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        } else if (RawEntity.class.isAssignableFrom(type)) {
            return ao.getById(type, ((Number) value).intValue());
        } else if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        } else if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        } else if (type == Date.class) {
            return new Date(((Date) value).getTime());
        } else if (type.isEnum()) {
            return enumValue(type, value.toString());
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /** The value as it is bound to a statement: entities by ID, dates as timestamps, enums by name. */
    static Object toDatabase(Object value) {
        EntityHandler handler = of(value);
        if (handler != null) {
            return handler.id;
        } else if (value instanceof net.java.ao.Entity entity) {
            return entity.getID();
        } else if (value instanceof Date date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(date.getTime());
        } else if (value instanceof Enum<?> e) {
            return e.name();
        }
        return value;
    }
}
