// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the device list uses. Maps adapter positions to selection keys and back.
package androidx.recyclerview.selection;

/**
 * The constructor drops its scope argument, while the library's constructor checks it and keeps
 * it.
 */
public abstract class ItemKeyProvider<K> {

    /** Keys are available for every item of the adapter, not only the bound ones. */
    public static final int SCOPE_MAPPED = 0;

    /** Only SCOPE_MAPPED is offered. */
    protected ItemKeyProvider(int scope) {
    }

    /** The key of the item at the position, or null when there is none. */
    public abstract K getKey(int position);

    /** The adapter position of the key, or RecyclerView.NO_POSITION (-1) when it is not listed. */
    public abstract int getPosition(K key);
}
