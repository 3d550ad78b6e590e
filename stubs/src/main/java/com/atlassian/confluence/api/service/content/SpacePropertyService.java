// Stand-in for the host REST API's space property service, written from the plugin's calls.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.validation.ValidationResult;

public interface SpacePropertyService {

    SpacePropertyFinder find(Expansion... expansions);

    Validator validator();

    JsonSpaceProperty create(JsonSpaceProperty property);

    JsonSpaceProperty update(JsonSpaceProperty property);

    interface SpacePropertyFinder {

        SpacePropertyFinder withSpaceKey(String spaceKey);

        SpacePropertyFinder withPropertyKey(String key);

        JsonSpaceProperty fetchOrNull();
    }

    interface Validator {

        ValidationResult validateCreate(JsonSpaceProperty property);

        ValidationResult validateUpdate(JsonSpaceProperty property);
    }
}
