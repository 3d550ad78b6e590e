/*
 * Serves the REST resource for extraction patterns stored as ExtractionEntity rows through Active
 * Objects. It lists the patterns, looks up the system-defined "External Detection" entry,
 * test-runs a regular expression against sample text, and creates, edits, enables and deletes
 * entries. Any existing user may call the list, lookup and verify endpoints. Every change and both
 * maintenance endpoints require a Confluence administrator, and create, update and delete also
 * carry WebSudoRequired. Verification wraps the sample text in TimeLimitedText, so a runaway
 * pattern is stopped after VERIFY_TIME_LIMIT_MS and reported as a 400. Deletion and result
 * maintenance are handed to ExtractionService; every other operation uses activeObjects directly.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.json.capture.ExtractionJson;
import co.uk.dralavan.compliance.json.capture.VerifyJson;
import co.uk.dralavan.compliance.json.capture.VerifyResultJson;
import co.uk.dralavan.compliance.service.ExtractionService;
import co.uk.dralavan.compliance.utils.ExtractionUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoRequired;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Path("/extraction")
public class ExtractionRest {

    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    private final ExtractionService extractionService;
    /** How long a pattern may take to match the text it is verified on. */
    private static final long VERIFY_TIME_LIMIT_MS = 5000;

    @Inject
    public ExtractionRest(
            ActiveObjects activeObjects,
            UserAccessor userAccessor,
            UserManager userManager,
            PermissionManager permissionManager,
            ExtractionService extractionService
    ) {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.extractionService = extractionService;
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getExtractions(
            final @Context HttpServletRequest request
            ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        // The same lookup opens each endpoint that uses UserManager. requireNonNull throws
        // NullPointerException if no remote user is attached to the request. getExistingUserByKey
        // yields null for a key with no existing user, and the next check turns that into 401.
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (requester == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Called on every list request and before the find, so any entities it creates appear in
        // this same response.
        ExtractionUtils.createEntities(activeObjects);

        // Sorting by ICON then NAME groups entries by icon and orders each group by name; for
        // example, two entries with the same icon named "IBAN" and "Card" come out Card, then
        // IBAN.
        ExtractionEntity[] extractionEntityArray = activeObjects.find(ExtractionEntity.class, Query.select().order("ICON ASC, NAME ASC"));
        Stream<ExtractionEntity> entities = Arrays.stream(extractionEntityArray);

        // Each row becomes an ExtractionJson carrying id, name, description, icon, pattern,
        // enabled flag and sys-defined flag, and the list is the JSON body; an empty table yields
        // an empty list.
        return Response.ok(entities.map(extraction -> new ExtractionJson(
                        extraction.getID(),
                        extraction.getName(),
                        extraction.getDescription(),
                        extraction.getIcon(),
                        extraction.getRegEx(),
                        extraction.isEnabled(),
                        extraction.isSysDefined()
                )).collect(Collectors.toList())).build();

    }

    @GET
    @Path("/external-detection")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getExternalDetectionExtractionId(
            final @Context HttpServletRequest request
            ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (requester == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Matches the built-in entry by its fixed name together with SYS_DEFINED = true, so a
        // user-created extraction with the same name is not picked up.
        ExtractionEntity[] extractionEntityArray = activeObjects.find(ExtractionEntity.class,
                Query.select()
                        .where("NAME = ? AND SYS_DEFINED = ?", "External Detection", true));

        // Only the first matching row is used, and the response body is just its numeric ID.
        ExtractionEntity extractionEntity = extractionEntityArray[0];

        return Response.ok(extractionEntity.getID()).build();

    }


    @Path("/verify")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response verifyRegEx(
            final @Context HttpServletRequest request,
            VerifyJson verifyJson
    ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (requester == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // Compiling before the text check means a malformed pattern is answered with 400 even
            // when the text is empty.
            Pattern p = Pattern.compile(verifyJson.getPattern());
            VerifyResultJson verifyResultJson = new VerifyResultJson();
            // The result echoes the submitted pattern and text alongside the matches and duration.
            verifyResultJson.setPattern(verifyJson.pattern);
            verifyResultJson.setText(verifyJson.text);

            // Null or empty text skips matching entirely and returns 200 with no body.
            if (verifyJson.getText() != null && verifyJson.getText().length() > 0) {

                ArrayList<String> matches = new ArrayList<>();

                // The deadline is fixed once, before matching starts, so the limit covers the
                // whole find loop rather than each find call; a start at 1,000 ms gives a deadline
                // of 6,000 ms.
                long startTime = System.currentTimeMillis();
                Matcher m = p.matcher(new TimeLimitedText(verifyJson.getText(), startTime + VERIFY_TIME_LIMIT_MS));

                // Each find resumes after the previous match, so matches never overlap; with
                // pattern \d+ and text a12b345 the list is ["12", "345"].
                while (m.find()) {
                    // we want the whole match rather than a capture group
                    matches.add(m.group(0));
                }

                // Wall-clock milliseconds for matcher setup plus the whole find loop.
                verifyResultJson.setDuration(System.currentTimeMillis() - startTime);
                verifyResultJson.setResults(matches);

                return Response.ok().entity(verifyResultJson).build();
            } else {
                // return a 200 empty response as we can't do anything
                return Response.ok().build();
            }
        } catch (PatternSyntaxException | TimeLimitedText.TimeLimitException exception) {
            // A syntax error and a timeout both become 400 with the exception message as the body;
            // for a timeout the message states the limit in ms.
            return Response.status(Response.Status.BAD_REQUEST).entity(exception.getMessage()).build();
        }

    }

    /**
     * The text a pattern is verified on. Reading it after the deadline ends the match with a
     * TimeLimitException, so a pattern that backtracks for too long stops.
     */
    private static final class TimeLimitedText implements CharSequence {
        private final CharSequence text;
        private final long deadline;

        private TimeLimitedText(CharSequence text, long deadline) {
            this.text = text;
            this.deadline = deadline;
        }

        /**
         * Every character the regex engine reads triggers a clock check, so backtracking is caught
         * however deep it goes. The exception escapes through Matcher.find into verifyRegEx.
         */
        @Override
        public char charAt(int index) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeLimitException();
            }
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slices keep the original deadline, so reads through a subsequence stop at the same
            // moment instead of starting a fresh limit.
            return new TimeLimitedText(text.subSequence(start, end), deadline);
        }

        /**
         * Returns the wrapped text without the deadline check.
         */
        @Override
        public String toString() {
            return text.toString();
        }

        /**
         * Unchecked, so it can be thrown from charAt, whose signature declares no exceptions, and
         * pass through Matcher to the catch in verifyRegEx.
         */
        private static final class TimeLimitException extends RuntimeException {
            private TimeLimitException() {
                super("The pattern took longer than " + VERIFY_TIME_LIMIT_MS + " ms to match the text");
            }
        }
    }

    /**
     * A POST to the resource root edits the entry whose ID is the index query parameter;
     * WebSudoRequired demands recent authentication on top of the administrator check.
     */
    @POST
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateExtraction(
            final @Context HttpServletRequest request,
            ExtractionJson extractionJson,
            final @QueryParam("index") int index
    ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The existence check runs outside the transaction so a missing ID returns 404 without
        // opening one; the entity is fetched again inside it.
        ExtractionEntity extractionEntity = activeObjects.get(ExtractionEntity.class, index);

        if (extractionEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        activeObjects.executeInTransaction(() -> {
            // Get the extractionEntity from the database using the provided index
            ExtractionEntity entity = activeObjects.get(ExtractionEntity.class, index);
            // Update the extraction fields
            entity.setIcon(extractionJson.getIcon());
            // Only icon, name, description and pattern are overwritten; enabled and sys-defined
            // keep their stored values, and the icon is stored exactly as sent.
            entity.setName(extractionJson.getName());
            entity.setDescription(extractionJson.getDescription());
            entity.setRegEx(extractionJson.getRegEx());
            // Save the updates back to the database
            entity.save();
            return true;
        });

        return Response.ok().build();

    }

    @PUT
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    public Response createExtraction(
            final @Context HttpServletRequest request,
            ExtractionJson extractionJson
    ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        activeObjects.executeInTransaction(() -> {
            // New entries are always stored disabled and not system-defined, whatever the JSON
            // holds, and the icon is lowercased before storing.
            activeObjects.create(ExtractionEntity.class,
                    new DBParam("NAME", extractionJson.getName()),
                    new DBParam("DESCRIPTION", extractionJson.getDescription()),
                    new DBParam("ICON", extractionJson.getIcon().toLowerCase()),
                    new DBParam("REG_EX", extractionJson.getRegEx()),
                    new DBParam("ENABLED", false),
                    new DBParam("SYS_DEFINED", false)
            );
            return true;
        });

        return Response.ok().build();

    }

    @DELETE
    @WebSudoRequired
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteExtraction(
            final @Context HttpServletRequest request,
            final @QueryParam("index") int index
    ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Checked here so an unknown ID is answered with 404 before anything reaches the service.
        ExtractionEntity extractionEntity = activeObjects.get(ExtractionEntity.class, index);

        if (extractionEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        this.extractionService.deleteExtraction(extractionEntity);

        return Response.ok().build();

    }

    /**
     * Toggles one entry's enabled flag; the ID arrives as the id query parameter, and no WebSudo
     * is required.
     */
    @POST
    @Path("/status")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response changeExtractionStatus(
            final @Context HttpServletRequest request,
            final @QueryParam("id") int id,
            final @QueryParam("status") boolean status
    ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        ExtractionEntity extractionEntity = activeObjects.get(ExtractionEntity.class, id);

        if (extractionEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        activeObjects.executeInTransaction(() -> {
            // The entity fetched for the 404 check is reused and written inside the transaction.
            extractionEntity.setEnabled(status);
            extractionEntity.save();
            return true;
        });

        return Response.ok().build();

    }

    @POST
    @Path("/maintenance")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response performMaintenance(
            final @Context HttpServletRequest request
    ) {

        // Both maintenance endpoints take the user from the thread-local authenticated context
        // rather than the UserManager lookup, so no requireNonNull step applies.
        ConfluenceUser requester = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The count returned by the service is sent as the bare response body.
            int invalidEntries = this.extractionService.performExtractionResultMaintenance();

            return Response.ok(invalidEntries).build();
        } catch (Exception e) {
            // Any exception becomes a 500 whose body wraps the message in a JSON object under a
            // "message" key.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.format("{\"message\": \"%s\"}", e.getMessage())).build();
        }
    }

    @GET
    @Path("/maintenance")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getInvalidEntries(
            final @Context HttpServletRequest request
    ) {

        ConfluenceUser requester = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // Read-only counterpart of the POST: it returns the service's count of invalid results
            // without running maintenance.
            int invalidEntries = this.extractionService.getInvalidExtractionResultsSize();

            return Response.ok(invalidEntries).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.format("{\"message\": \"%s\"}", e.getMessage())).build();
        }
    }


}
