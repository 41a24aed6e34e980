package welroren.secsignersigg;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for serializable transfer objects. It provides reflection-based copying from business
 * objects and from maps, and conversion to a map.
 */
public abstract class TransferObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 20220119001L;

    /**
     * Load values of {@code bo} into the corresponding attributes of the given {@code transferObject}.
     * 
     * @param <T> The data type of the transfer object.
     * @param <B> The data type of the business object.
     * @param bo The business object to read values from.
     * @param transferObject The transfer object to store values into.
     * @return The same transfer object with the values of the business object.
     * @throws NullPointerException If the given {@code transferObject} is null.
     */
    public static <T extends TransferObject, B extends BusinessObject> T copyFromBo(final B bo, final T transferObject) {
        // A null transferObject throws. A null bo is not an error, and the transfer object is
        // returned unchanged.
        Objects.requireNonNull(transferObject, "Cannot convert BO into TO. TO is null.");
        if (bo == null) {
            return transferObject;
        }

        Map<String, Method> toSetters = BeanAccessors.getSetters(transferObject);
        for (Map.Entry<String, Method> boGetter : BeanAccessors.getGetters(bo).entrySet()) {
            // Getter names are lowercased before lookup, so the setter map is expected to have
            // lowercase keys. Getters without a matching setter are skipped.
            Method toSetter = toSetters.get(boGetter.getKey().toLowerCase());
            if (toSetter == null) {
                continue;
            }

            // A failing property is logged and skipped, so the copy is best effort and may be
            // partial.
            try {
                Method boMethod = boGetter.getValue();
                Object boObject = boMethod.invoke(bo);

                toSetter.invoke(transferObject, SoapUtils.convertValue(boObject, toSetter.getParameterTypes()[0]));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Logger.logException(e);
            }
        }
        return transferObject;
    }

    /**
     * Load values of {@code values} map into the corresponding attributes of the given {@code transferObject}.
     * 
     * @param <T> The data type of the transfer object.
     * @param values The map to read values from.
     * @param transferObject The transfer object to store values into.
     * @return The same transfer object with the values of the map.
     * @throws NullPointerException If the given {@code transferObject} is null.
     */
    public static <T extends TransferObject> T fromMap(final Map<String, Object> values, final T transferObject) {
        return fromMap(values, transferObject, new HashMap<>());
    }

    /**
     * Load values of {@code values} map into the corresponding attributes of the given {@code transferObject}.
     * 
     * @param <T> The data type of the transfer object.
     * @param values The map to read values from.
     * @param transferObject The transfer object to store values into.
     * @param alias The map defining values which can be set using multiple keys in {@code values} map.
     * @return The same transfer object with the values of the map.
     * @throws NullPointerException If the given {@code transferObject} is null.
     */
    public static <T extends TransferObject> T fromMap(final Map<String, Object> values, @NotNull final T transferObject,
            @Nullable final Map<String, List<String>> alias) {
        Objects.requireNonNull(transferObject, "Cannot convert map into TO. TO is null.");
        if (values == null) {
            return transferObject;
        }

        Map<String, Method> toSetters = BeanAccessors.getSetters(transferObject);
        // Iterates the transfer object's setters rather than the map, so map keys without a setter
        // are ignored. A setter whose value is missing is still called, with a converted null.
        for (Map.Entry<String, Method> valueEntry : toSetters.entrySet()) {
            final String key = valueEntry.getKey();
            Method toSetter = valueEntry.getValue();
            if (toSetter == null) {
                continue;
            }

            try {
                // Read value from map using the setter method name
                Object mapValue = values.get(key);

                // If a value could not be found and there are some alternative keys, then try to look for values under alternative keys
                if (alias != null) {
                    // Alias keys are matched to the setter name without regard to case. The
                    // alternative keys are then looked up exactly, in list order, and the first
                    // non-null value wins.
                    final Optional<String> aliasKeyKey = alias.keySet().stream().filter(aliasKey -> aliasKey.equalsIgnoreCase(key)).findFirst();
                    if (aliasKeyKey.isPresent()) {
                        List<String> alternativeKeys = alias.get(aliasKeyKey.get());

                        // Look for the value under one of the alternative keys
                        if (mapValue == null && CollectionUtils.isNotEmpty(alternativeKeys)) {
                            for (String alternativeKey : alternativeKeys) {
                                mapValue = values.get(alternativeKey);
                                if (mapValue != null) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // The type of the parameter of the setter of the value
                final Class<?> toSetterParamType = toSetter.getParameterTypes()[0];

                // If the parameter is an object of a Java bean, try to create the Java bean and copy the map value into it
                if (TransferObject.class.isAssignableFrom(toSetterParamType)) {
                    Constructor<?> constructor = toSetterParamType.getConstructor();
                    TransferObject to = (TransferObject)constructor.newInstance();
                    mapValue = fromMap((Map<String, Object>)mapValue, to);
                }

                toSetter.invoke(transferObject, SoapUtils.convertValue(mapValue, toSetterParamType));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException | NoSuchMethodException | SecurityException e) {
                Logger.logException(e);
            }
        }
        return transferObject;
    }

    /**
     * Makes a map of {@code to} object setting the map key from the to attribute's name
     * and the value from the to attribute's value. The attributes "class" and "hcode" are excluded.
     * 
     * @param transferObject A transfer object to make a map from.
     * @param includeNull If true, transfer object parameters which are null are also added into the map.
     * @return The map of transfer object parameters.
     */
    public static <T extends TransferObject> Map<String,Object> toMap(final T transferObject, final boolean includeNull) {
        Objects.requireNonNull(transferObject, "Cannot convert TO into map. TO is null.");
        // The "class" and "hcode" properties are always left out of the map.
        return SoapUtils.toMap(transferObject, includeNull, new String[] {"class", "hcode"});
    }

    /**
     * Makes a map of {@code to} object setting the map key from the to attribute's name
     * and the value from the to attribute's value. Null transfer object parameters are excluded from the map.
     * 
     * @param transferObject A transfer object to make a map from.
     * @return The map of transfer object parameters.
     */
    public static <T extends TransferObject> Map<String,Object> toMap(final T transferObject) {
        return toMap(transferObject, false);
    }
}
