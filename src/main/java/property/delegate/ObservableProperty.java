package property.delegate;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

/**
 * An implementation of the [ReadWriteProperty] interface which is then used by observable properties.
 * The property can be defined by overriding [beforeChange] and [afterChange].
 */
public abstract class ObservableProperty<V> implements ReadWriteProperty<Object, V> {

    /**
     * Starts as the constructor argument, which is not null-checked.
     */
    private V value;

    public ObservableProperty(V initialValue) {
        value = initialValue;
    }

    @Override
    public V getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkNotNullParameter(property, "property");
        return value;
    }

    /**
     * If beforeChange returns false, the value stays and afterChange is not called. There is no
     * equality check, so setting the same value still triggers both callbacks.
     */
    @Override
    public void setValue(Object thisRef, KProperty<?> property, V value) {
        Intrinsics.checkNotNullParameter(property, "property");

        // Captured before the veto, so both callbacks receive the same old value.
        V oldValue = this.value;
        if (!beforeChange(property, oldValue, value)) {
            return;
        }
        this.value = value;
        afterChange(property, oldValue, value);
    }

    /**
     * The callback which is called before a change to a property value is attempted.
     * The value of the property hasn't been changed yet, when this callback is invoked.
     * If the callback returns true the value of the property is being set to the new value, and if
     * the callback returns false the new value is discarded and the property remains its old value.
     */
    protected boolean beforeChange(KProperty<?> property, V oldValue, V newValue) {
        // property must be non-null even though this default ignores it.
        Intrinsics.checkNotNullParameter(property, "property");
        return true;
    }

    /**
     * The callback which is called after the change of the property is made. The value of the property
     * has already been changed when this callback is invoked.
     */
    protected abstract void afterChange(KProperty<?> property, V oldValue, V newValue);

}
