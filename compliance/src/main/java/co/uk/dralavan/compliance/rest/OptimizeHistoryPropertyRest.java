/*
 * An administrator-only GET endpoint that rewrites the classificationhistory content property of
 * pages in every space, collapsing each run of consecutive entries with the same name to its first
 * entry. For each page it looks the property up and parses it with Jackson into
 * PageClassificationHistoryJson entries. It filters the entries, re-serialises each kept one
 * through JsonUtils into a JSON array string, and saves that as the property's next version. Pages
 * without the property are left as they are.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.page.PageClassificationHistoryJson;
import co.uk.dralavan.compliance.utils.JsonUtils;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds only injected Confluence services and keeps no state between requests, so each call scans
 * all spaces again from the start.
 */
@Path("/optimize-history")
public class OptimizeHistoryPropertyRest {

  @ComponentImport private final SpaceManager spaceManager;
  @ComponentImport private final PageManager pageManager;
  @ComponentImport private final ContentService contentService;
  @ComponentImport private final ContentPropertyService contentPropertyService;
  @ComponentImport private final UserAccessor userAccessor;
  @ComponentImport private final UserManager userManager;
  @ComponentImport private final PermissionManager permissionManager;

  @Inject
  public OptimizeHistoryPropertyRest(
          SpaceManager spaceManager,
          PageManager pageManager,
          ContentService contentService,
          ContentPropertyService contentPropertyService,
          UserAccessor userAccessor,
          UserManager userManager,
          PermissionManager permissionManager) {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentService = contentService;
    this.contentPropertyService = contentPropertyService;
    this.userAccessor = userAccessor;
    this.userManager = userManager;
    this.permissionManager = permissionManager;
  }

  /**
   * Runs synchronously inside the request and visits every page that getPages returns for every
   * space, so the response time grows with the size of the site.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response optimizeHistoryProperty(@Context HttpServletRequest request) {
    // An anonymous request makes requireNonNull throw before the admin check. A non-administrator
    // gets 403 and nothing is written.
    ConfluenceUser user = userAccessor.getExistingUserByKey(
            Objects.requireNonNull(userManager.getRemoteUser(request))
                    .getUserKey());
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }

    List<Space> spaces = spaceManager.getAllSpaces();
    for (Space space :
            spaces) {
      List<Page> pages = pageManager.getPages(space, true);
      for (Page page :
              pages) {
        ObjectMapper mapper = new ObjectMapper();
        // fetchOneOrNull gives null when the page has no property with this key, and such pages
        // skip the whole body of the try block.
        JsonContentProperty existingHistory = contentPropertyService.find()
                .withContentId(page.getContentId())
                .withPropertyKey("classificationhistory")
                .fetchOneOrNull();

        try {
          if (existingHistory != null) {
            // The stored value is a JSON string holding an array. A parse failure throws
            // IOException, which is printed, and the loop moves on to the next page with that
            // property untouched.
            PageClassificationHistoryJson[] pageClassificationHistoryJsons = mapper.readValue(
                    existingHistory.getValue().getValue(),
                    PageClassificationHistoryJson[].class
            );

            ArrayList<PageClassificationHistoryJson> optimizedHistoryJsons = new ArrayList<>();
            // lastPoint indexes the last kept entry, and an entry is kept only when its name
            // differs from that entry's name. So names A, A, B, B, A become A, B, A, and the first
            // entry is always kept.
            int lastPoint = 0;
            for (int i = 0; i < pageClassificationHistoryJsons.length; i++) {
              if (i == 0) {
                optimizedHistoryJsons.add(pageClassificationHistoryJsons[i]);
                lastPoint = i;
              } else {
                if (!pageClassificationHistoryJsons[i].name.equals(pageClassificationHistoryJsons[lastPoint].name)) {
                  optimizedHistoryJsons.add(pageClassificationHistoryJsons[i]);
                  lastPoint = i;
                }
              }
            }

            // Each kept entry is serialised on its own and followed by a comma. Three entries give
            // x,y,z, before the trim and [x,y,z] after wrapping, and an empty stored array is
            // written back as [].
            StringBuilder stringBuilder = new StringBuilder();
            for (PageClassificationHistoryJson pageClassificationHistoryJson :
                    optimizedHistoryJsons) {
              stringBuilder.append(getPageClassificationHistoryString(pageClassificationHistoryJson)).append(",");
            }
            // drop the trailing comma
            if (stringBuilder.length() > 0) {
              stringBuilder.setLength(stringBuilder.length() - 1);
            }

            // The property builder needs the page as a Content object, fetched by the same content
            // id used for the lookup.
            Content content = contentService.find()
                    .withId(page.getContentId())
                    .fetchOneOrNull();
            JsonContentProperty.ContentPropertyBuilder property = JsonContentProperty.builder()
                    .content(content)
                    .key("classificationhistory")
                    .value(new JsonString("[" + stringBuilder.toString() + "]"));
            if (existingHistory == null) {
              contentPropertyService.create(property.build());
            } else {
              // The update carries the next version number, so a property stored at version 3 is
              // saved as version 4.
              Version currentVersion = existingHistory.getVersion();
              contentPropertyService.update(
                      property.version(Version.builder()
                                      .number(currentVersion.getNumber() + 1)
                                      .build())
                              .build());
            }
          }
        } catch (IOException io) {
          io.printStackTrace();
        }
      }
    }

    return Response.ok().build();
  }

  /**
   * Marshals one entry through JsonUtils and returns null on IOException instead of propagating
   * it. The caller appends whatever comes back.
   */
  private String getPageClassificationHistoryString(PageClassificationHistoryJson json) {
    try {
      return JsonUtils.marshal(json);
    } catch (IOException e) {
      return null;
    }
  }
}
