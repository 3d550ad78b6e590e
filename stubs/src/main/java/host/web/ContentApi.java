// Stand-in host: a small part of the host's own REST API (/rest/api), so that a user can do what
// the editor does: create a space; create a page or a draft and publish it; update a page's body;
// change its restrictions and labels; trash, restore and purge it; move and copy it; read it; and
// read and write content and space properties. Each change goes through the content store, which
// publishes the event the real host would.
package host.web;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.content.ContentProperties;
import host.content.Permissions;
import host.content.SpaceProperties;
import host.content.Store;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ContentApi {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Store store;
    private final Permissions permissions;
    private final ContentProperties contentProperties;
    private final SpaceProperties spaceProperties;

    public ContentApi(Store store, Permissions permissions, ContentProperties contentProperties, SpaceProperties spaceProperties) {
        this.store = store;
        this.permissions = permissions;
        this.contentProperties = contentProperties;
        this.spaceProperties = spaceProperties;
    }

    private static WebApplicationException error(Response.Status status, String message) {
        return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(MAPPER.createObjectNode().put("statusCode", status.getStatusCode()).put("message", message)).build());
    }

    private static ConfluenceUser user() {
        return AuthenticatedUserThreadLocal.get();
    }

    private static String text(JsonNode node, String path) {
        for (String part : path.split("\\.")) {
            node = node == null ? null : node.get(part);
        }
        return node == null || node.isNull() ? null : node.asText();
    }

    private Space space(String key) {
        Space space = store.space(key);
        if (space == null) {
            throw error(Response.Status.NOT_FOUND, "No space with key " + key);
        }
        return space;
    }

    /** The page, draft or trashed page with this id that the user may see. */
    private Page content(long id, Permission permission) {
        Page page = store.page(id);
        if (page == null || store.status(id) == ContentStatus.HISTORICAL
                || store.status(id) != ContentStatus.DRAFT && !permissions.hasPermission(user(), Permission.VIEW, page)) {
            throw error(Response.Status.NOT_FOUND, "No content with id " + id);
        }
        boolean allowed = store.status(id) == ContentStatus.DRAFT
                ? page.getCreator().equals(user())
                : permissions.hasPermission(user(), permission, page);
        if (!allowed) {
            throw error(Response.Status.FORBIDDEN, "Not permitted to change content " + id);
        }
        return page;
    }

    // ---- spaces

    @POST
    @Path("space")
    public ObjectNode createSpace(JsonNode body) {
        String key = text(body, "key");
        if (key == null || store.space(key) != null) {
            throw error(Response.Status.BAD_REQUEST, "A new space needs a key that is not taken");
        }
        return space(store.createSpace(key, text(body, "name") == null ? key : text(body, "name"), user()));
    }

    private ObjectNode space(Space space) {
        return MAPPER.createObjectNode().put("id", space.getId()).put("key", space.getKey()).put("name", space.getName());
    }

    // ---- content

    @POST
    @Path("content")
    public ObjectNode createContent(JsonNode body) {
        Space space = space(text(body, "space.key"));
        if (!permissions.hasPermission(user(), Permission.EDIT, space)) {
            throw error(Response.Status.FORBIDDEN, "Not permitted to add pages to " + space.getKey());
        }
        Page parent = null;
        if (body.path("ancestors").size() > 0) {
            parent = content(body.path("ancestors").get(0).path("id").asLong(), Permission.VIEW);
        }
        String title = text(body, "title");
        String storage = text(body, "body.storage.value");
        List<String> labels = new ArrayList<>();
        body.path("metadata").path("labels").forEach(label -> labels.add(label.path("name").asText()));
        if ("draft".equals(text(body, "status"))) {
            Page draft = store.createDraft(space, parent, title, storage, user());
            labels.forEach(label -> draft.addLabel(store.label(label, true)));
            return json(draft);
        }
        return json(store.createPage(space, parent, title, storage, user(), labels));
    }

    /** The current pages of a space that the user may see, optionally only those with a title. */
    @GET
    @Path("content")
    public ObjectNode findContent(@QueryParam("spaceKey") String spaceKey, @QueryParam("title") String title) {
        ObjectNode json = MAPPER.createObjectNode();
        ArrayNode results = json.putArray("results");
        // Every match comes back in one results array, with no start, limit or size fields,
        // whereas Confluence's own content search pages its results.
        store.currentPages(space(spaceKey)).stream()
                .filter(page -> title == null || title.equals(page.getTitle()))
                .filter(page -> permissions.hasPermission(user(), Permission.VIEW, page))
                .forEach(page -> results.add(json(page)));
        return json;
    }

    @GET
    @Path("content/{id}")
    public ObjectNode getContent(@PathParam("id") long id) {
        return json(content(id, Permission.VIEW));
    }

    /**
     * Publishes a draft, restores a trashed page (status "current"), or writes a new version of
     * the title and body. The version number must follow the current one.
     */
    @PUT
    @Path("content/{id}")
    public ObjectNode updateContent(@PathParam("id") long id, JsonNode body) {
        Page page = content(id, Permission.EDIT);
        ContentStatus status = store.status(id);
        if (status == ContentStatus.DRAFT) {
            if (body.path("title").isTextual()) {
                page.setTitle(body.path("title").asText());
            }
            if (text(body, "body.storage.value") != null) {
                page.setBodyAsString(text(body, "body.storage.value"));
            }
            return json(store.publishDraft(page));
        }
        if (status == ContentStatus.TRASHED) {
            store.restore(page);
            return json(page);
        }
        if (body.path("version").path("number").asInt() != page.getVersion() + 1) {
            throw error(Response.Status.CONFLICT, "The version must be " + (page.getVersion() + 1));
        }
        String storage = text(body, "body.storage.value");
        return json(store.updatePage(page, text(body, "title"), storage == null ? page.getBodyAsString() : storage, user()));
    }

    /** Trashes a current page; purges a trashed one. */
    @DELETE
    @Path("content/{id}")
    public Response deleteContent(@PathParam("id") long id) {
        Page page = content(id, Permission.EDIT);
        // A trashed page is purged by a second DELETE without the status=trashed query parameter
        // that Confluence requires before it purges.
        if (store.status(id) == ContentStatus.TRASHED) {
            store.purge(page);
        } else {
            store.trash(page);
        }
        return Response.noContent().build();
    }

    /** Moves the page: "append" makes it the last child of the target page, in the target's space. */
    @PUT
    @Path("content/{id}/move/{position}/{targetId}")
    public ObjectNode move(@PathParam("id") long id, @PathParam("position") String position, @PathParam("targetId") long targetId) {
        Page page = content(id, Permission.EDIT);
        Page target = content(targetId, Permission.EDIT);
        // Only append is accepted here, while Confluence's move also takes before and after as
        // positions.
        if (!"append".equals(position)) {
            throw error(Response.Status.BAD_REQUEST, "Only the append position is supported");
        }
        for (Page ancestor = target; ancestor != null; ancestor = ancestor.getParent()) {
            if (ancestor == page) {
                throw error(Response.Status.BAD_REQUEST, "A page cannot move under itself");
            }
        }
        store.move(page, target, target.getSpace());
        return json(page);
    }

    /** Copies the page under a parent page ("parent_page") or to the top of a space ("space"). */
    @POST
    @Path("content/{id}/copy")
    public ObjectNode copy(@PathParam("id") long id, JsonNode body) {
        Page origin = content(id, Permission.VIEW);
        String type = text(body, "destination.type");
        String value = text(body, "destination.value");
        Page parent = "parent_page".equals(type) ? content(Long.parseLong(value), Permission.EDIT) : null;
        Space space = parent != null ? parent.getSpace() : space(value);
        if (!permissions.hasPermission(user(), Permission.EDIT, space)) {
            throw error(Response.Status.FORBIDDEN, "Not permitted to add pages to " + space.getKey());
        }
        return json(store.copy(origin, space, parent, user()));
    }

    /** Replaces the view ("read") and edit ("update") restrictions given. */
    @PUT
    @Path("content/{id}/restriction")
    public ObjectNode setRestrictions(@PathParam("id") long id, JsonNode body) {
        Page page = content(id, Permission.SET_PERMISSIONS);
        for (JsonNode operation : body) {
            String type = "read".equals(text(operation, "operation")) ? ContentPermission.VIEW_PERMISSION : ContentPermission.EDIT_PERMISSION;
            List<ContentPermission> list = new ArrayList<>();
            operation.path("restrictions").path("user").forEach(user -> {
                ConfluenceUser subject = store.user(user.path("username").asText());
                if (subject == null) {
                    throw error(Response.Status.BAD_REQUEST, "No user " + user.path("username").asText());
                }
                list.add(ContentPermission.createUserPermission(type, subject));
            });
            operation.path("restrictions").path("group").forEach(group ->
                    list.add(ContentPermission.createGroupPermission(type, group.path("name").asText())));
            store.setRestrictions(page, type, list);
        }
        return json(page);
    }

    @POST
    @Path("content/{id}/label")
    public ObjectNode addLabels(@PathParam("id") long id, JsonNode body) {
        Page page = content(id, Permission.EDIT);
        body.forEach(label -> page.addLabel(store.label(label.path("name").asText(), true)));
        return json(page);
    }

    private ObjectNode json(Page page) {
        // Space, body, version, ancestors, labels and restrictions are always written out, as if
        // every expand had been asked for, whereas Confluence includes them only when the expand
        // parameter names them.
        ObjectNode json = MAPPER.createObjectNode()
                .put("id", String.valueOf(page.getId()))
                .put("type", "page")
                .put("status", store.status(page.getId()).name().toLowerCase())
                .put("title", page.getTitle());
        json.set("space", space(page.getSpace()));
        // The version's "by" is a plain user name here, where Confluence gives a user object.
        json.putObject("version").put("number", page.getVersion())
                .put("by", page.getLastModifier() == null ? null : page.getLastModifier().getName());
        json.putObject("body").putObject("storage").put("value", page.getBodyAsString()).put("representation", "storage");
        ArrayNode ancestors = json.putArray("ancestors");
        List<Page> chain = new ArrayList<>();
        for (Page ancestor = page.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            chain.add(0, ancestor);
        }
        chain.forEach(ancestor -> ancestors.addObject().put("id", String.valueOf(ancestor.getId())).put("title", ancestor.getTitle()));
        ArrayNode labels = json.putObject("metadata").putObject("labels").putArray("results");
        page.getLabels().forEach(label -> labels.addObject().put("prefix", "global").put("name", label.getName()));
        ObjectNode restrictions = json.putObject("restrictions");
        restrictions(restrictions.putObject("read"), page.getContentPermissionSet(ContentPermission.VIEW_PERMISSION));
        restrictions(restrictions.putObject("update"), page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION));
        return json;
    }

    private static void restrictions(ObjectNode json, ContentPermissionSet set) {
        ArrayNode users = json.putObject("restrictions").putObject("user").putArray("results");
        ArrayNode groups = ((ObjectNode) json.get("restrictions")).putObject("group").putArray("results");
        if (set != null) {
            for (ContentPermission permission : set) {
                if (permission.isUserPermission()) {
                    users.addObject().put("username", permission.getUserSubject().getName());
                } else {
                    groups.addObject().put("name", permission.getGroupName());
                }
            }
        }
    }

    // ---- properties

    @GET
    @Path("content/{id}/property/{key}")
    public ObjectNode getContentProperty(@PathParam("id") long id, @PathParam("key") String key) {
        content(id, Permission.VIEW);
        JsonContentProperty property = store.contentProperty(id, key);
        if (property == null) {
            throw error(Response.Status.NOT_FOUND, "No property " + key);
        }
        return property(key, property.getValue(), property.getVersion());
    }

    /** Creates the property, or updates it when the body's version number follows the stored one. */
    @PUT
    @Path("content/{id}/property/{key}")
    public ObjectNode putContentProperty(@PathParam("id") long id, @PathParam("key") String key, JsonNode body) {
        Page page = content(id, Permission.VIEW);
        JsonContentProperty property = new JsonContentProperty(store.apiContent(page), key,
                new JsonString(body.path("value").toString()), version(body));
        try {
            JsonContentProperty saved = store.contentProperty(id, key) == null
                    ? contentProperties.create(property) : contentProperties.update(property);
            return property(key, saved.getValue(), saved.getVersion());
        } catch (ServiceException e) {
            throw error(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("space/{spaceKey}/property/{key}")
    public ObjectNode getSpaceProperty(@PathParam("spaceKey") String spaceKey, @PathParam("key") String key) {
        space(spaceKey);
        JsonSpaceProperty property = store.spaceProperty(spaceKey, key);
        if (property == null) {
            throw error(Response.Status.NOT_FOUND, "No property " + key);
        }
        return property(key, property.getValue(), property.getVersion());
    }

    @PUT
    @Path("space/{spaceKey}/property/{key}")
    public ObjectNode putSpaceProperty(@PathParam("spaceKey") String spaceKey, @PathParam("key") String key, JsonNode body) {
        JsonSpaceProperty property = new JsonSpaceProperty(store.apiSpace(space(spaceKey)), key,
                new JsonString(body.path("value").toString()), version(body));
        try {
            JsonSpaceProperty saved = store.spaceProperty(spaceKey, key) == null
                    ? spaceProperties.create(property) : spaceProperties.update(property);
            return property(key, saved.getValue(), saved.getVersion());
        } catch (ServiceException e) {
            throw error(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    private static Version version(JsonNode body) {
        return body.path("version").has("number") ? new Version(body.path("version").path("number").asInt()) : null;
    }

    private static ObjectNode property(String key, JsonString value, Version version) {
        ObjectNode json = MAPPER.createObjectNode().put("key", key);
        try {
            json.set("value", MAPPER.readTree(value.getValue()));
        } catch (IOException e) {
            json.put("value", value.getValue());
        }
        json.putObject("version").put("number", version.getNumber());
        return json;
    }
}
