/*
 * Turns a class name into an instance of the requested type, giving null rather than throwing when
 * any step fails.
 */
package com.aliyun.identity.base.api;

/**
 * Finds optional modules by class name, so the SDK builds and runs without them.
 */
public class IdentityServiceManager {

    /**
     * Creates the named class with its no-argument constructor. Returns null when the class is not
     * there, is not of the given type, or cannot be created.
     */
    public static <T> T getIdentityService(String className, Class<T> type) {
        try {
            Class<?> cls = Class.forName(className);
            if (!type.isAssignableFrom(cls)) {
                return null;
            }
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }
}
