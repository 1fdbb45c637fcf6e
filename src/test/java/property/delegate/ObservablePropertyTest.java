/*
 * Checks the local ObservableProperty: a value that beforeChange refuses is not stored and never
 * reaches afterChange, while an accepted value is stored and reported together with its old value.
 */
package property.delegate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.junit.Test;

public class ObservablePropertyTest {

    @Test
    public void vetoedValueStaysAndAcceptedOneIsReported() {
        // A hand-built reference to a count property. It is only passed on to the callbacks, which
        // ignore it, so nothing named getCount has to exist.
        KProperty<?> property = Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                ObservablePropertyTest.class, "count", "getCount()I", 0));
        List<String> changes = new ArrayList<>();
        ObservableProperty<Integer> count = new ObservableProperty<Integer>(0) {
            @Override
            protected boolean beforeChange(KProperty<?> p, Integer oldValue, Integer newValue) {
                return newValue >= 0;
            }

            @Override
            protected void afterChange(KProperty<?> p, Integer oldValue, Integer newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        };
        // -1 fails the veto, so the value stays 0 and changes stays empty. 2 passes, giving the
        // single entry 0>2.
        count.setValue(this, property, -1);
        count.setValue(this, property, 2);
        assertEquals(2, (int) count.getValue(this, property));
        assertEquals(List.of("0>2"), changes);
    }
}
