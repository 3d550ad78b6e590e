/*
 * Orders Active Objects entities by ascending ID; for example, IDs 7 and 3 compare as 1, so 3
 * sorts first.
 */
package co.uk.dralavan.compliance.impl;

import java.util.Comparator;

import net.java.ao.Entity;

public class SortByPrimaryKey implements Comparator<Entity> {
    @Override
    public int compare(Entity cl1, Entity cl2){
        if(cl1.getID() < cl2.getID()) return -1;
        else if(cl1.getID() == cl2.getID()) return 0;
        else return 1;
    }
}
