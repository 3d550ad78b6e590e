// Stand-in for the host REST API's space service, written from the plugin's calls.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

public interface SpaceService {

    SpaceFinder find(Expansion... expansions);

    interface SpaceFinder {

        SpaceFinder withKeys(String... spaceKeys);

        SpaceFinder withStatus(SpaceStatus status);

        Space fetchOrNull();

        PageResponse<Space> fetchMany(PageRequest request);
    }
}
