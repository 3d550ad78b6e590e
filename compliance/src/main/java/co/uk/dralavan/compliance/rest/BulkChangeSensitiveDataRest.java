/*
 * Applies one bulk action to a list of extraction result ids, and only Confluence administrators
 * may run it. The ids are split into batches of 25. For each batch, the code redacts the items
 * through the automation service, adds a whitelist entry for each result from its space, page and
 * captured text, or reclassifies each result's page to the requested level. Levels and global
 * settings are read once, and every classify call uses them.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.request.BulkChangeSensitiveDataRequestJson;
import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.service.AutomationService;
import co.uk.dralavan.compliance.service.ClassificationService;
import co.uk.dralavan.compliance.service.WhitelistService;
import co.uk.dralavan.compliance.utils.DataUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This REST Resource handles all bulk updates of sensitive data.
 *
 * <p>The REST Resource can either:
 * <ul>
 * <li>Redact the selected items</li>
 * <li>Create a Whitelist entry for each result</li>
 * <li>Update the classification of the page of each result</li>
 * </ul>
 */
@Path("/bulk-sensitive-data")
public class BulkChangeSensitiveDataRest {

  /**
   * Used only by the classify branch, to log items that fail.
   */
  private static final Logger logger = LoggerFactory.getLogger(BulkChangeSensitiveDataRest.class);
  @ComponentImport
  private final ActiveObjects activeObjects;
  @ComponentImport
  private final SpaceManager spaceManager;
  @ComponentImport
  private final UserAccessor userAccessor;
  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final PermissionManager permissionManager;
  private final AutomationService automationService;
  private final ClassificationService classificationService;
  private final WhitelistService whitelistService;

  @Inject
  public BulkChangeSensitiveDataRest(
      ActiveObjects activeObjects,
      SpaceManager spaceManager,
      UserAccessor userAccessor,
      UserManager userManager,
      PermissionManager permissionManager,
      AutomationService automationService,
      ClassificationService classificationService,
      WhitelistService whitelistService
  ) {
    this.activeObjects = activeObjects;
    this.spaceManager = spaceManager;
    this.userAccessor = userAccessor;
    this.userManager = userManager;
    this.permissionManager = permissionManager;
    this.automationService = automationService;
    this.classificationService = classificationService;
    this.whitelistService = whitelistService;
  }

  /**
   * The main bulk change sensitive data REST endpoint.
   * @param request The Servlet Request
   * @param changeRequestJson The JSON request payload containing the type and Ids list.
   * @return A response to the requester
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response doBulkChangeAction(
      @Context HttpServletRequest request, BulkChangeSensitiveDataRequestJson changeRequestJson
  ) {

    // requireNonNull throws a NullPointerException when the request has no remote user, before any
    // permission check runs.
    ConfluenceUser user = userAccessor.getExistingUserByKey(
        Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
    );
    // Read once for the whole request, and before the administrator check, whatever the action
    // type.
    GlobalSettingsJson settings = classificationService.getSettings();

    /*
     * First check the user is allowed to do this
     */

    if (permissionManager.isConfluenceAdministrator(user)) {
      /*
      Get the classification levels that can be used.
       */
      List<LevelJson> levels = classificationService.getLevels();

      /*
       * Batch the list of Ids into groups of 25
       */
      List<List<Integer>> batches = DataUtils.listToBatches(changeRequestJson.getItems(), 25);

      // Batches keep their order: 60 ids give batches of 25, 25 and 10. With an empty item list no
      // batch exists, so any type, known or not, ends in 200.
      for (List batch : batches) {
        // The type is the same for every batch. An unknown type therefore reaches the default case
        // on the first batch, before anything has changed.
        switch (changeRequestJson.getType()) {
          case "redact":
            // The whole batch of up to 25 ids goes to the service in one call.
            automationService.redactSelectedItems(false, user, batch);
            break;
          case "whitelist":
            for (Object o : batch) {
              // Each element is cast from Object, which unboxes the Integer.
              int id = (int) o;
              ExtractionResult result =  activeObjects.get(ExtractionResult.class, id);
              // There is no try here. An exception from the lookup or the service leaves this
              // method, and later items and batches are not processed.
              whitelistService.createWhitelistItem(
                  result.getSpaceId(),
                  result.getPageId(),
                  result.getCapturedText()
              );
            }
            break;
          case "classify":
            for (Object o : batch) {
              // Each item has its own try, so one failed lookup or classification is logged and
              // the remaining items still run.
              try {
                int id = (int) o;
                ExtractionResult result =  activeObjects.get(ExtractionResult.class, id);
                // The space settings come from the space key found through the result's numeric
                // space id.
                classificationService.performClassification(
                    result.getPageId(),
                    user,
                    changeRequestJson.getLevel(),
                    classificationService.getSpaceSettings(
                        spaceManager.getSpace(result.getSpaceId().longValue()).getKey()
                    ),
                    levels,
                    settings,
                    false
                );
              } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                logger.error("Error during Classify Bulk Change: " + e.getMessage());
              }
            }
            break;
          // Returns 400 for any type other than redact, whitelist or classify.
          default: return Response.status(Response.Status.BAD_REQUEST).build();
        }
      }
      // 200 is also returned when some classify items failed and were only logged.
      return Response.ok().build();
    } else {
      // A caller who is not a Confluence administrator gets 401.
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
  }
}
