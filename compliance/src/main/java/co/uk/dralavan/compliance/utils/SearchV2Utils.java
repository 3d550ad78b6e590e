package co.uk.dralavan.compliance.utils;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchV2Utils {
    private static final Logger log = LoggerFactory.getLogger(SearchV2Utils.class);

    public static final String CLASSIFICATION_NAME_SEARCH = "content-property-classification-name.search";
    public static final String CLASSIFICATION_NAME_VALUE = "content-property-classification-name.value";
    public static final String CLASSIFICATION_NAME_INDEX = "content-property-classification-name.index";
    public static final String CLASSIFICATION_ANALYSIS_VERSION = "content-property-classificationanalysis-version";
    public static final String CLASSIFICATION_ANALYSIS_DATE = "content-property-classificationanalysis-date";
    public static final String CLASSIFICATION_ANALYSIS_CONSTANT = "content-property-classificationanalysis-constant";
    public static final String CLASSIFICATION_HISTORY_LEVEL_RESTRICTIONS = "content-property-classificationhistory-levelRestrictions";

    private SearchV2Utils() {}

    /**
     * Init content search in a version compatible way. Will only work for SearchV2 queries/sorts.
     * Older versions expect two extra parameters which should be null.
     * Newer versions only take query/sort.
     * @param query SearchQuery
     * @param sort SearchSort
     * @return ContentSearch to execute search on.
     */
    public static ContentSearch initContentSearch(SearchQuery query, SearchSort sort) throws ReflectiveOperationException {
        // Tries the two-argument constructor first. Reflection errors are only logged here so the
        // four-argument form can be tried.
        try{
            // attempt fetch for the newer two-argument constructor signature
            Constructor ctr = ContentSearch.class.getConstructor(SearchQuery.class, SearchSort.class);
            return (ContentSearch) ctr.newInstance(query,sort);
        } catch(NoSuchMethodException e){
            // if no constructor with signature of 2 args found, catch the error
            log.debug("New ContentSearch constructor not found, falling back to old constructor...");
        } catch(InstantiationException | IllegalAccessException | InvocationTargetException e){
            //if found, but reflection throw error, can't handle reflection errors with ReflectiveOperationException subclass
            log.debug("Found new ContentSearch constructor, but could not instantiate with it");
        }
        try{
            // iterate till found for an older signature with 4 args, safe to assume search filter and page
            // request objects can be passed as nulls given we do not use these fields anyway
            Constructor[] ctrs = ContentSearch.class.getConstructors();
            // Takes the first public constructor with four parameters of any type. The trailing
            // two are passed as null.
            for(Constructor ctr: ctrs){
                if(ctr.getGenericParameterTypes().length == 4){
                    return (ContentSearch) ctr.newInstance(query, sort, null, null);
                }
            }
            log.debug("Could not find old ContentSearch constructor with desired signature");
        } catch(InstantiationException | IllegalAccessException | InvocationTargetException e){
            //if found, but reflection throw error, can't handle reflection errors with ReflectiveOperationException subclass
            log.debug("Found old ContentSearch constructor, but could not instantiate with it");
        }
        // Both earlier attempts swallow their errors. Repeating the two-argument lookup lets the
        // caller get the real NoSuchMethodException or instantiation error.
        log.debug("Attempt to re-instantiate new constructor, if it fails throw a ReflectiveOperationException");
        Constructor ctr = ContentSearch.class.getConstructor(SearchQuery.class, SearchSort.class);
        return (ContentSearch) ctr.newInstance(query,sort);
    }
}
