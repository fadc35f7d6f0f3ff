package app.host;

/**
 * Makes the plugin of a service from the class its ServiceBitmask entry names (null for entries
 * without a plugin).
 */
public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static EzCastPlugin create(Class<?> pluginClass) {
        if (pluginClass == null || !EzCastPlugin.class.isAssignableFrom(pluginClass)) {
            return null;
        }
        try {
            return (EzCastPlugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
        }
    }
}
