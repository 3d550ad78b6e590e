// Stand-in for the host REST API's content property service, written from the plugin's calls.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.validation.ValidationResult;

public interface ContentPropertyService {

    ContentPropertyFinder find(Expansion... expansions);

    Validator validator();

    JsonContentProperty create(JsonContentProperty property);

    JsonContentProperty update(JsonContentProperty property);

    void delete(JsonContentProperty property);

    interface ContentPropertyFinder {

        ContentPropertyFinder withContentId(ContentId contentId);

        ContentPropertyFinder withPropertyKey(String key);

        JsonContentProperty fetchOrNull();

        JsonContentProperty fetchOneOrNull();
    }

    interface Validator {

        ValidationResult validateCreate(JsonContentProperty property);

        ValidationResult validateUpdate(JsonContentProperty property);

        ValidationResult validateDelete(JsonContentProperty property);
    }
}
