/*
 * Brings page edit restrictions back in line with the restrictions that each classification level
 * requires, either for one space or for every space. Both endpoints check the caller's rights,
 * then take the level-to-restriction list from the global settings when restrictions are globally
 * controlled, or from the space's own settings otherwise, and pass that list to enforceSpace.
 * enforceSpace reads each page's classification content property and builds the expected group and
 * user sets for that level. It compares them with the page's actual edit restrictions and, on any
 * difference, calls fixRestrictions, which reapplies the stored classification through
 * ClassificationService. Pages with no classification property are left untouched.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;
import co.uk.dralavan.compliance.json.page.PageClassificationValueJson;
import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.service.ClassificationService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/enforce-restrictions")
public class EnforceRestrictionsRest {
    private static final Logger log = LoggerFactory.getLogger(EnforceRestrictionsRest.class);
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;
    /**
     * This service supplies the global settings, the per-space settings and the levels, and it
     * performs the reclassification that rewrites restrictions.
     */
    private final ClassificationService classificationService;

    @ComponentImport
    private final ContentPropertyService contentPropertyService;

    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;

    @Inject
    public EnforceRestrictionsRest(SpaceManager spaceManager,
                                   PageManager pageManager,
                                   ClassificationService classificationService,
                                   ContentPropertyService contentPropertyService,
                                   UserAccessor userAccessor,
                                   UserManager userManager,
                                   PermissionManager permissionManager){
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.classificationService = classificationService;
        this.contentPropertyService = contentPropertyService;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
    }

    @GET
    @Path("/global")
    @Produces({MediaType.APPLICATION_JSON})
    public Response enforceRestrictionsGlobally(@Context HttpServletRequest request){
        // The caller is resolved from the request, and Objects.requireNonNull throws a
        // NullPointerException when the request has no remote user, so such a call ends in an
        // exception rather than a 403.
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        // The global run touches every space, so only a Confluence administrator can start it.
        boolean isConfAdmin = permissionManager.isConfluenceAdministrator(user);
        if (!isConfAdmin){
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        List<Space> spaces = spaceManager.getAllSpaces();

        GlobalSettingsJson globalSettings = classificationService.getSettings();
        // A null flag counts as false, so each space's own settings are used unless global control
        // is explicitly switched on.
        boolean restrictGloballyControlled = Boolean.TRUE.equals(globalSettings.getRestrictGloballyControlled());

        for (Space space : spaces){
            List<LevelRestrictionJson> restrictions = null;

            if (restrictGloballyControlled){
                restrictions = globalSettings.getRestrictions();
            } else {
                // Under per-space control, a space with no settings keeps restrictions null and is
                // skipped.
                if (classificationService.getSpaceSettings(space.getKey()) != null){
                    restrictions = classificationService.getSpaceSettings(space.getKey()).levelRestrictions;
                }
            }

            if (restrictions != null){
                enforceSpace(restrictions, space, user, globalSettings);
            }
        }

        return Response.ok().build();
    }

    /**
     * Every page of the space is checked against the given restrictions, where each entry names a
     * level with its required groups and users. Nothing is returned, and the outcome for each page
     * is only logged at debug level.
     */
    private void enforceSpace(List<LevelRestrictionJson> restrictions, Space space, ConfluenceUser user, GlobalSettingsJson globalSettings){
        if (restrictions != null){

            //Loop over every page in the space
            for (Page page : pageManager.getPages(space, true)){
                if (page == null){
                    continue;
                }

                log.debug("Compliance for Confluence - Enforce Restrictions - Analysing page: " + page.getTitle());
                Set<String> setGroupPermission = new HashSet<>();
                Set<String> setUserPermission = new HashSet<>();
                // The classification is stored as a JSON content property under the key
                // classification, and a page without it has never been classified, so it is
                // skipped.
                JsonContentProperty existingLevel = contentPropertyService.find().withContentId(page.getContentId()).withPropertyKey("classification").fetchOneOrNull();
                String classificationLevelName = "";

                if (existingLevel == null){
                    log.debug("Compliance for Confluence - Enforce Restrictions - The page is not classified: " + page.getContentId());
                    continue;
                }

                //De-serialise the content property back into an object.
                ObjectMapper mapper = new ObjectMapper();
                PageClassificationValueJson pageClassificationValueJson;
                try {
                    // name.value is the level name used for matching here, while fixRestrictions
                    // later passes name.index to the classification service.
                    pageClassificationValueJson = mapper.readValue(existingLevel.getValue().getValue(), PageClassificationValueJson.class);
                    classificationLevelName = pageClassificationValueJson.name.value;

                    // Find the desired group/user restrictions
                    for (LevelRestrictionJson json : restrictions){
                        // Every entry whose name equals the page's level adds its groups and
                        // users, so two entries for the same level are merged into one expected
                        // set.
                        if (json.getName().equals(classificationLevelName)){
                            setGroupPermission.addAll(json.getGroups());
                            setUserPermission.addAll(json.getUsers());
                        }
                    }

                    //Find the actual restrictions
                    Set<String> actualGroupPermission = new HashSet<>();
                    Set<String> actualUserPermission = new HashSet<>();

                    //Loop over the restrictions to get the set of actual restrictions
                    if (page.hasContentPermissions()){
                        // Only edit restrictions are compared, so view restrictions play no part
                        // in the check.
                        ContentPermissionSet contentPermissions = page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION);
                        if (contentPermissions == null){
                            log.debug("Compliance for Confluence - Enforce Restrictions - Could not find permissions for page: " + page.getContentId());
                            continue;
                        }

                        for (ContentPermission cp : contentPermissions){
                            if (cp.isGroupPermission()){
                                // Actual group and user names are stored in lower case, while the
                                // expected names are compared exactly as they are configured.
                                actualGroupPermission.add(cp.getGroupName().toLowerCase());
                            } else if (cp.isUserPermission()){
                                actualUserPermission.add(cp.getUserSubject().getLowerName());
                            }
                        }

                        // Are the two sets equal to one another? If not then we need to fix the restrictions using the classifications service.
                        if (setGroupPermission.equals(actualGroupPermission) && setUserPermission.equals(actualUserPermission)){
                            log.debug("Compliance for Confluence - Enforce Restrictions - The restrictions are consistent with page: " + page.getContentId());
                            continue;
                        } else {
                            log.debug("Compliance for Confluence - Enforce Restrictions - The restrictions are NOT consistent with page: " + page.getContentId());
                            // fixRestrictions can throw IOException, which the catch below logs
                            // before the loop moves on to the next page.
                            fixRestrictions(page, user, globalSettings);
                            continue;
                        }
                    } else {
                        // A page with no restrictions is consistent only when its level requires
                        // no groups and no users, and any required name means restrictions have to
                        // be added.
                        if (setUserPermission.isEmpty() && setGroupPermission.isEmpty() && !page.hasContentPermissions()) {
                            log.debug("Compliance for Confluence - Enforce Restrictions - The restrictions are consistent with page: " + page.getContentId());
                        } else {
                            log.debug("Compliance for Confluence - Enforce Restrictions - The restrictions are NOT consistent with page: " + page.getContentId());
                            fixRestrictions(page, user, globalSettings);
                        }
                    }
                } catch (IOException ex){
                    // If the content property cannot be parsed or a fix fails, the error is logged
                    // and the loop continues, so one bad page does not stop the rest of the space.
                    log.debug("Compliance for Confluence - Enforce Restrictions - Exception occurred: " + ex.getMessage());
                    continue;
                }

            }
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response enforceRestrictions(@Context HttpServletRequest request, @QueryParam("spaceKey") String spaceKey){
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        // Space administrators may enforce restrictions on their own space without being
        // Confluence administrators.
        boolean isSpaceAdmin = permissionManager.hasPermission(user, Permission.ADMINISTER, spaceManager.getSpace(spaceKey));
        if (!isSpaceAdmin){
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        GlobalSettingsJson globalSettings = classificationService.getSettings();
        boolean restrictGloballyControlled = Boolean.TRUE.equals(globalSettings.getRestrictGloballyControlled());

        List<LevelRestrictionJson> restrictions;
        Space space = spaceManager.getSpace(spaceKey);
        // Under global control the global list applies to this single space too. Otherwise an
        // unknown space, or a space without settings, ends with 200 and no changes.
        if (restrictGloballyControlled) {
            restrictions = globalSettings.getRestrictions();
        } else {
            if (space != null){
                if (classificationService.getSpaceSettings(space.getKey()) != null){
                    restrictions = classificationService.getSpaceSettings(space.getKey()).levelRestrictions;
                } else {
                    return Response.ok().build();
                }
            } else {
                return Response.ok().build();
            }
        }

        if (restrictions != null){
            enforceSpace(restrictions, space, user, globalSettings);
        }

        return Response.ok().build();
    }

    /**
     * The method reads the classification property again instead of reusing the value already
     * parsed, then asks ClassificationService to reclassify the page at its current level index,
     * using the space's settings, all levels and the global settings. If the property has been
     * removed in the meantime, the page is passed over with no log entry.
     */
    private void fixRestrictions(Page page, ConfluenceUser user, GlobalSettingsJson settings) throws IOException {
        JsonContentProperty existingLevel = contentPropertyService.find().withContentId(page.getContentId()).withPropertyKey("classification").fetchOneOrNull();

        if (existingLevel != null){
            //De-serialise the content property back into an object.
            ObjectMapper mapper = new ObjectMapper();

            PageClassificationValueJson pageClassificationValueJson = mapper.readValue(existingLevel.getValue().getValue(), PageClassificationValueJson.class);
            classificationService.performClassification(page.getId(),
                    user,
                    pageClassificationValueJson.name.index,
                    classificationService.getSpaceSettings(page.getSpaceKey()),
                    classificationService.getLevels(),
                    settings,
                    false);

            log.debug("Fixed restrictions for page: " + page.getContentId());
        }
    }
}
