// Stand-in host: space properties over the content store (the host's space property service).
// A property may be written by a Confluence administrator or a space administrator, or by the
// system when no user is signed in on the thread.
package host.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.message.Message;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public class SpaceProperties implements SpacePropertyService {

    private final Store store;
    private final Permissions permissions;

    public SpaceProperties(Store store, Permissions permissions) {
        this.store = store;
        this.permissions = permissions;
    }

    @Override
    public SpacePropertyFinder find(Expansion... expansions) {
        // The expansions are ignored, and the property always comes back as stored.
        return new SpacePropertyFinder() {
            private String spaceKey;
            private String key;

            @Override
            public SpacePropertyFinder withSpaceKey(String spaceKey) {
                this.spaceKey = spaceKey;
                return this;
            }

            @Override
            public SpacePropertyFinder withPropertyKey(String key) {
                this.key = key;
                return this;
            }

            @Override
            public JsonSpaceProperty fetchOrNull() {
                return store.spaceProperty(spaceKey, key);
            }
        };
    }

    @Override
    public Validator validator() {
        return new Validator() {
            @Override
            public ValidationResult validateCreate(JsonSpaceProperty property) {
                return validate(property, true);
            }

            @Override
            public ValidationResult validateUpdate(JsonSpaceProperty property) {
                return validate(property, false);
            }
        };
    }

    private ValidationResult validate(JsonSpaceProperty property, boolean create) {
        String spaceKey = property.getSpace() == null ? null : property.getSpace().getKey();
        List<ValidationError> errors = new ArrayList<>();
        JsonSpaceProperty existing = store.spaceProperty(spaceKey, property.getKey());
        if (store.space(spaceKey) == null) {
            errors.add(error("No space with key " + spaceKey));
        } else if (create && existing != null) {
            errors.add(error("The space already has the property " + property.getKey()));
        } else if (!create && existing == null) {
            errors.add(error("The space has no property " + property.getKey()));
        } else if (!create && (property.getVersion() == null
                || property.getVersion().getNumber() != existing.getVersion().getNumber() + 1)) {
            errors.add(error("The version must follow " + existing.getVersion().getNumber()));
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        boolean authorized = user == null || permissions.isConfluenceAdministrator(user)
                || permissions.hasPermission(SpacePermission.SET_PERMISSIONS_PERMISSION, store.space(spaceKey), user);
        return new ValidationResult(authorized, errors);
    }

    static ValidationError error(String text) {
        return new ValidationError(new Message(text));
    }

    @Override
    public JsonSpaceProperty create(JsonSpaceProperty property) {
        check(validate(property, true));
        return store.putSpaceProperty(property.getSpace().getKey(), property.getKey(), property.getValue(), null);
    }

    @Override
    public JsonSpaceProperty update(JsonSpaceProperty property) {
        check(validate(property, false));
        return store.putSpaceProperty(property.getSpace().getKey(), property.getKey(), property.getValue(), property.getVersion());
    }

    static void check(ValidationResult result) {
        if (!result.isSuccessful()) {
            throw new ServiceException(result.isAuthorized() ? result.toString() : "Not permitted");
        }
    }
}
