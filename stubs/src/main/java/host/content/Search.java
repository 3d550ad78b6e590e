// Stand-in host: the search v2 service. It indexes each current page at query time: the fields of
// the descriptor's content-property index schema ("content-property-<key>-<path>") and the fields
// the descriptor's extractors give, then evaluates the plugin's query objects against them.
package host.content;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.DoubleRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Search implements SearchManager {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Store store;
    /** Property key to the JSON paths the index schema extracts from it. */
    private final Map<String, List<String>> schema;
    private final List<Extractor2> extractors;

    public Search(Store store, Map<String, List<String>> schema, List<Extractor2> extractors) {
        this.store = store;
        this.schema = schema;
        this.extractors = extractors;
    }

    @Override
    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (!(search instanceof ContentSearch)) {
            throw new InvalidSearchException("Unsupported search " + search);
        }
        int hits = 0;
        for (Page page : store.currentPages(null)) {
            if (matches(((ContentSearch) search).getQuery(), page, index(page))) {
                hits++;
            }
        }
        // Only the hit count is kept; the host's search results also carry the matching documents.
        return new SearchResults(hits);
    }

    private Map<String, String> index(Page page) {
        Map<String, String> fields = new HashMap<>();
        schema.forEach((key, paths) -> {
            JsonContentProperty property = store.contentProperty(page.getId(), key);
            if (property == null || property.getValue() == null || property.getValue().getValue() == null) {
                return;
            }
            try {
                JsonNode json = MAPPER.readTree(property.getValue().getValue());
                for (String path : paths) {
                    JsonNode node = json;
                    for (String part : path.split("\\.")) {
                        node = node == null ? null : node.get(part);
                    }
                    if (node != null && node.isValueNode() && !node.isNull()) {
                        fields.put("content-property-" + key + "-" + path, node.asText());
                    }
                }
            } catch (IOException e) {
                // A property that is not JSON gives no fields.
            }
        });
        for (Extractor2 extractor : extractors) {
            // The fields the extractors return are dropped, so queries can match only the schema's
            // content-property fields; the host indexes the extractors' fields too.
            extractor.extractFields(page);
        }
        return fields;
    }

    private boolean matches(SearchQuery query, Page page, Map<String, String> fields) throws InvalidSearchException {
        if (query instanceof BooleanQuery) {
            BooleanQuery bool = (BooleanQuery) query;
            for (SearchQuery must : bool.getMustQueries()) {
                if (!matches(must, page, fields)) {
                    return false;
                }
            }
            for (SearchQuery mustNot : bool.getMustNotQueries()) {
                if (matches(mustNot, page, fields)) {
                    return false;
                }
            }
            if (bool.getShouldQueries().isEmpty()) {
                return true;
            }
            for (SearchQuery should : bool.getShouldQueries()) {
                if (matches(should, page, fields)) {
                    return true;
                }
            }
            return false;
        }
        if (query instanceof ContentTypeQuery) {
            return ((ContentTypeQuery) query).getContentType() == ContentTypeEnum.PAGE;
        }
        if (query instanceof InSpaceQuery) {
            return ((InSpaceQuery) query).getSpaceKey().equals(page.getSpaceKey());
        }
        if (query instanceof DoubleRangeQuery) {
            String value = fields.get(((DoubleRangeQuery) query).getFieldName());
            try {
                return value != null && ((DoubleRangeQuery) query).getRange().contains(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Query types other than these four throw here, where the host's search evaluates them.
        throw new InvalidSearchException("Unsupported query " + query);
    }
}
