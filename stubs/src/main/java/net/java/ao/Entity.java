// Stand-in for the ActiveObjects entity type with an integer ID, written from the plugin's calls.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {

    int getID();
}
