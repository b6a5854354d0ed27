/*
 * Reflection helpers that open private fields for tests.
 */
package jp.obnotia.vamp;

import java.lang.reflect.Field;

/** Reads and resets private state (static when target is null) between tests. */
public final class Fields {
    private Fields() {
    }

    /**
     * getDeclaredField sees only fields declared on type itself, not inherited ones.
     */
    public static Object get(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Always sets with a null target, so it works only for static fields.
     */
    public static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
