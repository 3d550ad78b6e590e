package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.settings.BulkSpaceSettingsActionJson;
import co.uk.dralavan.compliance.json.settings.BulkSpaceSettingsJson;
import co.uk.dralavan.compliance.json.settings.BulkSpaceSettingsResponseJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.service.BulkChangeSpaceService;
import co.uk.dralavan.compliance.utils.JsonUtils;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for processing bulk space settings changes
 *
 * <p>We retrieve the spaces and their associated settings of the Confluence instance and return it to the frontend. We
 * then allow the frontend to interact with the list of spaces and indicate to Data Classification what the required
 * setting changes are.
 */
@Path("/bulkChangeSpace")
public class BulkChangeSpaceRest {

  private static final Logger log = LoggerFactory.getLogger(BulkChangeSpaceRest.class);
  private final BulkChangeSpaceService bulkChangeSpaceService;
  @ComponentImport
  private final SpacePropertyService spacePropertyService;
  @ComponentImport
  private final SpaceManager spaceManager;
  @ComponentImport
  private final PermissionManager permissionManager;
  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final UserAccessor userAccessor;
  @ComponentImport
  private final SpacePermissionManager spacePermissionManager;

  @Inject
  public BulkChangeSpaceRest(
      BulkChangeSpaceService bulkChangeSpaceService,
      SpacePropertyService spacePropertyService,
      SpaceManager spaceManager,
      PermissionManager permissionManager,
      UserManager userManager,
      UserAccessor userAccessor,
      SpacePermissionManager spacePermissionManager) {
    this.bulkChangeSpaceService = bulkChangeSpaceService;
    this.spacePropertyService = spacePropertyService;
    this.spaceManager = spaceManager;
    this.permissionManager = permissionManager;
    this.userAccessor = userAccessor;
    this.userManager = userManager;
    this.spacePermissionManager = spacePermissionManager;
  }

  /**
   * Grants the requesting Confluence Administrator the Set Space Permissions and View Space permissions on every
   * space they cannot administer.
   * @param context The Servlet Request
   * @return A response to the requester
   */
  @POST
  @Path("/recover-permissions")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response recoverPermissions(@Context HttpServletRequest context) {
    // Throws NullPointerException when the request has no remote user.
    ConfluenceUser user = userAccessor.getExistingUserByKey(
        Objects.requireNonNull(userManager.getRemoteUser(context)).getUserKey()
    );
    // Non-administrators get 401 and no permission is written.
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
    List<Space> spaces = spaceManager.getAllSpaces();
    for (Space space : spaces) {
      // Spaces the administrator can already administer are skipped. Only the rest get the two
      // grants.
      if (permissionManager.hasPermission(user, Permission.ADMINISTER, space)) {
        continue;
      }
      spacePermissionManager.savePermission(
          SpacePermission.createUserSpacePermission(
              SpacePermission.SET_SPACE_PERMISSIONS,
              space,
              user
          )
      );
      spacePermissionManager.savePermission(
          SpacePermission.createUserSpacePermission(
              SpacePermission.VIEWSPACE_PERMISSION,
              space,
              user
          )
      );
      // Caches are flushed after each space's grants so that permission checks read the new
      // entries.
      spacePermissionManager.flushCaches();
    }
    return Response.ok().build();
  }

  /**
   * The main get space script.
   *
   * <p>Return JSON containing the details of all Spaces. If {@code showSettings} is true then the JSON will also
   * contain the current DC settings of each space too.
   * @param request The Request to Query
   * @param showSettings Show the DC settings for each space
   * @return A JSON containing all spaces
   */
  @GET
  @Path("/getSpaces")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getSpaces(
      @Context HttpServletRequest request, @QueryParam("showSettings") @DefaultValue("true") boolean showSettings
  ) {

    /*
     * Grab the current user making the request. They need to be a Confluence Administrator
     * to get the list of spaces
     */
    ConfluenceUser user = userAccessor.getExistingUserByKey(
        Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
    );
    // This endpoint answers non-administrators with 403, where recoverPermissions uses 401.
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    List<Space> spaces = spaceManager.getAllSpaces();
    // When showSettings is false the counts are still gathered, but this list stays empty.
    List<BulkSpaceSettingsJson> spaceSettingJsons = new ArrayList<>();

    int viewPermissionCount = 0;
    int adminPermissionCount = 0;

    for (Space s : spaces) {
      boolean hasViewPermission = permissionManager.hasPermission(user, Permission.VIEW, s);
      boolean hasAdminPermission = permissionManager.hasPermission(user, Permission.ADMINISTER, s);
      if (hasViewPermission) {
        viewPermissionCount++;
      }
      // Admin is counted only for spaces the user can also view, so adminPermissionCount never
      // exceeds viewPermissionCount.
      if (hasViewPermission && hasAdminPermission) {
        adminPermissionCount++;
      }

      /*
       * Grab the space settings. If the space has none, create the default settings
       */
      if (showSettings) {
        // This is null both when the property is missing and when its value cannot be parsed.
        // Either case falls through to creating a default.
        SpaceSettingsPropertyJson spaceSettings = getSpaceSettings(s.getKey());
        if (spaceSettings != null) {
          BulkSpaceSettingsJson bulkSpaceSettingsJson = new BulkSpaceSettingsJson(
              Long.valueOf(s.getId()),
              s.getKey(),
              s.getName(),
              spaceManager.getLogoForSpace(s.getKey()).getDownloadPath(),
              spaceSettings
          );
          spaceSettingJsons.add(bulkSpaceSettingsJson);
        } else {
          /*
           * Need to create a default JSON
           */
          SpaceSettingsPropertyJson defaultJson = new SpaceSettingsPropertyJson(
              true, false, false, new ArrayList<>(), new ArrayList<>()
          );
          // A marshalling failure yields null, which is passed on unchanged to buildSpaceProperty.
          String spaceSettingsJsonString = getSpaceSettingsJsonString(defaultJson);
          // So a read through this GET stores a new property on every space that lacked one.
          JsonSpaceProperty property = buildSpaceProperty(s.getKey(), spaceSettingsJsonString);
          SpaceSettingsPropertyJson createdProperty = createSpaceProperty(property);
          // A space whose default could not be created is left out of the list but is still
          // counted in the totals.
          if (createdProperty != null) {
            BulkSpaceSettingsJson bulkSpaceSettingsJson = new BulkSpaceSettingsJson(
                Long.valueOf(s.getId()),
                s.getKey(),
                s.getName(),
                spaceManager.getLogoForSpace(s.getKey()).getDownloadPath(),
                createdProperty
            );
            spaceSettingJsons.add(bulkSpaceSettingsJson);
          }
        }
      }
    }
    // The total covers every space, whatever showSettings is and whether its settings were
    // returned.
    return Response.ok(
        new BulkSpaceSettingsResponseJson(
            spaces.size(),
            adminPermissionCount,
            viewPermissionCount,
            spaceSettingJsons
        )
    ).build();
  }

  /**
   * Create a new Space Property. The property key is constant {@code dataclassification}.
   * @param propertyToCreate The JSON containing the default property.
   * @return A {@link SpaceSettingsPropertyJson} containing the results
   */
  private SpaceSettingsPropertyJson createSpaceProperty(JsonSpaceProperty propertyToCreate) {
    ValidationResult result = spacePropertyService.validator().validateCreate(propertyToCreate);

    // The property is created only if Confluence reports it both valid and authorized. Otherwise
    // null is returned and nothing is logged.
    if (result.isValid() && result.isAuthorized()) {
      JsonSpaceProperty createdProperty = spacePropertyService.create(propertyToCreate);
      ObjectMapper mapper = new ObjectMapper();
      try {
        // The stored value is parsed back so that the caller gets what Confluence saved, not the
        // input object.
        return mapper.readValue(createdProperty.getValue().getValue(), SpaceSettingsPropertyJson.class);
      } catch (IOException i) {
        // Parse failures go to standard error, not the class logger, and the property created
        // above stays in place.
        i.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Create the JSON POJO that represents the request we send to Confluence to store the space settings.
   * @param spaceKey The space key this property is being applied to
   * @param spaceSettingsJson The JSON string of the property to store
   * @return The {@link JsonSpaceProperty} request object.
   */
  private JsonSpaceProperty buildSpaceProperty(String spaceKey, String spaceSettingsJson) {
    // The key must match the one read in getSpaceSettings. Version 1 marks a new property.
    return JsonSpaceProperty.builder()
        .space(com.atlassian.confluence.api.model.content.Space.builder().key(spaceKey).build())
        .key("dataclassification")
        .value(new JsonString(spaceSettingsJson))
        .version(Version.builder().number(1).build())
        .build();
  }

  /**
   * The endpoint that handles an update from the front end.
   *
   * <p>First we check to make sure the requesting user is a Confluence Administrator. We then modify every Space or a
   * single space depending on the request.
   * @param request The Servlet Request
   * @param bulkSpaceSettingsActionJson The JSON parsed from the Servlet Request
   * @return A response to the requester
   */
  @POST
  @Path("/changeSpaces")
  public Response changeSpaces(
      @Context HttpServletRequest request, BulkSpaceSettingsActionJson bulkSpaceSettingsActionJson
  ) {

    /*
     * Grab the current user making the request. They need to be a Confluence Administrator
     */
    ConfluenceUser user = userAccessor.getExistingUserByKey(
        Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
    );
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }

    /*
     * Process the request. Single Space or All Spaces
     */

    boolean failed = false;
    if (bulkSpaceSettingsActionJson.getSpaceId().length() == 0) {
      List<Space> spaces = spaceManager.getAllSpaces();
      for (Space s : spaces) {
        // Each space is handled on its own: a failure is logged and the rest still run. Any
        // failure makes the response 500.
        failed |= !modifySpaceSettingsNoException(
            s.getKey(),
            bulkSpaceSettingsActionJson.isAction(),
            bulkSpaceSettingsActionJson.getType()
        );
      }
    } else {
      failed = !modifySpaceSettingsNoException(
          bulkSpaceSettingsActionJson.getSpaceId(),
          bulkSpaceSettingsActionJson.isAction(),
          bulkSpaceSettingsActionJson.getType()
      );
    }

    return failed ? Response.serverError().entity("{}").build() : Response.ok("{}").build();
  }

  /**
   * Runs one space change and logs any exception by its message only. Answers whether it
   * succeeded.
   */
  private boolean modifySpaceSettingsNoException(String spaceKey, boolean action, String type) {
    try {
      bulkChangeSpaceService.modifySpaceSettings(spaceKey, action, type);
      return true;
    } catch (Exception e) {
      log.error(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Marshall the current space settings
   * @param json The JSON containing the settings
   * @return The string version of the JSON.
   */
  private String getSpaceSettingsJsonString(SpaceSettingsPropertyJson json) {
    // Returns null if marshalling fails; the error is logged.
    try {
      return JsonUtils.marshal(json);
    } catch (IOException e) {
      log.error("Error Marshalling Analysis Tracker JSON - " + e.getMessage());
    }
    return null;
  }

  /**
   * Return the Space Setting Property of a given space.
   * @param spaceKey The space key to query for
   * @return A {@link SpaceSettingsPropertyJson} containing the space property for {@code spaceKey}.The property
   * {@code key} will always be dataclassification.
   */
  private SpaceSettingsPropertyJson getSpaceSettings(String spaceKey) {
    // fetchOrNull gives null when the space has no property under this key.
    JsonSpaceProperty settings = spacePropertyService.find().withSpaceKey(spaceKey)
        .withPropertyKey("dataclassification").fetchOrNull();
    if (settings != null) {
      ObjectMapper mapper;
      try {
        mapper = new ObjectMapper();
        return mapper.readValue(settings.getValue().getValue(), SpaceSettingsPropertyJson.class);
      } catch (IOException e) {
        log.error(e.getLocalizedMessage());
        return null;
      }
    }
    // A missing property returns null without logging.
    return null;
  }
}
