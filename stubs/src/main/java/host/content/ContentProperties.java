// Stand-in host: content properties over the content store (the host's content property
// service). A property may be written by a user who may edit the page, or by the system when no
// user is signed in on the thread; an update must carry the next version number.
package host.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public class ContentProperties implements ContentPropertyService {

    private final Store store;
    private final Permissions permissions;

    public ContentProperties(Store store, Permissions permissions) {
        this.store = store;
        this.permissions = permissions;
    }

    @Override
    public ContentPropertyFinder find(Expansion... expansions) {
        return new ContentPropertyFinder() {
            private ContentId contentId;
            private String key;

            @Override
            public ContentPropertyFinder withContentId(ContentId contentId) {
                this.contentId = contentId;
                return this;
            }

            @Override
            public ContentPropertyFinder withPropertyKey(String key) {
                this.key = key;
                return this;
            }

            @Override
            public JsonContentProperty fetchOrNull() {
                // Without a content id this finder gives null. The expansions passed to find are
                // ignored here, so the property comes back as stored, whereas the Confluence
                // service uses them to choose which fields of the result it fills in.
                return contentId == null ? null : store.contentProperty(contentId.asLong(), key);
            }

            @Override
            public JsonContentProperty fetchOneOrNull() {
                return fetchOrNull();
            }
        };
    }

    @Override
    public Validator validator() {
        return new Validator() {
            @Override
            public ValidationResult validateCreate(JsonContentProperty property) {
                return validate(property, "create");
            }

            @Override
            public ValidationResult validateUpdate(JsonContentProperty property) {
                return validate(property, "update");
            }

            @Override
            public ValidationResult validateDelete(JsonContentProperty property) {
                return validate(property, "delete");
            }
        };
    }

    private ValidationResult validate(JsonContentProperty property, String operation) {
        List<ValidationError> errors = new ArrayList<>();
        Page page = property.getContent() == null ? null : store.page(property.getContent().getId().asLong());
        JsonContentProperty existing = page == null ? null : store.contentProperty(page.getId(), property.getKey());
        if (page == null) {
            errors.add(SpaceProperties.error("No content for the property " + property.getKey()));
        } else if (operation.equals("create") && existing != null) {
            errors.add(SpaceProperties.error("The content already has the property " + property.getKey()));
        } else if (!operation.equals("create") && existing == null) {
            errors.add(SpaceProperties.error("The content has no property " + property.getKey()));
        } else if (operation.equals("update") && (property.getVersion() == null
                || property.getVersion().getNumber() != existing.getVersion().getNumber() + 1)) {
            errors.add(SpaceProperties.error("The version must follow " + existing.getVersion().getNumber()));
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        boolean authorized = user == null || page == null || permissions.hasPermission(user, Permission.EDIT, page);
        return new ValidationResult(authorized, errors);
    }

    @Override
    public JsonContentProperty create(JsonContentProperty property) {
        SpaceProperties.check(validate(property, "create"));
        return store.putContentProperty(property.getContent().getId().asLong(), property.getKey(), property.getValue(), null);
    }

    @Override
    public JsonContentProperty update(JsonContentProperty property) {
        SpaceProperties.check(validate(property, "update"));
        return store.putContentProperty(property.getContent().getId().asLong(), property.getKey(), property.getValue(), property.getVersion());
    }

    @Override
    public void delete(JsonContentProperty property) {
        SpaceProperties.check(validate(property, "delete"));
        store.deleteContentProperty(property.getContent().getId().asLong(), property.getKey());
    }
}
