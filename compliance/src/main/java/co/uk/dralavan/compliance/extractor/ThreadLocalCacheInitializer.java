/*
 * Index extractor that adds no fields; each extractFields call only discards and restarts
 * Confluence's thread-local cache.
 */
package co.uk.dralavan.compliance.extractor;

import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import java.util.ArrayList;
import java.util.Collection;

public class ThreadLocalCacheInitializer implements Extractor2
{
    @Override
    public StringBuilder extractText(Object o)
    {
        return null;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object o)
    {
        // Disposing first drops entries left from earlier work on this thread before a fresh cache
        // starts.
        ThreadLocalCache.dispose();
        ThreadLocalCache.init();
        return new ArrayList<>();
    }
}
