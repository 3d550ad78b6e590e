// Stand-in host: space permissions and page restrictions (the host's permission managers).
// A page is visible when the space may be viewed and the page and its ancestors have no view
// restriction that leaves the user out; it is editable when, besides, the space may be edited
// and the page's edit restriction lets the user in.
package host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Permissions implements PermissionManager, SpacePermissionManager, ContentPermissionManager {

    private final Store store;

    public Permissions(Store store) {
        this.store = store;
    }

    @Override
    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return store.isAdministrator(user);
    }

    @Override
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        // A null user is always refused here, while the host takes a null user as anonymous and
        // may let it in.
        if (user == null || target == null) {
            return false;
        }
        if (target instanceof Space) {
            return hasPermission(spaceType(permission), (Space) target, user);
        }
        if (target instanceof AbstractPage) {
            AbstractPage page = ((AbstractPage) target).getLatestVersion();
            switch (permission) {
                case VIEW:
                    return canView(user, page);
                case EDIT:
                    return canEdit(user, page);
                case SET_PERMISSIONS:
                    return canEdit(user, page)
                            && hasPermission(SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION, page.getSpace(), user);
                default:
                    // Every other permission, REMOVE among them, is granted only by the space's
                    // set-permissions permission; the host checks REMOVE on a page against the
                    // space's remove-page permission.
                    return hasPermission(SpacePermission.SET_PERMISSIONS_PERMISSION, page.getSpace(), user);
            }
        }
        return false;
    }

    private static String spaceType(Permission permission) {
        switch (permission) {
            case VIEW:
                return SpacePermission.VIEWSPACE_PERMISSION;
            case EDIT:
                return SpacePermission.CREATEEDIT_PAGE_PERMISSION;
            case SET_PERMISSIONS:
                return SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION;
            default:
                return SpacePermission.SET_PERMISSIONS_PERMISSION;
        }
    }

    private boolean canView(ConfluenceUser user, AbstractPage page) {
        if (!hasPermission(SpacePermission.VIEWSPACE_PERMISSION, page.getSpace(), user)) {
            return false;
        }
        for (AbstractPage current = page; current != null;
             current = current instanceof Page ? ((Page) current).getParent() : null) {
            if (!admits(current.getContentPermissionSet(ContentPermission.VIEW_PERMISSION), user)) {
                return false;
            }
        }
        return true;
    }

    private boolean canEdit(ConfluenceUser user, AbstractPage page) {
        return canView(user, page)
                && hasPermission(SpacePermission.CREATEEDIT_PAGE_PERMISSION, page.getSpace(), user)
                && admits(page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION), user);
    }

    private boolean admits(ContentPermissionSet set, ConfluenceUser user) {
        if (set == null || set.isEmpty()) {
            return true;
        }
        for (ContentPermission permission : set) {
            if (permission.isUserPermission() && permission.getUserSubject().equals(user)
                    || permission.isGroupPermission() && store.isMember(user, permission.getGroupName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(String permissionType, Space space, ConfluenceUser user) {
        if (space == null || user == null) {
            return false;
        }
        synchronized (store) {
            return space.getPermissions().stream().anyMatch(permission -> permission.getType().equals(permissionType)
                    && (permission.isUserPermission() && permission.getUserSubject().equals(user)
                    || permission.isGroupPermission() && store.isMember(user, permission.getGroup())));
        }
    }

    @Override
    public void savePermission(SpacePermission permission) {
        synchronized (store) {
            List<SpacePermission> permissions = permission.getSpace().getPermissions();
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    @Override
    public void flushCaches() {
        // Permissions are read from the model on every check; there is nothing cached.
    }

    @Override
    public void setContentPermissions(Map<String, Collection<ContentPermission>> permissions, ContentEntityObject content) {
        permissions.forEach((type, list) -> store.setRestrictions(content, type, list));
    }
}
