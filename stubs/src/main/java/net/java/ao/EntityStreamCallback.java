// Stand-in for the ActiveObjects row callback used by stream, written from the plugin's calls.
package net.java.ao;

@FunctionalInterface
public interface EntityStreamCallback<T extends RawEntity<K>, K> {

    void onRowRead(T entity);
}
