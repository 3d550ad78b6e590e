// Stand-in for the host's space manager, written from the plugin's calls.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {

    /** The space with this key, or null. */
    Space getSpace(String spaceKey);

    /** The space with this id, or null. */
    Space getSpace(long id);

    List<Space> getAllSpaces();

    SpaceLogo getLogoForSpace(String spaceKey);
}
