/*
 * A REST resource that serves sensitive-data search results from SensitiveSearchService, either as
 * paged JSON or as a CSV download. The space-level endpoints require the caller to hold the
 * set-permissions permission in the requested space, and they search only that space. The /admin
 * endpoints require a Confluence administrator in a web sudo session and may cover any spaces. The
 * CSV exports page through the service in batches of 200 and write each result as a row through
 * static CSVUtils calls, made in the order create, headers, rows, getFile.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.cache.GlobalSettingsCache;
import co.uk.dralavan.compliance.json.analysis.AnalysisResultJson;
import co.uk.dralavan.compliance.json.analysis.SearchResultJson;
import co.uk.dralavan.compliance.json.analysis.search.SensitiveDataSortKey;
import co.uk.dralavan.compliance.json.analysis.search.SortOrder;
import co.uk.dralavan.compliance.service.SensitiveSearchService;
import co.uk.dralavan.compliance.utils.CSVUtils;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@Path("/extraction-results")
public class SensitiveDataSearchRest {

  private final GlobalSettingsCache globalSettingsCache;
  @ComponentImport private final UserAccessor userAccessor;
  @ComponentImport private final UserManager userManager;
  @ComponentImport private final PermissionManager permissionManager;
  @ComponentImport private final SpacePermissionManager spacePermissionManager;
  @ComponentImport private final SpaceManager spaceManager;
  private final SensitiveSearchService sensitiveSearchService;

  /**
   * The prefix is used both when CSVUtils creates the file and in the download filename, which
   * adds a yyyyMMdd-HHmmss timestamp and .csv.
   */
  private final String SDD_CSV_FILENAME_PREFIX = "compliance-sensitive-data-";

  @Inject
  public SensitiveDataSearchRest(
          SensitiveSearchService sensitiveSearchService,
          UserAccessor userAccessor,
          UserManager userManager,
          PermissionManager permissionManager,
          SpacePermissionManager spacePermissionManager,
          SpaceManager spaceManager,
          GlobalSettingsCache globalSettingsCache) {
    this.sensitiveSearchService = sensitiveSearchService;
    this.userAccessor = userAccessor;
    this.userManager = userManager;
    this.permissionManager = permissionManager;
    this.spacePermissionManager = spacePermissionManager;
    this.spaceManager = spaceManager;
    this.globalSettingsCache = globalSettingsCache;
  }

  /**
   * The service gets the requested space as a one-element list. Paging, filter and sort parameters
   * pass through unchanged, and the Integer, String and enum ones are null when omitted.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response searchAsUser(
          @Context HttpServletRequest request,
          @QueryParam("spaceKey") String spaceKey,
          @QueryParam("startAt") Integer startAt,
          @QueryParam("limit") Integer limit,
          @QueryParam("extractions") List<Long> extractions,
          @QueryParam("query") String query,
          @QueryParam("dateFrom") String dateFrom,
          @QueryParam("dateTo") String dateTo,
          @QueryParam("sortKey") SensitiveDataSortKey sortKey,
          @QueryParam("sortOrder") SortOrder sortOrder) {
    ConfluenceUser user = userAccessor.getExistingUserByKey(
            Objects.requireNonNull(userManager.getRemoteUser(request))
                    .getUserKey());

    // The space is looked up before the user check, but the checks run in a fixed order. An
    // unknown user gets 403, a missing or unknown spaceKey gets 400, and a caller without the
    // set-permissions permission gets 401.
    Space space = spaceManager.getSpace(spaceKey);

    if (user == null) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (space == null) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    // SET_PERMISSIONS_PERMISSION is Confluence's space-administration permission, so only people
    // who can manage this space's permissions see its findings.
    if (!(spacePermissionManager.hasPermission(SpacePermission.SET_PERMISSIONS_PERMISSION, space, user))) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    return Response.ok(sensitiveSearchService.searchSensitiveData(Collections.singletonList(spaceKey), extractions, startAt, limit, query, dateFrom, dateTo, sortKey, sortOrder)).build();
  }

  @GET
  @WebSudoRequired
  @Path("/admin")
  @Produces(MediaType.APPLICATION_JSON)
  public Response searchAsAdmin(
          @Context HttpServletRequest request,
          @QueryParam("space") List<String> spaces,
          @QueryParam("startAt") Integer startAt,
          @QueryParam("limit") Integer limit,
          @QueryParam("extraction") List<Long> extractions,
          @QueryParam("query") String query,
          @QueryParam("dateFrom") String dateFrom,
          @QueryParam("dateTo") String dateTo,
          @QueryParam("sortKey") SensitiveDataSortKey sortKey,
          @QueryParam("sortOrder") SortOrder sortOrder) {
    ConfluenceUser user = userAccessor.getExistingUserByKey(
            Objects.requireNonNull(userManager.getRemoteUser(request))
                    .getUserKey());
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    return Response.ok(sensitiveSearchService.searchSensitiveData(spaces, extractions, startAt, limit, query, dateFrom, dateTo, sortKey, sortOrder)).build();
  }

  @GET
  @WebSudoRequired
  @Path("/admin/csv")
  @Produces("text/csv")
  public Response exportCSV(@Context HttpServletRequest request) throws IOException {
    ConfluenceUser user = userAccessor.getExistingUserByKey(
                    Objects.requireNonNull(userManager.getRemoteUser(request))
                            .getUserKey());
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // The CSVUtils methods take no file handle, so the later writeHeaders, writeRow and getFile
    // calls act on the file created here. The header order must match the row arrays below.
    CSVUtils.createCSVFile(SDD_CSV_FILENAME_PREFIX);
    CSVUtils.writeHeaders(
            new ArrayList<>(Arrays.asList("Type", "Text", "Page", "Space", "Date")));

    boolean isLimit = false;
    int startAt = 0;
    int batchSize = 200;
    int batch = 1;
    while (!isLimit) {
      // No space, extraction, query, date or sort restriction is passed, and each call asks for
      // the next 200 rows from startAt.
      SearchResultJson results =
              sensitiveSearchService.searchSensitiveData(
                      Collections.emptyList(),
                      Collections.emptyList(),
                      startAt,
                      batchSize,
                      null,
                      null,
                      null,
                      null,
                      null);

      List<AnalysisResultJson> list = results.getResults();
      for (AnalysisResultJson r : list) {
        // The columns follow the header order: extraction name, matched text, page title, space
        // name and detection date.
        Object[] row = {
                r.getExtraction().getName(),
                r.getText(),
                r.getPage().getTitle(),
                r.getSpace().getName(),
                r.getDetectedOn()
        };
        CSVUtils.writeRow(new ArrayList<>(Arrays.asList(row)));
      }
      // The loop ends once the batches asked for cover results.total. With 450 results the checks
      // compare 200, then 400, then 600 against 450, giving three calls at offsets 0, 200 and 400.
      // With 0 results one call is made.
      isLimit = batch * batchSize >= results.total;
      batch++;
      // The next startAt is the row offset after the rows read so far.
      startAt += list.size();
    }

    // SimpleDateFormat with no zone set formats the timestamp in the server's default time zone.
    String fullFilename =
            SDD_CSV_FILENAME_PREFIX
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
                    + ".csv";

    return Response.ok(CSVUtils.getFile(), MediaType.APPLICATION_OCTET_STREAM)
            .header("Content-Disposition", "attachment; filename=" + fullFilename)
            .build();
  }

  /**
   * Runs the same access checks with the same status codes as searchAsUser, then the same batch
   * loop as exportCSV limited to one space. This endpoint has no web sudo requirement.
   */
  @GET
  @Path("/csv")
  @Produces("text/csv")
  public Response exportCSVUser(@Context HttpServletRequest request, @QueryParam("spaceKey") String spaceKey)
          throws IOException {
    ConfluenceUser user = userAccessor.getExistingUserByKey(
                    Objects.requireNonNull(userManager.getRemoteUser(request))
                            .getUserKey());

    Space space = spaceManager.getSpace(spaceKey);

    if (user == null) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (space == null) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    if (!(spacePermissionManager.hasPermission(SpacePermission.SET_PERMISSIONS_PERMISSION, space, user))) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    CSVUtils.createCSVFile(SDD_CSV_FILENAME_PREFIX);
    CSVUtils.writeHeaders(
            new ArrayList<>(Arrays.asList("Type", "Text", "Page", "Space", "Date")));

    boolean isLimit = false;
    int startAt = 0;
    int batchSize = 200;
    int batch = 1;
    while (!isLimit) {
      // Only the requested space is passed, so the export holds no findings from other spaces.
      SearchResultJson results =
              sensitiveSearchService.searchSensitiveData(
                      Collections.singletonList(spaceKey),
                      Collections.emptyList(),
                      startAt,
                      batchSize,
                      null,
                      null,
                      null,
                      null,
                      null);

      List<AnalysisResultJson> list = results.getResults();
      for (AnalysisResultJson r : list) {
        Object[] row = {
                r.getExtraction().getName(),
                r.getText(),
                r.getPage().getTitle(),
                r.getSpace().getName(),
                r.getDetectedOn()
        };
        CSVUtils.writeRow(new ArrayList<>(Arrays.asList(row)));
      }
      // Uses the same stop rule as exportCSV: once batch times 200 reaches results.total, the loop
      // ends after the current batch has been written.
      isLimit = batch * batchSize >= results.total;
      batch++;
      startAt += list.size();
    }

    String fullFilename =
            SDD_CSV_FILENAME_PREFIX
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
                    + ".csv";

    return Response.ok(CSVUtils.getFile(), MediaType.APPLICATION_OCTET_STREAM)
            .header("Content-Disposition", "attachment; filename=" + fullFilename)
            .build();
  }
}
