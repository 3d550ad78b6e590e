// Stand-in host: the in-memory content model (users, groups, spaces, pages with every version,
// labels, restrictions, drafts, content and space properties), seeded from the seed file. Every
// change publishes the event the real host would, unless the save context suppresses events.
package host.content;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.web.Icon;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.event.api.EventPublisher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class Store {

    /** The seed file's shape. */
    public static class Seed {
        /** What the seed file is, for its reader. */
        public String description;
        public List<String> administratorGroups = new ArrayList<>();
        public List<SeedUser> users = new ArrayList<>();
        public List<SeedGroup> groups = new ArrayList<>();
        public List<SeedSpace> spaces = new ArrayList<>();
    }

    public static class SeedUser {
        public String name;
        public String fullName;
        public String email;
        public String password;
        public boolean deactivated;
    }

    public static class SeedGroup {
        public String name;
        public List<String> members = new ArrayList<>();
    }

    public static class SeedSpace {
        public String key;
        public String name;
        public Map<String, List<String>> permissions = new LinkedHashMap<>();
        public Map<String, List<String>> groupPermissions = new LinkedHashMap<>();
        public List<SeedPage> pages = new ArrayList<>();
    }

    public static class SeedPage {
        public String title;
        public String creator;
        public String body = "";
        public List<String> labels = new ArrayList<>();
        public List<SeedPage> children = new ArrayList<>();
        public Date lastModified;
        /** Content properties by key, with their JSON values. */
        public Map<String, JsonNode> properties = new LinkedHashMap<>();
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, ConfluenceUserImpl> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> deactivated = new LinkedHashSet<>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    private final Set<String> administratorGroups = new LinkedHashSet<>();
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    /** Every page object by id: current, trashed, draft and historical versions. */
    private final Map<Long, Page> content = new LinkedHashMap<>();
    private final Map<Long, ContentStatus> status = new HashMap<>();
    /** Older versions of each page, oldest first. */
    private final Map<Long, List<Page>> history = new HashMap<>();
    private final Map<Long, Map<String, JsonContentProperty>> contentProperties = new HashMap<>();
    private final Map<String, Map<String, JsonSpaceProperty>> spaceProperties = new HashMap<>();
    /** The labels that exist, by name. */
    private final Map<String, Label> labels = new HashMap<>();
    /** The publisher of the node a thread works for; threads a node starts inherit it. */
    private final InheritableThreadLocal<EventPublisher> nodePublisher = new InheritableThreadLocal<>();
    private EventPublisher eventPublisher;

    public static Store load(String seed) {
        ObjectMapper mapper = new ObjectMapper();
        try (InputStream in = new File(seed).isFile()
                ? new java.io.FileInputStream(seed)
                : Store.class.getClassLoader().getResourceAsStream(seed)) {
            if (in == null) {
                throw new IllegalArgumentException("Seed file not found: " + seed);
            }
            Store store = new Store();
            store.seed(mapper.readValue(in, Seed.class));
            return store;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void seed(Seed seed) {
        administratorGroups.addAll(seed.administratorGroups);
        for (SeedUser user : seed.users) {
            users.put(user.name, new ConfluenceUserImpl(user.name, user.fullName, user.email));
            passwords.put(user.name, user.password);
            if (user.deactivated) {
                deactivated.add(user.name);
            }
        }
        for (SeedGroup group : seed.groups) {
            groups.put(group.name, new LinkedHashSet<>(group.members));
        }
        for (SeedSpace seedSpace : seed.spaces) {
            Space space = new Space(ids.incrementAndGet(), seedSpace.key, seedSpace.name);
            seedSpace.permissions.forEach((user, types) -> types.forEach(type ->
                    space.getPermissions().add(SpacePermission.createUserSpacePermission(type, space, user(user)))));
            seedSpace.groupPermissions.forEach((group, types) -> types.forEach(type ->
                    space.getPermissions().add(SpacePermission.createGroupSpacePermission(type, space, group))));
            spaces.put(space.getKey(), space);
            seedPages(space, null, seedSpace.pages);
        }
    }

    private void seedPages(Space space, Page parent, List<SeedPage> seedPages) {
        for (SeedPage seedPage : seedPages) {
            Page page = newPage(space, parent, seedPage.title, seedPage.body, user(seedPage.creator));
            seedPage.labels.forEach(label -> page.addLabel(label(label, true)));
            status.put(page.getId(), ContentStatus.CURRENT);
            if (seedPage.lastModified != null) {
                page.setLastModificationDate(seedPage.lastModified);
            }
            seedPage.properties.forEach((key, value) -> putContentProperty(page.getId(), key, new JsonString(value.toString()), null));
            if (space.getHomePage() == null) {
                space.setHomePage(page);
            }
            seedPages(space, page, seedPage.children);
        }
    }

    /**
     * Changes made by this thread, and by the threads it starts, publish their events to this
     * publisher: the one of the node the thread works for. The first one bound serves the others.
     */
    public synchronized void bindPublisher(EventPublisher publisher) {
        nodePublisher.set(publisher);
        if (eventPublisher == null) {
            eventPublisher = publisher;
        }
    }

    private void publish(Object event) {
        EventPublisher publisher = nodePublisher.get() != null ? nodePublisher.get() : eventPublisher;
        if (publisher != null) {
            publisher.publish(event);
        }
    }

    // ---- labels

    /** The label with this name, created first when create is set; null when it does not exist. */
    public synchronized Label label(String name, boolean create) {
        return create ? labels.computeIfAbsent(name, Label::new) : labels.get(name);
    }

    // ---- users and groups

    public synchronized ConfluenceUserImpl user(String name) {
        return name == null ? null : users.get(name);
    }

    /** A deactivated user cannot sign in. */
    public synchronized boolean checkPassword(String name, String password) {
        return password != null && password.equals(passwords.get(name)) && !deactivated.contains(name);
    }

    public synchronized boolean isDeactivated(String name) {
        return deactivated.contains(name);
    }

    public synchronized boolean groupExists(String group) {
        return groups.containsKey(group);
    }

    public synchronized List<ConfluenceUser> members(String group) {
        return groups.getOrDefault(group, Set.of()).stream().map(this::user).collect(Collectors.toList());
    }

    public synchronized boolean isMember(ConfluenceUser user, String group) {
        return user != null && groups.getOrDefault(group, Set.of()).contains(user.getName());
    }

    public synchronized boolean isAdministrator(ConfluenceUser user) {
        return administratorGroups.stream().anyMatch(group -> isMember(user, group));
    }

    // ---- spaces

    public synchronized Space space(String key) {
        return key == null ? null : spaces.get(key);
    }

    public synchronized Space space(long id) {
        return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
    }

    public synchronized List<Space> spaces() {
        return new ArrayList<>(spaces.values());
    }

    /** The creator gets every space permission; the home page is created with the space-create trigger. */
    public Space createSpace(String key, String name, ConfluenceUser creator) {
        Space space;
        Page home;
        synchronized (this) {
            if (spaces.containsKey(key)) {
                throw new IllegalArgumentException("A space with key " + key + " already exists");
            }
            space = new Space(ids.incrementAndGet(), key, name);
            for (String type : List.of(SpacePermission.VIEWSPACE_PERMISSION, SpacePermission.CREATEEDIT_PAGE_PERMISSION,
                    SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION, SpacePermission.SET_PERMISSIONS_PERMISSION)) {
                space.getPermissions().add(SpacePermission.createUserSpacePermission(type, space, creator));
            }
            spaces.put(key, space);
            home = newPage(space, null, name + " Home", "", creator);
            status.put(home.getId(), ContentStatus.CURRENT);
            space.setHomePage(home);
        }
        publish(new SpaceCreateEvent(this, space));
        publish(new PageCreateEvent(this, home, PageUpdateTrigger.SPACE_CREATE));
        return space;
    }

    public String spaceLogoPath(String key) {
        return "/images/logo/default-space-logo.svg?spaceKey=" + key;
    }

    // ---- pages

    private Page newPage(Space space, Page parent, String title, String body, ConfluenceUser creator) {
        Page page = new Page();
        page.setId(ids.incrementAndGet());
        page.setTitle(title);
        page.setBodyAsString(body == null ? "" : body);
        page.setSpace(space);
        page.setParent(parent);
        page.setCreator(creator);
        page.setLastModifier(creator);
        Date now = new Date();
        page.setCreationDate(now);
        page.setLastModificationDate(now);
        if (parent != null) {
            parent.getChildren().add(page);
        }
        content.put(page.getId(), page);
        return page;
    }

    public synchronized Page page(long id) {
        return content.get(id);
    }

    public synchronized ContentStatus status(long id) {
        return status.get(id);
    }

    /** Current pages, in creation order; of one space when a space is given. */
    public synchronized List<Page> currentPages(Space space) {
        return content.values().stream()
                .filter(page -> status.get(page.getId()) == ContentStatus.CURRENT)
                .filter(page -> space == null || page.getSpace() == space)
                .collect(Collectors.toList());
    }

    public synchronized Page version(Page page, int version) {
        Page latest = page.getLatestVersion();
        if (latest.getVersion() == version) {
            return latest;
        }
        return history.getOrDefault(latest.getId(), List.of()).stream()
                .filter(old -> old.getVersion() == version).findFirst().orElse(null);
    }

    public Page createPage(Space space, Page parent, String title, String body, ConfluenceUser creator, List<String> labels) {
        Page page;
        synchronized (this) {
            page = newPage(space, parent, title, body, creator);
            labels.forEach(label -> page.addLabel(label(label, true)));
            status.put(page.getId(), ContentStatus.CURRENT);
        }
        publish(new PageCreateEvent(this, page, PageUpdateTrigger.UNKNOWN));
        return page;
    }

    public synchronized Page createDraft(Space space, Page parent, String title, String body, ConfluenceUser creator) {
        Page draft = newPage(space, null, title, body, creator);
        draft.setParent(parent);
        status.put(draft.getId(), ContentStatus.DRAFT);
        return draft;
    }

    public synchronized Page draft(long id) {
        return status.get(id) == ContentStatus.DRAFT ? content.get(id) : null;
    }

    /** The draft becomes the page, keeping its id and labels. */
    public Page publishDraft(Page draft) {
        synchronized (this) {
            status.put(draft.getId(), ContentStatus.CURRENT);
            if (draft.getParent() != null) {
                draft.getParent().getChildren().add(draft);
            }
            draft.setLastModificationDate(new Date());
        }
        publish(new PageCreateEvent(this, draft, PageUpdateTrigger.UNKNOWN));
        return draft;
    }

    /** Keeps the current state as an old version, then writes the new one. */
    public Page updatePage(Page page, String title, String body, ConfluenceUser modifier) {
        synchronized (this) {
            Page old = new Page();
            old.setId(ids.incrementAndGet());
            old.setTitle(page.getTitle());
            old.setBodyAsString(page.getBodyAsString());
            old.setVersion(page.getVersion());
            old.setSpace(page.getSpace());
            old.setParent(page.getParent());
            old.setCreator(page.getCreator());
            old.setLastModifier(page.getLastModifier());
            old.setCreationDate(page.getCreationDate());
            old.setLastModificationDate(page.getLastModificationDate());
            old.setLatestVersion(page);
            content.put(old.getId(), old);
            status.put(old.getId(), ContentStatus.HISTORICAL);
            history.computeIfAbsent(page.getId(), id -> new ArrayList<>()).add(old);
            if (title != null) {
                page.setTitle(title);
            }
            page.setBodyAsString(body);
            page.setVersion(page.getVersion() + 1);
            page.setLastModifier(modifier);
            page.setLastModificationDate(new Date());
        }
        publish(new PageUpdateEvent(this, page, PageUpdateTrigger.EDIT_PAGE));
        return page;
    }

    /** Saves a page object in place (any version); a current page publishes an update event. */
    public void save(ContentEntityObject entity, boolean suppressEvents) {
        boolean current;
        synchronized (this) {
            current = status.get(entity.getId()) == ContentStatus.CURRENT;
        }
        // Nothing is written, since the objects already live in the maps; unlike the host's save,
        // this only decides whether an update event goes out.
        if (current && !suppressEvents && entity instanceof Page) {
            publish(new PageUpdateEvent(this, (Page) entity, PageUpdateTrigger.UNKNOWN));
        }
    }

    public synchronized void setRestrictions(ContentEntityObject entity, String type, Collection<ContentPermission> permissions) {
        entity.setContentPermissionSet(new ContentPermissionSet(type, permissions));
    }

    public void trash(Page page) {
        synchronized (this) {
            status.put(page.getId(), ContentStatus.TRASHED);
            if (page.getParent() != null) {
                page.getParent().getChildren().remove(page);
            }
        }
        publish(new PageTrashedEvent(this, page));
    }

    public void restore(Page page) {
        synchronized (this) {
            status.put(page.getId(), ContentStatus.CURRENT);
            if (page.getParent() != null && status.get(page.getParent().getId()) == ContentStatus.CURRENT) {
                page.getParent().getChildren().add(page);
            } else {
                page.setParent(null);
            }
        }
        publish(new PageRestoreEvent(this, page));
    }

    /** Removes a trashed page with its versions and properties. */
    public void purge(Page page) {
        synchronized (this) {
            content.remove(page.getId());
            status.remove(page.getId());
            for (Page old : history.getOrDefault(page.getId(), List.of())) {
                content.remove(old.getId());
                status.remove(old.getId());
            }
            history.remove(page.getId());
            contentProperties.remove(page.getId());
        }
        publish(new PageRemoveEvent(this, page));
    }

    /** Moves the page (with its children) under another parent, or to the top of another space. */
    public void move(Page page, Page newParent, Space newSpace) {
        Space oldSpace = page.getSpace();
        Page oldParent = page.getParent();
        synchronized (this) {
            if (oldParent != null) {
                oldParent.getChildren().remove(page);
            }
            page.setParent(newParent);
            if (newParent != null) {
                newParent.getChildren().add(page);
                newSpace = newParent.getSpace();
            }
            moveToSpace(page, newSpace);
        }
        publish(new PageMoveEvent(this, page, oldSpace, oldSpace != newSpace));
    }

    private void moveToSpace(Page page, Space space) {
        page.setSpace(space);
        history.getOrDefault(page.getId(), List.of()).forEach(old -> old.setSpace(space));
        page.getChildren().forEach(child -> moveToSpace(child, space));
    }

    public Page copy(Page origin, Space space, Page parent, ConfluenceUser creator) {
        Page copy;
        synchronized (this) {
            copy = newPage(space, parent, "Copy of " + origin.getTitle(), origin.getBodyAsString(), creator);
            origin.getLabels().forEach(copy::addLabel);
            status.put(copy.getId(), ContentStatus.CURRENT);
        }
        publish(new PageCopyEvent(this, origin, copy));
        return copy;
    }

    // ---- the api model

    public com.atlassian.confluence.api.model.content.Space apiSpace(Space space) {
        return space == null ? null : new com.atlassian.confluence.api.model.content.Space(
                space.getId(), space.getKey(), space.getName(), new Icon(spaceLogoPath(space.getKey())));
    }

    public synchronized Content apiContent(Page page) {
        return new Content(page.getContentId(), page.getTitle(), new Version(page.getVersion()), apiSpace(page.getSpace()));
    }

    // ---- properties

    public synchronized JsonContentProperty contentProperty(long contentId, String key) {
        return contentProperties.getOrDefault(contentId, Map.of()).get(key);
    }

    /** Stores the property as the given version (1 when none is given). */
    public synchronized JsonContentProperty putContentProperty(long contentId, String key, JsonString value, Version version) {
        Page page = content.get(contentId);
        JsonContentProperty property = new JsonContentProperty(apiContent(page), key, value,
                version == null ? new Version(1) : version);
        contentProperties.computeIfAbsent(contentId, id -> new LinkedHashMap<>()).put(key, property);
        return property;
    }

    public synchronized void deleteContentProperty(long contentId, String key) {
        contentProperties.getOrDefault(contentId, new HashMap<>()).remove(key);
    }

    public synchronized JsonSpaceProperty spaceProperty(String spaceKey, String key) {
        return spaceProperties.getOrDefault(spaceKey, Map.of()).get(key);
    }

    public synchronized JsonSpaceProperty putSpaceProperty(String spaceKey, String key, JsonString value, Version version) {
        JsonSpaceProperty property = new JsonSpaceProperty(apiSpace(spaces.get(spaceKey)), key, value,
                version == null ? new Version(1) : version);
        spaceProperties.computeIfAbsent(spaceKey, k -> new LinkedHashMap<>()).put(key, property);
        return property;
    }
}
