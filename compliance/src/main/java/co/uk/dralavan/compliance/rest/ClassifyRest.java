package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.service.ClassificationService;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Resource for classifying Page objects.
 *
 */
@Path("/classify")
public class ClassifyRest {

  @ComponentImport
  private final PageManager pageManager;
  @ComponentImport
  private final PermissionManager permissionManager;
  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final UserAccessor userAccessor;
  private final ClassificationService classificationService;
  private static final Logger log = LoggerFactory.getLogger(ClassifyRest.class);

  @Inject
  public ClassifyRest(
      PageManager pageManager,
      PermissionManager permissionManager,
      UserManager userManager,
      UserAccessor userAccessor,
      ClassificationService classificationService) {
    this.pageManager = pageManager;
    this.permissionManager = permissionManager;
    this.userManager = userManager;
    this.userAccessor = userAccessor;
    this.classificationService = classificationService;
  }

  /**
   * Classify a page and optionally recursively classify children.
   * <p>
   * This method retrieves global and specific space settings
   * to apply user and space permission checking.
   * <p>
   * Once permissions are confirmed the page is classified with the chosen level.
   * <p>
   * If Inherit Classification is enabled globally we recursively classify child pages.
   *
   * @param request The {@link HttpServletRequest} used to find the remote user
   * @param pid     The page id to classify
   * @param lid     The chosen level id
   * @return HTTP 200 on success, HTTP 400 if the classification fails, HTTP 403 or HTTP 404 otherwise
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response classifyPage(
      @Context HttpServletRequest request,
      @QueryParam("pid") long pid,
      @QueryParam("lid") int lid)
  {
    // Throws NullPointerException when the request has no remote user. The page is fetched before
    // the user is checked.
    ConfluenceUser user = userAccessor.getExistingUserByKey(
        Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
    );
    Page page = pageManager.getPage(pid);
    // A null user ends in 403 below, before the page is looked at.
    if (user != null) {

      if (page != null) {

        // Check if the user has edit permission
        if (!permissionManager.hasPermission(user, Permission.EDIT, page)) {
          return Response.status(Response.Status.FORBIDDEN).build();
        }

        /*
         * Grab global settings and space settings
         */
        SpaceSettingsPropertyJson spaceSettingsPropertyJson = classificationService.getSpaceSettings(page.getSpaceKey());
        GlobalSettingsJson globalSettings = classificationService.getSettings();

        boolean restrictGloballyControlled = Boolean.TRUE.equals(globalSettings.getRestrictGloballyControlled());
        boolean isGloballyRestricted = Boolean.TRUE.equals(globalSettings.getRestrict());
        boolean isClassificationInherited = Boolean.TRUE.equals(globalSettings.getInherit());
        // Always evaluated, even when no branch below uses it.
        boolean userHasSetPermissionRight = canUserSetPermission(globalSettings, user, page, pid);
        // With no space settings the space counts as not restricted.
        boolean spaceRestricted = spaceSettingsPropertyJson != null;
        if (spaceRestricted) {
          spaceRestricted = spaceSettingsPropertyJson.isRestricted();
        }

        /*
        The space has no settings or is not restricted
         */
        boolean notSpaceRestricted = (spaceSettingsPropertyJson == null) || (!spaceSettingsPropertyJson.restricted);

        /*
         * When Restriction is globally controlled and enabled
         * The user has the Set Permissions Confluence permission
         */
        boolean globalWithRestrictions = restrictGloballyControlled && isGloballyRestricted;
        boolean hasPermissionsWithGlobalRestrictions = globalWithRestrictions && userHasSetPermissionRight;

        /*
         * Global controlled and No restrictions
         */
        boolean globallyControlledAndUnrestricted = restrictGloballyControlled && !isGloballyRestricted;

        /*
         * Space Controlled Restriction is enabled and the user has Set Perms perm
         */
        boolean notGlobalSpacePermitted = !restrictGloballyControlled && spaceRestricted && userHasSetPermissionRight;

        /*
         * Space controlled and the space is not restricted
         */
        boolean notGloballyControlledAndUnrestricted = !restrictGloballyControlled && notSpaceRestricted;

        // Allowed cases: global control with restriction on needs the set-permission right. Global
        // control with restriction off needs only edit. Space control on a restricted space needs
        // the set-permission right. Space control on an unrestricted or unconfigured space needs
        // only edit.
        if (hasPermissionsWithGlobalRestrictions
            || globallyControlledAndUnrestricted
            || notGlobalSpacePermitted
            || notGloballyControlledAndUnrestricted) {
          log.debug(pid + " - The user has the correct permissions, attempting to classify page...");
          long startTime = System.currentTimeMillis();
          boolean result = classificationService.performClassification(
              pid,
              user,
              lid,
              spaceSettingsPropertyJson,
              classificationService.getLevels(),
              globalSettings,
              false
          );
          log.debug(String.format(
              pid + " - Page has been classified. Time taken: %d.ms ",
              (System.currentTimeMillis() - startTime)
          ));

          if (result) {
            if (isClassificationInherited) {
              log.debug(pid + " - Inherit Classification enabled. Classifying child pages");
              List<Page> children = page.getChildren();
              if (children.isEmpty()) {
                log.debug(pid + " - No child pages found. Skipping...");
              }

              for (Page child : page.getChildren()) {
                log.debug(pid + " - Classifying child page " + child.getId() + " ");
                // Each child goes through every check again with the same request user. Its
                // response is ignored, so a forbidden or failed child leaves the parent's 200
                // unchanged. Recursion goes as deep as the page tree.
                classifyPage(request, child.getId(), lid);
              }
            }
            return Response.ok().build();
          } else {
            // Returns 400 when the classification service reports failure. Children are then not
            // classified.
            return Response.status(Response.Status.BAD_REQUEST).build();
          }
        } else {
          return Response.status(Response.Status.FORBIDDEN).build();
        }
      } else {
        return Response.status(Response.Status.NOT_FOUND).build();
      }
    } else {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
  }

  /**
   * Times only this permission check; pid is used only in the log line.
   */
  private boolean canUserSetPermission(GlobalSettingsJson globalSettingsJson, ConfluenceUser user, Page page, long pid) {
    long startTime = System.currentTimeMillis();
    // When onlyCheckEditPerms is true the SET_PERMISSIONS check is skipped, so edit permission
    // alone grants the right.
    boolean userHasSetPermissionRight =
        Boolean.TRUE.equals(globalSettingsJson.getOnlyCheckEditPerms())
            || permissionManager.hasPermission(user, Permission.SET_PERMISSIONS, page);
    log.debug(String.format(
        pid + " - Permission check completed in classifyPage. Time taken: %dms ",
        (System.currentTimeMillis() - startTime)
    ));
    return userHasSetPermissionRight;
  }
}
