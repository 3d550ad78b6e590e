// Stand-in host: content lookup and CQL search over the content store (the host's content
// service and CQL search service). Search results are the current pages and the spaces a CQL
// query matches, of those the thread's user may see.
package host.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class Contents implements ContentService, CQLSearchService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Store store;
    private final Permissions permissions;

    public Contents(Store store, Permissions permissions) {
        this.store = store;
        this.permissions = permissions;
    }

    @Override
    public ContentFinder find(Expansion... expansions) {
        return new ContentFinder() {
            private ContentId id;
            private ContentStatus status = ContentStatus.CURRENT;
            private String spaceKey;

            @Override
            public ContentFinder withId(ContentId contentId) {
                id = contentId;
                return this;
            }

            @Override
            public ContentFinder withType(ContentType type) {
                // The type is ignored in this stub, so only pages are ever found, whereas the
                // Confluence finder limits its results to the type given here.
                return this;
            }

            @Override
            public ContentFinder withStatus(ContentStatus status) {
                this.status = status;
                return this;
            }

            @Override
            public ContentFinder withSpace(com.atlassian.confluence.api.model.content.Space space) {
                spaceKey = space.getKey();
                return this;
            }

            private List<Content> all() {
                List<Page> pages = id == null ? store.currentPages(store.space(spaceKey)) : new ArrayList<>();
                if (id != null && store.page(id.asLong()) != null) {
                    pages.add(store.page(id.asLong()));
                }
                return pages.stream()
                        .filter(page -> store.status(page.getId()) == status)
                        .filter(page -> spaceKey == null || spaceKey.equals(page.getSpaceKey()))
                        .map(store::apiContent)
                        .collect(Collectors.toList());
            }

            @Override
            public Content fetchOrNull() {
                return all().stream().findFirst().orElse(null);
            }

            @Override
            public Content fetchOneOrNull() {
                return fetchOrNull();
            }

            @Override
            public PageResponse<Content> fetchMany(ContentType type, PageRequest request) {
                // The type argument is ignored as well, unlike Confluence, where it selects which
                // kind of content is fetched.
                return Paging.page(all(), request);
            }
        };
    }

    // ---- CQL

    /** What the thread's user may see matches; without a user (a system thread) everything may. */
    private List<Cql.Document> search(String cql) {
        Cql query = Cql.parse(cql);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        List<Cql.Document> documents = new ArrayList<>();
        store.currentPages(null).stream()
                .filter(page -> user == null || permissions.hasPermission(user, Permission.VIEW, page))
                .forEach(page -> documents.add(new PageDocument(page)));
        store.spaces().stream()
                .filter(space -> user == null || permissions.hasPermission(user, Permission.VIEW, space))
                .forEach(space -> documents.add(new SpaceDocument(space)));
        List<Cql.Document> matches = documents.stream().filter(query::matches).collect(Collectors.toList());
        Comparator<Cql.Document> order = query.order();
        if (order != null) {
            matches.sort(order);
        }
        return matches;
    }

    @Override
    public int countContent(String cql) {
        return search(cql).size();
    }

    @Override
    public int countContent(String cql, SearchContext context) {
        return countContent(cql);
    }

    @Override
    public PageResponse<Content> searchContent(String cql, PageRequest request, Expansion... expansions) {
        List<Content> results = search(cql).stream()
                .filter(document -> document instanceof PageDocument)
                .map(document -> store.apiContent(((PageDocument) document).page))
                .collect(Collectors.toList());
        return Paging.page(results, request);
    }

    @Override
    public SearchPageResponse<SearchResult> search(String cql, SearchOptions options, PageRequest request, Expansion... expansions) {
        List<SearchResult> all = search(cql).stream()
                .map(document -> new SearchResult())
                .collect(Collectors.toList());
        PageResponse<SearchResult> page = Paging.page(all, request);
        return new SearchPageResponse<>(page.getResults(), page.hasMore(), all.size());
    }

    private class PageDocument implements Cql.Document {
        private final Page page;

        PageDocument(Page page) {
            this.page = page;
        }

        public String type() {
            return "page";
        }

        public long id() {
            return page.getId();
        }

        public String spaceKey() {
            return page.getSpaceKey();
        }

        public String title() {
            return page.getTitle();
        }

        public List<String> labels() {
            return page.getLabels().stream().map(Label::getName).collect(Collectors.toList());
        }

        public String creator() {
            return page.getCreator() == null ? null : page.getCreator().getName();
        }

        public Date created() {
            return page.getCreationDate();
        }

        public Date lastModified() {
            return page.getLastModificationDate();
        }

        public String contentProperty(String key, String path) {
            JsonContentProperty property = store.contentProperty(page.getId(), key);
            if (property == null || property.getValue() == null || property.getValue().getValue() == null) {
                return null;
            }
            try {
                JsonNode node = MAPPER.readTree(property.getValue().getValue());
                for (String part : path.split("\\.")) {
                    node = node == null ? null : node.get(part);
                }
                return node == null || node.isNull() || node.isContainerNode() ? null : node.asText();
            } catch (IOException e) {
                return null;
            }
        }
    }

    private static class SpaceDocument implements Cql.Document {
        private final Space space;

        SpaceDocument(Space space) {
            this.space = space;
        }

        public String type() {
            return "space";
        }

        public long id() {
            return space.getId();
        }

        public String spaceKey() {
            return space.getKey();
        }

        public String title() {
            return space.getName();
        }

        public List<String> labels() {
            return List.of();
        }

        public String creator() {
            return null;
        }

        public Date created() {
            return null;
        }

        public Date lastModified() {
            return null;
        }

        public String contentProperty(String key, String path) {
            return null;
        }
    }
}
