// Stand-in for the ActiveObjects base entity type, written from the plugin's calls.
package net.java.ao;

public interface RawEntity<K> {

    void save();
}
