/*
 * Request body describing one Confluence page version for the external API: page id, name, URL and
 * content, creator and modifier, version number, whether it is the latest version, and the last
 * modification time as a Long. The main constructor turns each ConfluenceUser into a nested
 * ExternalAPIUser holding the key string and name. The class has only getters, and equals and
 * hashCode cover all nine fields, with the nested users compared by value.
 */
package co.uk.dralavan.compliance.json.externalapi;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

public class ExternalAPIRequest {

    private String pageId;
    private String pageName;
    private String pageUrl;
    private String content;
    private ExternalAPIUser creator;
    private ExternalAPIUser modifier;
    private int pageVersion;
    private boolean isPageLatestVersion;
    private Long lastModificationDate;

    /**
     * Leaves every field null, 0 or false, including creator and modifier.
     */
    public ExternalAPIRequest() { }

    public ExternalAPIRequest(String pageId, String pageName, String pageUrl, String content, ConfluenceUser creator,
                              ConfluenceUser modifier, int pageVersion, boolean isPageLatestVersion,
                              Long lastModificationDate) {
        this.pageId = pageId;
        this.pageName = pageName;
        this.pageUrl = pageUrl;
        this.content = content;
        // Starts from a user with empty id and name, so after this constructor creator is never
        // null even when the ConfluenceUser is.
        this.creator = new ExternalAPIUser("", "");
        if (creator != null) {
            // A non-null user must have a non-null key, whose string value becomes the id.
            this.creator = new ExternalAPIUser(creator.getKey().getStringValue(), creator.getName());
        }
        this.modifier = new ExternalAPIUser("", "");
        if (modifier != null) {
            this.modifier = new ExternalAPIUser(modifier.getKey().getStringValue(), modifier.getName());
        }
        this.pageVersion = pageVersion;
        this.isPageLatestVersion = isPageLatestVersion;
        this.lastModificationDate = lastModificationDate;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getContent() {
        return content;
    }

    public ExternalAPIUser getCreator() {
        return creator;
    }

    public ExternalAPIUser getModifier() {
        return modifier;
    }

    public int getPageVersion() {
        return pageVersion;
    }

    /**
     * Named getIs rather than is, so bean property detection gives the name isPageLatestVersion,
     * matching the field.
     */
    public boolean getIsPageLatestVersion() {
        return isPageLatestVersion;
    }

    /**
     * Private pair of id and username; value equality lets two requests with matching users
     * compare equal.
     */
    private static class ExternalAPIUser {

        private String id;
        private String username;

        public ExternalAPIUser() { }

        /**
         * Package-level constructor used by the enclosing class; the public no-argument one leaves
         * both fields null.
         */
        ExternalAPIUser(String id, String username) {
            this.id = id;
            this.username = username;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExternalAPIUser that = (ExternalAPIUser) o;
            return Objects.equals(id, that.id) &&
                    Objects.equals(username, that.username);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, username);
        }
    }

    public Long getlastModificationDate() {
        return lastModificationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalAPIRequest that = (ExternalAPIRequest) o;
        return Objects.equals(pageId, that.pageId) &&
                Objects.equals(pageName, that.pageName) &&
                Objects.equals(pageUrl, that.pageUrl) &&
                Objects.equals(content, that.content) &&
                Objects.equals(creator, that.creator) &&
                Objects.equals(modifier, that.modifier) &&
                pageVersion == that.pageVersion &&
                isPageLatestVersion == that.isPageLatestVersion &&
                Objects.equals(lastModificationDate, that.lastModificationDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pageId, pageName, pageUrl, content, creator, modifier, pageVersion, isPageLatestVersion,
                lastModificationDate);
    }
}
