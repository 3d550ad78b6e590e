/*
 * An admin-only REST resource that reads and replaces the compliance scope setting and its list of
 * space keys, both stored in Active Objects tables. The scope is the newest ScopeEntity row, the
 * one with the highest ID, and the space list is every ScopeSpaceEntity row. GET creates a
 * disabled scope row on first use and returns the scope, the stored keys whose spaces still exist,
 * and a total row count. POST checks the scope value, then overwrites the scope and replaces all
 * space rows inside transactions.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.scope.ScopeEntity;
import co.uk.dralavan.compliance.entity.scope.ScopeSpaceEntity;
import co.uk.dralavan.compliance.json.scope.ScopeJson;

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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Path("/scope")
public class ScopeRest {

  @ComponentImport private final ActiveObjects activeObjects;
  @ComponentImport private final SpaceManager spaceManager;
  @ComponentImport private final UserAccessor userAccessor;
  @ComponentImport private final UserManager userManager;
  @ComponentImport private final PermissionManager permissionManager;

  @Inject
  public ScopeRest(
      ActiveObjects activeObjects,
      SpaceManager spaceManager,
      UserAccessor userAccessor,
      UserManager userManager,
      PermissionManager permissionManager) {
    this.activeObjects = activeObjects;
    this.spaceManager = spaceManager;
    this.userAccessor = userAccessor;
    this.userManager = userManager;
    this.permissionManager = permissionManager;
  }

  /**
   * Non-administrators get 401 here. limit is optional: without it every stored key is read, and
   * with it keys are read in pages of that size.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getScope(@Context HttpServletRequest request, @QueryParam("limit") Integer limit) {
    ConfluenceUser user = userAccessor.getExistingUserByKey(
            Objects.requireNonNull(userManager.getRemoteUser(request))
                    .getUserKey());
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // Ordering by ID descending with limit 1 picks the most recently created scope row, so any
    // older rows are ignored.
    ScopeEntity[] scopeEntity = activeObjects.find(ScopeEntity.class, Query.select().order("ID DESC").limit(1));
    // if empty, assume should create type
    if (scopeEntity.length == 0) {
      // Only the scope row is created. The response reports an empty space list and size 0 without
      // reading ScopeSpaceEntity.
      activeObjects.create(ScopeEntity.class, new DBParam("SCOPE", "disabled"));
      // start disabled
      return Response.ok(new ScopeJson("disabled", new ArrayList<>(), 0)).build();
    }

    List<String> spaces = new ArrayList<>();

    if (limit == null) {
      activeObjects.stream(
              ScopeSpaceEntity.class,
              entity -> {
                spaces.add(entity.getSpaceKey());
              });
      // size is taken before keys of deleted spaces are removed, so it counts stored rows. For
      // example, 5 stored keys of which 2 no longer exist return 3 keys with size 5.
      int size = spaces.size();
      spaces.removeIf(sk -> spaceManager.getSpace(sk) == null);
      return Response.ok(new ScopeJson(scopeEntity[0].getScope(), spaces, size)).build();
    }

    // page through stored keys until enough existing spaces are collected or the rows run out
    int startAt = 0;
    ScopeSpaceEntity[] spaceEntities;
    do {
      // Each pass reads limit rows from startAt and keeps only keys whose space still exists. The
      // loop stops once at least limit keys are collected or a short page shows the rows are used
      // up. Because a whole page is added at once, the list can go past limit: limit 10 with 7 and
      // then 10 surviving keys returns 17.
      spaceEntities = activeObjects.find(ScopeSpaceEntity.class, Query.select().offset(startAt)
              .limit(limit));
      spaces.addAll(Arrays.stream(spaceEntities).map(ScopeSpaceEntity::getSpaceKey).filter(key -> spaceManager.getSpace(key) != null).collect(Collectors.toList()));
      startAt += limit;
    } while (spaces.size() < limit && spaceEntities.length == limit);

    // As in the unlimited branch, size counts every stored row, including keys of spaces that no
    // longer exist.
    int size = activeObjects.count(ScopeSpaceEntity.class);

    return Response.ok(new ScopeJson(scopeEntity[0].getScope(), spaces, size)).build();
  }

  /**
   * Non-administrators get 401. The request body must carry a scope and a space list, and the list
   * replaces the stored one entirely.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateScope(@Context HttpServletRequest request, ScopeJson scopeJson) {
    ConfluenceUser user = userAccessor.getExistingUserByKey(
            Objects.requireNonNull(userManager.getRemoteUser(request))
                    .getUserKey());
    if (!permissionManager.isConfluenceAdministrator(user)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // check the scope is a known value
    if (!Arrays.asList("disabled", "enabled", "spaces").contains(scopeJson.getScope().toLowerCase())) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    ScopeEntity[] scopeEntity =
        activeObjects.find(ScopeEntity.class, Query.select().order("ID DESC").limit(1));
    // Without a scope row, a new one is created. Otherwise the newest row found above is updated
    // in place rather than adding a row.
    if (scopeEntity.length == 0) {
      activeObjects.executeInTransaction(
          () ->
              activeObjects.create(
                  ScopeEntity.class, new DBParam("SCOPE", scopeJson.getScope())));
    } else {
      activeObjects.executeInTransaction(
          () -> {
            scopeEntity[0].setScope(scopeJson.getScope());
            scopeEntity[0].save();
            return true;
          });
    }

    // The LinkedHashSet drops duplicate keys but keeps the order in which they were first seen, so
    // A, B, A is stored as A then B.
    Set<String> spaceKeys = new LinkedHashSet<>(scopeJson.getSpaces());
    // Deleting all rows and inserting the new set in one transaction replaces the list as a whole.
    // Keys are stored without checking that their spaces exist, and GET filters them when reading.
    activeObjects.executeInTransaction(
        () -> {
          activeObjects.deleteWithSQL(ScopeSpaceEntity.class, null);
          spaceKeys.forEach(
              s ->
                  activeObjects.create(
                      ScopeSpaceEntity.class, new DBParam("SPACE_KEY", s)));
          return true;
        });
    return Response.ok().build();
  }
}
