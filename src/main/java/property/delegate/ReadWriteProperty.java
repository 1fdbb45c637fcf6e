package property.delegate;

import kotlin.reflect.KProperty;

/**
 * Base interface that can be used for implementing property delegates of read-write properties.
 */
public interface ReadWriteProperty<T, V> {

    /**
     * thisRef is the object holding the delegated property, and property is its reflection handle.
     */
    V getValue(T thisRef, KProperty<?> property);

    void setValue(T thisRef, KProperty<?> property, V value);

}
