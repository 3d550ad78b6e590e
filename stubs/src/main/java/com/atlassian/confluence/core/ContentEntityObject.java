// Stand-in for the host's content entity: the base of pages and drafts, holding the fields the plugin reads.
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentEntityObject implements Searchable {
    private long id;
    private String title;
    private final BodyContent bodyContent = new BodyContent(this, "");
    private int version = 1;
    private List<Label> labels = new ArrayList<>();
    private final List<ContentPermissionSet> contentPermissionSets = new ArrayList<>();
    private ContentEntityObject latestVersion;
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private Date creationDate;
    private Date lastModificationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public String getBodyAsString() {
        return bodyContent.getBody();
    }

    public void setBodyAsString(String body) {
        bodyContent.setBody(body);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** A copy of the labels of this entity, so callers may change the labels while they walk it. */
    public List<Label> getLabels() {
        return new ArrayList<>(labels);
    }

    /** Adds the label; false when the entity has it already. */
    public boolean addLabel(Label label) {
        return !labels.contains(label) && labels.add(label);
    }

    public void removeLabel(Label label) {
        labels.remove(label);
    }

    public boolean hasContentPermissions() {
        return contentPermissionSets.stream().anyMatch(set -> !set.isEmpty());
    }

    /** The permission set of the given type ("View" or "Edit"), or null when there is none. */
    public ContentPermissionSet getContentPermissionSet(String type) {
        return contentPermissionSets.stream().filter(set -> set.getType().equals(type)).findFirst().orElse(null);
    }

    /** Puts the set in place of any set of the same type; an empty set removes the type. */
    public void setContentPermissionSet(ContentPermissionSet set) {
        contentPermissionSets.removeIf(existing -> existing.getType().equals(set.getType()));
        if (!set.isEmpty()) {
            contentPermissionSets.add(set);
        }
    }

    /** The current version of this entity: itself when it is current, else the entity it is a version of. */
    public ContentEntityObject getLatestVersion() {
        return latestVersion == null ? this : latestVersion;
    }

    /** Marks this entity as an old version of the given current entity (null: this is the current one). */
    public void setLatestVersion(ContentEntityObject latestVersion) {
        this.latestVersion = latestVersion;
    }

    public long getLatestVersionId() {
        return getLatestVersion().getId();
    }

    public boolean isLatestVersion() {
        return latestVersion == null;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }
}
