package co.uk.dralavan.compliance.utils;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to break down large datasets
 *
 */
@Scanned
public class DataUtils {

     private static Logger logger = LoggerFactory.getLogger(DataUtils.class);

    /**
     * Function which splits a list into batches of a given size
     *
     * @param list list to split
     * @param batchSize batch size
     * @return list of batches, or null if the list is null
     */
    public static List listToBatches(List list, final int batchSize) {
        if (list != null) {
            // Lists.partition returns consecutive views of the given list, with a shorter last
            // batch, e.g. 5 items with batchSize 2 gives sizes 2, 2, 1; batchSize must be positive
            // or it throws.
            return Lists.partition(list, batchSize);
        }

        return null;
    }

    /**
     * Collects the remaining elements of an iterator into a new list, in iteration order.
     *
     * @param iterator iterator to drain
     * @return list of the elements
     */
    public static <T> List<T> toList(Iterator<T> iterator) {
        List<T> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }
}
