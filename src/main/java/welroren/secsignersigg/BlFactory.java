/*
 * Hands out business-logic instances by class, building each by reflection. Without a session, one
 * shared instance per class is kept in a cache obtained from CacheManager. With a session, a fresh
 * instance is built on every call.
 */
package welroren.secsignersigg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * Stores instances of the given businesslogic instances.
 * 
 */
public class BlFactory {

    private static Cache<Class<? extends BaseDao>, BaseDao> instances = CacheManager.getInstance().getOrCreateInverseCache(BlFactory.class, BaseDao.class);

    @NotNull
    public static <T extends BaseDao> T getInstance(Class<T> cls) {
        return getOrCreate(cls, null);
    }

    @NotNull
    public static <T extends BaseDao> T getInstance(Class<T> cls, SecAppServerThread session) {
        return getOrCreate(cls, session);
    }

    @NotNull
    private static <T extends BaseDao> T getOrCreate(final Class<T> cls, final SecAppServerThread session) {
        // A session-bound instance is never cached, so each call with a non-null session returns a
        // new object.
        if (session != null) {
            return createInstance(cls, session);
        }

        // computeIfAbsent builds an instance only when the class has no cached entry, so later
        // calls without a session return that same object.
        return (T) instances.computeIfAbsent(cls, p -> createInstance(cls, session));
    }

    @NotNull
    private static <T extends BaseDao> T createInstance(Class<T> cls, SecAppServerThread session) {
        BaseDao bl;
        try {
            // Each BL class must have a public constructor taking (RequestContext, DaoConfig), the
            // form the DAOs declare; otherwise an IllegalArgumentException is thrown.
            Constructor<T> ctor = cls.getConstructor(RequestContext.class, DaoConfig.class);
            // The session is passed as the DaoConfig argument and is null for cached instances.
            bl = ctor.newInstance(RequestContext.getInstance(), session);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Any reflection failure, including an exception thrown by the constructor itself, is
            // rethrown as IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("Cannot create BL instance of type " + cls + ": " + e.getMessage(), e);
        }

        if (bl == null) {
            throw new IllegalArgumentException("Cannot create BL instance of type " + cls + ". Instance is null.");
        }

        return (T) bl;
    }

}
