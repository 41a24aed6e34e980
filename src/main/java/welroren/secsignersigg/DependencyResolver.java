/*
 * Builds service objects by reflection: resolve first looks a type up in the instance registries
 * in the order they were added and, if none holds it, takes the one class in the base package
 * annotated @ServiceComponent that is assignable to it. That class is built with its public
 * no-argument constructor, registered in the last registry, and then has its @InjectDependency
 * fields filled by the same lookup-or-create step, recursively. Registering before filling lets a
 * later lookup of the same type during that filling find the instance instead of building a second
 * one. The class scan result is cached by base package through CacheManager.
 */
package welroren.secsignersigg;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DependencyResolver {

    /**
     * Searched in insertion order by lookup; every newly created instance goes into the last one.
     */
    private List<InstanceRegistry> registries = new ArrayList<>();

    private Class<? extends Annotation> injectAnnotation = InjectDependency.class;
    private Class<? extends Annotation> serviceAnnotation = ServiceComponent.class;
    private String basePackage;

    /**
     * Registries passed here come first in lookup order; a null element makes addRegistry throw,
     * while a null array is accepted. At least one registry must exist before resolve creates an
     * instance, since getLastRegistry reads the final element.
     */
    public DependencyResolver(String basePackage, InstanceRegistry... scopes) throws SecResultException {
        if (scopes != null) {
            for (InstanceRegistry registry : scopes) {
                addRegistry(registry);
            }
        }
        this.basePackage = basePackage;
        CacheManager.getInstance().getOrCreateGlobalCache(this.getClass(), String.class, Set.class).clear();
    }

    /*
     * Object lookup - looks up in the registered instance registries and
     * returns null if none of them holds an instance of the class
     * */
    @SuppressWarnings("unchecked")
    protected <T> T lookup(Class<T> clazz) {
        Object t = null;
        for (InstanceRegistry registry : registries) {
            t = registry.get(clazz);
            if (t != null) return (T) t;
        }

        return (T) t;
    }

    /**
     * Returns the registered instance or a newly built one with all its dependencies; reflection
     * and lookup failures surface as SecResultException naming the class. The list handed down is
     * checked for leftover entries and cleared in every case.
     */
    @SuppressWarnings("unchecked")
    public <T> T resolve(Class<T> clazz) throws SecResultException {
        List<Pair<Field, T>> dependenciesToResolve = new ArrayList<>();
        Object result = null;
        try {
            result = resolveOrCreate(clazz, dependenciesToResolve);

            if (!dependenciesToResolve.isEmpty()) {
                throw new SecResultException("Not all injectable instance could be fully constructed");
            }

        } finally {
            dependenciesToResolve.clear();
        }
        return (T) result;
    }

    @SuppressWarnings({"unchecked"})
    protected <T> T resolveOrCreate(Class<T> clazz, List<Pair<Field, T>> toResolve) throws SecResultException {
        T t = lookup(clazz);
        if(t == null) {
            t = createInstance(clazz, toResolve);
        }
        return t;
    }

    @SuppressWarnings({"unchecked", "unused"})
    private <T> T createInstance(Class<T> clazz, List<Pair<Field, T>> toResolve) throws SecResultException {
        try {

            Optional<Class<T>> impl = findImplementation(clazz);
            Class<T> concreteClass;
            if (impl.isPresent()) {
                concreteClass = impl.get();
            } else {
                throw new SecResultException("No service class was found in classpath for class " + clazz);
            }

            // getConstructor finds only a public no-argument constructor; without one, the
            // NoSuchMethodException is rewrapped as SecResultException.
            Constructor<T> cons = concreteClass.getConstructor();
            T t = cons.newInstance();
            // Registered under the requested type, not the concrete class, so later lookups by
            // that type find it.
            getLastRegistry().register(clazz, t);

            // Only fields declared on the concrete class itself are injected, since
            // getDeclaredFields leaves out inherited fields.
            List<Field> dependencies = Arrays.stream(concreteClass.getDeclaredFields())
                    .filter(field -> field.isAnnotationPresent(InjectDependency.class))
                    .collect(Collectors.toList());
            for (Field field : dependencies) {
                Object result = resolveOrCreate(field.getType(), (List) toResolve);

                if (result == null) {
                    throw new SecResultException("Cannot resolve dependency for class " + field.getClass().getSimpleName());
                } else {
                    // Needed because the injected fields are private.
                    field.setAccessible(true);
                    field.set(t, result);
                }
            }

            return t;
        } catch (SecResultException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | SecurityException | InstantiationException | InvocationTargetException e) {
            throw new SecResultException("Cannot resolve dependency for class " + clazz.getSimpleName() + ". Reason: " + e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Optional<Class<T>> findImplementation(Class<T> clazz) throws SecResultException {
        Set<Class<?>> set = (Set<Class<?>>) CacheManager.getInstance().getCache(this.getClass()).getOrCompute(basePackage, () -> {
            try {
                return ClassScanner.listAnnotatedClasses(basePackage, serviceAnnotation);
            } catch (SecResultException e) {
                throw new RuntimeException(e.getMessage(),e);
            }
        });
        set = set.stream().filter(clazz::isAssignableFrom).collect(Collectors.toSet());

        if (set.size() != 1) {
            return Optional.empty();
        }
        return (Optional) set.stream().findAny();
    }

    protected InstanceRegistry getLastRegistry() {
        return registries.get(registries.size() - 1);
    }

    /**
     * A null registry is rejected at once rather than failing later in lookup.
     */
    public <T> void addRegistry(InstanceRegistry<T> scope) throws SecResultException {
        if (scope == null) {
            throw new SecResultException("Error while initializing the dependency resolver. Null registry was given. Was initRequestScopedDependencyRegistry called?");
        }
        registries.add(scope);
    }
}
