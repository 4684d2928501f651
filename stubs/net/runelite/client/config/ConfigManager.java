// Stand-in for the RuneLite ConfigManager (external, not available): one persistent store shared by every instance.
package net.runelite.client.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ConfigManager {
    /** Values live in the user preferences as "group.key" = text, so every instance and a restart see them. */
    static final Preferences STORE = Preferences.userRoot().node("dravatra/hd/config");

    public String getConfiguration(String group, String key) {
        return STORE.get(group + "." + key, null);
    }

    public void setConfiguration(String group, String key, String value) {
        STORE.put(group + "." + key, value);
        flush();
    }

    /** Enums are stored by name, everything else by its text. */
    public void setConfiguration(String group, String key, Object value) {
        setConfiguration(group, key, value instanceof Enum<?> e ? e.name() : String.valueOf(value));
    }

    /**
     * A view of the store through a config interface: each method reads its key (@ConfigItem keyName, else the
     * method name) in the interface's @ConfigGroup, converted to the return type; unset or unreadable values give
     * the interface's default.
     */
    public <T> T getConfig(Class<T> type) {
        String group = type.getAnnotation(ConfigGroup.class).value();
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> "Config(" + group + ")";
                };
            }
            String text = getConfiguration(group, key(method));
            if (text != null) {
                try {
                    return convert(text, method.getReturnType());
                } catch (IllegalArgumentException unreadable) {
                    // falls back to the default below
                }
            }
            return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static String key(Method method) {
        ConfigItem item = method.getAnnotation(ConfigItem.class);
        return item != null ? item.keyName() : method.getName();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String text, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
            return Boolean.parseBoolean(text);
        }
        if (type == int.class || type == Integer.class) return Integer.parseInt(text.trim());
        if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>) type, text);
        return text;
    }

    private static void flush() {
        try {
            STORE.flush();
        } catch (BackingStoreException ignored) {
            // the value stays in memory for this run
        }
    }
}
