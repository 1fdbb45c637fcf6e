/*
 * An immutable set of interface ids built from a copied, sorted collection. supports is a
 * membership test, and toString prints the ids in ascending order.
 */
package device;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The interface ids a reader reports, e.g. 10 auth v2, 15 file manager v4, 8 config files.
 */
public final class DeviceCapabilities {

    private final Set<Integer> ids;

    public DeviceCapabilities(Collection<Integer> ids) {
        // Copying into a TreeSet drops duplicates and detaches the set from later changes to the
        // caller's collection; a null element throws here.
        this.ids = Collections.unmodifiableSet(new TreeSet<>(ids));
    }

    public boolean supports(int id) {
        return ids.contains(id);
    }

    @Override
    public String toString() {
        return ids.toString();
    }
}
