/*
 * Manages automation rules stored with ActiveObjects, and runs one-off bulk actions, under
 * /automation. Every endpoint first resolves the caller and answers 401 unless they are a
 * Confluence administrator. A rule is an AutomationEntity row plus child rows linking it to
 * extractions, spaces and actions. createRule and editRule build those children from an
 * AutomationCreationJson in one transaction, deleteRule removes them before the rule, and getRules
 * maps each rule back to AutomationJson. doAdHocAction hands redaction requests to
 * AutomationService.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.automation.AutomationActionEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationExtractionEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationScopeEntity;
import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.json.action.AutomationActionJson;
import co.uk.dralavan.compliance.json.action.AutomationCreationJson;
import co.uk.dralavan.compliance.json.action.AutomationJson;
import co.uk.dralavan.compliance.json.request.AdHocChangeRequestJson;
import co.uk.dralavan.compliance.service.AutomationService;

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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/automation")
public class AutomationRest {
    /**
     * Confluence host services come in through ComponentImport; AutomationService is injected
     * without it.
     */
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
    private static final Logger log = LoggerFactory.getLogger(AutomationRest.class);

    @Inject
    public AutomationRest(ActiveObjects activeObjects, SpaceManager spaceManager, UserAccessor userAccessor, UserManager userManager,
                          PermissionManager permissionManager, AutomationService automationService) {
        this.activeObjects = activeObjects;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.automationService = automationService;
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRules(final @Context HttpServletRequest request) {
        // The SAL user key of the request's remote user is mapped to a ConfluenceUser; a request
        // with no logged-in user makes requireNonNull throw before the administrator check.
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // Rules are listed by ascending database ID, each mapped to AutomationJson with the space
        // manager.
        return Response.ok(Arrays.stream(activeObjects.find(AutomationEntity.class, Query.select().order("ID ASC")))
                .map(automationEntity -> AutomationJson.map(automationEntity, spaceManager))
                .collect(Collectors.toList())).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createRule(final @Context HttpServletRequest request, AutomationCreationJson automationJson) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // The rule and all its child rows are created inside one transaction, so a failure while
        // creating any child leaves no partial rule behind. The lambda's return value, the mapped
        // rule, becomes the response body.
        AutomationJson rule = activeObjects.executeInTransaction(() -> {
            // A new rule always starts with zero executions, the current time as its creation date
            // and the creating administrator's name as the user it executes as; ENABLED and
            // DETECTION_ENABLED come from the request.
            AutomationEntity newEntity = activeObjects.create(AutomationEntity.class,
                    new DBParam("NAME", automationJson.getName()),
                    new DBParam("ENABLED", automationJson.getEnabled()),
                    new DBParam("EXECUTIONS", 0),
                    new DBParam("CREATED_ON", new Date()),
                    new DBParam("EXECUTION_USER", user.getName()),
                    new DBParam("DETECTION_ENABLED", automationJson.getDetectionEnabled())
            );
            // Extraction IDs with no matching ExtractionEntity are skipped without error. A
            // repeated ID creates one link row per occurrence, since nothing removes duplicates.
            for (Integer extractionId : automationJson.getExtractions()) {
                if (activeObjects.get(ExtractionEntity.class, extractionId) != null) {
                    activeObjects.create(AutomationExtractionEntity.class,
                            new DBParam("AUTOMATION_ENTITY_ID", newEntity.getID()),
                            new DBParam("EXTRACTION_ENTITY_ID", extractionId)
                    );
                }
            }

            // Likewise, a scope key that names no existing space is dropped, so the saved scope
            // can be smaller than the one sent.
            for (String spaceKey : automationJson.getScope()) {
                if (spaceManager.getSpace(spaceKey) != null) {
                    activeObjects.create(AutomationScopeEntity.class,
                            new DBParam("AUTOMATION_ENTITY_ID", newEntity.getID()),
                            new DBParam("SPACE_KEY", spaceKey)
                    );
                }
            }

            // Each action type stores only the column it needs: label keeps LABEL, email keeps the
            // users under USER, classify keeps LEVEL and redact keeps just its type. Any other
            // type matches no case and is dropped without a row or an error.
            for (AutomationActionJson action : automationJson.getActions()) {
                switch (action.getType()) {
                    case "label":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", newEntity.getID()),
                                new DBParam("TYPE", action.getType()),
                                new DBParam("LABEL", action.getLabel())
                        );
                        break;
                    case "email":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", newEntity.getID()),
                                new DBParam("TYPE", action.getType()),
                                new DBParam("USER", action.getUsers())
                        );
                        break;
                    case "classify":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", newEntity.getID()),
                                new DBParam("TYPE", action.getType()),
                                new DBParam("LEVEL", action.getLevel())
                        );
                        break;
                    case "redact":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", newEntity.getID()),
                                new DBParam("TYPE", action.getType())
                        );
                        break;
                }
            }

            // Mapping runs inside the transaction, after every child row has been written.
            return AutomationJson.map(newEntity, spaceManager);
        });


        // The mapped rule produced inside the transaction is sent back with status 200.
        return Response.ok(rule).build();
    }

    @DELETE
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRule(final @Context HttpServletRequest request, final @QueryParam("index") int index) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // index is the rule's database ID, not a position in the list. An unknown ID answers 404.
        AutomationEntity existingRule = activeObjects.get(AutomationEntity.class, index);
        if (existingRule == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        // Extraction links are found by querying their foreign key, while action and scope rows
        // come through the rule's relation getters. All three sets are deleted before the rule row
        // itself, so no child is left referring to a deleted rule.
        AutomationExtractionEntity[] automationExtractionEntities = activeObjects.find(AutomationExtractionEntity.class, Query.select().where("AUTOMATION_ENTITY_ID = ?", index));
        activeObjects.delete(automationExtractionEntities);
        AutomationActionEntity[] automationActionEntities = existingRule.getAutomationActionEntities();
        activeObjects.delete(automationActionEntities);
        AutomationScopeEntity[] automationScopeEntities = existingRule.getAutomationScopeEntities();
        activeObjects.delete(automationScopeEntities);
        activeObjects.delete(existingRule);

        // The body is an empty JSON object, so a caller expecting JSON can still parse the
        // response.
        return Response.ok("{}").build();
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response editRule(final @Context HttpServletRequest request, AutomationCreationJson automationJson, final @QueryParam("index") int index) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // index is the rule's database ID. An ID that matches no rule answers 404.
        AutomationEntity existingRule = activeObjects.get(AutomationEntity.class, index);
        if (existingRule == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        // As in createRule, the steps run in one transaction, so a failure part way keeps the old
        // links.
        AutomationJson updatedRule = activeObjects.executeInTransaction(() -> {
            // Only the name and the detection flag of the rule row are changed here; ENABLED,
            // EXECUTIONS, CREATED_ON and EXECUTION_USER keep their stored values.
            existingRule.setName(automationJson.getName());

            // Every existing child row is removed first and then rebuilt from the request, so the
            // edit replaces the extraction, scope and action sets wholesale rather than merging
            // them. A request with an empty list clears that set.
            AutomationExtractionEntity[] automationExtractionEntities = activeObjects.find(AutomationExtractionEntity.class, Query.select().where("AUTOMATION_ENTITY_ID = ?", index));
            activeObjects.delete(automationExtractionEntities);
            AutomationActionEntity[] automationActionEntities = existingRule.getAutomationActionEntities();
            activeObjects.delete(automationActionEntities);
            AutomationScopeEntity[] automationScopeEntities = existingRule.getAutomationScopeEntities();
            activeObjects.delete(automationScopeEntities);

            existingRule.setDetectionEnabled(automationJson.getDetectionEnabled());

            // The rebuild follows the same rules as createRule: unknown extraction IDs and space
            // keys are skipped, and unrecognised action types are dropped.
            for (final Integer extractionId : automationJson.getExtractions()) {
                if (activeObjects.get(ExtractionEntity.class, extractionId) != null) {
                    activeObjects.create(AutomationExtractionEntity.class,
                            new DBParam("AUTOMATION_ENTITY_ID", existingRule.getID()),
                            new DBParam("EXTRACTION_ENTITY_ID", extractionId)
                    );
                }
            }

            for (String spaceKey : automationJson.getScope()) {
                if (spaceManager.getSpace(spaceKey) != null) {
                    activeObjects.create(AutomationScopeEntity.class,
                            new DBParam("AUTOMATION_ENTITY_ID", existingRule.getID()),
                            new DBParam("SPACE_KEY", spaceKey)
                    );
                }
            }

            for (AutomationActionJson action : automationJson.getActions()) {
                switch (action.getType()) {
                    case "label":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", existingRule.getID()),
                                new DBParam("TYPE", action.getType()),
                                new DBParam("LABEL", action.getLabel())
                        );
                        break;
                    case "email":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", existingRule.getID()),
                                new DBParam("TYPE", action.getType()),
                                new DBParam("USER", action.getUsers())
                        );
                        break;
                    case "classify":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", existingRule.getID()),
                                new DBParam("TYPE", action.getType()),
                                new DBParam("LEVEL", action.getLevel())
                        );
                        break;
                    case "redact":
                        activeObjects.create(AutomationActionEntity.class,
                                new DBParam("AUTOMATION_ENTITY_ID", existingRule.getID()),
                                new DBParam("TYPE", action.getType())
                        );
                        break;
                }
            }

            // ActiveObjects writes the entity's setter changes to the database only on save(). The
            // mapping is taken from the updated in-memory entity first, and both steps happen
            // inside the transaction.
            AutomationJson mapped = AutomationJson.map(existingRule, spaceManager);
            existingRule.save();
            // The lambda returns the mapping taken before save(), and that mapping becomes the
            // response body.
            return mapped;
        });

        return Response.ok(updatedRule).build();
    }

    @POST
    @Path("/adhoc")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response doAdHocAction(final @Context HttpServletRequest request, AdHocChangeRequestJson changeRequestJson) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // The action name picks the operation. For redact, an empty selection redacts everything
        // the request describes through redactAllItems; otherwise only the selected items go to
        // redactSelectedItems.
        switch (changeRequestJson.getAction()) {
            case "redact":
                if (changeRequestJson.getSelectedItems().isEmpty()) {
                    automationService.redactAllItems(false, user, changeRequestJson);
                } else {
                    automationService.redactSelectedItems(false, user, changeRequestJson.getSelectedItems());
                }
                break;
            case "whitelist":
                if (changeRequestJson.getSelectedItems().isEmpty()) {
                    // TODO: Whitelist all items
                }
                break;
            case "classify":
                if (changeRequestJson.getSelectedItems().isEmpty()) {
                    // TODO: Classify all items
                }
                break;
            // Any action other than redact, whitelist or classify answers 400 without calling the
            // service.
            default:
                return Response.status(Status.BAD_REQUEST).build();
        }

        return Response.ok().build();
    }
}
