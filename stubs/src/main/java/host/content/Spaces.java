// Stand-in host: spaces over the content store (the host's space manager and space service).
package host.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Spaces implements SpaceManager, SpaceService {

    private final Store store;
    public Spaces(Store store) {
        this.store = store;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return store.space(spaceKey);
    }

    @Override
    public Space getSpace(long id) {
        return store.space(id);
    }

    @Override
    public List<Space> getAllSpaces() {
        return store.spaces();
    }

    @Override
    public SpaceLogo getLogoForSpace(String spaceKey) {
        // Every key gets the same default logo path, where the host gives a space's uploaded logo
        // when it has one.
        return new SpaceLogo(store.spaceLogoPath(spaceKey));
    }

    @Override
    public SpaceFinder find(Expansion... expansions) {
        return new SpaceFinder() {
            private List<String> keys;

            @Override
            public SpaceFinder withKeys(String... spaceKeys) {
                keys = Arrays.asList(spaceKeys);
                return this;
            }

            @Override
            public SpaceFinder withStatus(SpaceStatus status) {
                // The status is ignored, so no space is filtered out by it.
                return this;
            }

            private List<com.atlassian.confluence.api.model.content.Space> all() {
                return store.spaces().stream()
                        .filter(space -> keys == null || keys.contains(space.getKey()))
                        .map(store::apiSpace)
                        .collect(Collectors.toList());
            }

            @Override
            public com.atlassian.confluence.api.model.content.Space fetchOrNull() {
                return all().stream().findFirst().orElse(null);
            }

            @Override
            public PageResponse<com.atlassian.confluence.api.model.content.Space> fetchMany(PageRequest request) {
                return Paging.page(all(), request);
            }
        };
    }
}
