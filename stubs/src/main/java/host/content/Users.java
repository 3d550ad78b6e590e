// Stand-in host: users, groups and sign-in state read from the content store (the host's user
// accessor, group manager and SAL user manager).
package host.content;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ProfilePictureInfo;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.DefaultGroup;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import jakarta.servlet.http.HttpServletRequest;

public class Users implements UserAccessor, GroupManager, UserManager {

    private final Store store;

    public Users(Store store) {
        this.store = store;
    }

    @Override
    public ConfluenceUser getUserByName(String username) {
        return store.user(username);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey userKey) {
        return userKey == null ? null : store.user(userKey.getStringValue());
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey userKey) {
        return getUserByKey(userKey);
    }

    @Override
    public boolean exists(String username) {
        return store.user(username) != null;
    }

    @Override
    public boolean isDeactivated(String username) {
        return store.isDeactivated(username);
    }

    @Override
    public Iterable<ConfluenceUser> getMembers(Group group) {
        return store.members(group.getName());
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(ConfluenceUser user) {
        // Always the default picture with the user's name as a query, unlike Confluence, which
        // gives the user's own uploaded picture when there is one.
        return new ProfilePictureInfo("/images/icons/profilepics/default.svg?user=" + user.getName());
    }

    @Override
    public Group getGroup(String groupName) {
        return store.groupExists(groupName) ? new DefaultGroup(groupName) : null;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        ConfluenceUser user = store.user(request.getRemoteUser());
        return user == null ? null : new UserProfile(user.getKey());
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        UserProfile profile = getRemoteUser(request);
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return store.isAdministrator(getUserByKey(userKey));
    }
}
