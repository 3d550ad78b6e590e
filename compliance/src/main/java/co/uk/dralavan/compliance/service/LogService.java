/*
 * Writes audit entries to LogEntity and reads them back as JSON, together with the automation
 * action history stored as ActionInstance rows. Page titles and user profiles are looked up from
 * Confluence at read time, so renamed users or deleted pages show up as null parts rather than
 * errors. Scan and action entries share one table and are told apart by the TYPE column.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.LogEntity;
import co.uk.dralavan.compliance.entity.automation.ActionInstance;
import co.uk.dralavan.compliance.json.analysis.PageJson;
import co.uk.dralavan.compliance.json.settings.ActionLogJson;
import co.uk.dralavan.compliance.json.settings.LogJson;
import co.uk.dralavan.compliance.json.settings.UserProfileJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named("logService")
public class LogService {

	@ComponentImport
	private final ActiveObjects activeObjects;
	@ComponentImport
	private final PageManager pageManager;
	@ComponentImport
	private final UserAccessor userAccessor;

	@Inject
	public LogService(ActiveObjects activeObjects, PageManager pageManager, UserAccessor userAccessor) {
		this.activeObjects = activeObjects;
		this.pageManager = pageManager;
		this.userAccessor = userAccessor;
	}

	/**
	 * Returns at most limit entries, newest first by DATE.
	 */
	public List<LogJson> getLogs(int limit) {
		return Arrays.stream(activeObjects.find(LogEntity.class, Query.select()
				.order("DATE DESC")
				.limit(limit)))
				.map(logEntity -> {
					ConfluenceUser user = userAccessor.getUserByName(logEntity.getUser());
					// A user deleted or renamed since gives no profile.
					return LogJson.map(logEntity, pageManager, user == null ? null :
							new UserProfileJson(user.getKey().getStringValue(), user.getFullName(),
									userAccessor.getUserProfilePicture(user).getUriReference(), user.getName()));
				})
				.collect(Collectors.toList());
	}

	/**
	 * Uses the same newest-first ordering and limit, but reads action instances instead of log
	 * entries.
	 */
	public List<ActionLogJson> getActionLogs(int limit) {
		return Arrays.stream(activeObjects.find(ActionInstance.class, Query.select()
						.order("DATE DESC").limit(limit)))
				.map(actionInstance -> {
					ConfluenceUser user = userAccessor.getUserByName(actionInstance.getUser());
					Page page = pageManager.getPage(actionInstance.getPageId());
					// A page or user deleted since gives no page or profile.
					return ActionLogJson.map(actionInstance, page == null ? null : new PageJson(Long.valueOf(page.getId()), page.getDisplayTitle(), null),
							user == null ? null : new UserProfileJson(user.getKey().getStringValue(), user.getFullName(),
							userAccessor.getUserProfilePicture(user).getUriReference(), user.getName()));
				})
				.collect(Collectors.toList());
	}

	/**
	 * Wraps the single entry in a list so callers get the same shape as from getActionLogs. An
	 * unknown or deleted action gives an empty list.
	 */
	public List<ActionLogJson> getActionLog(Integer actionId) {
		// Loads the entry by primary key, giving null for an unknown ID.
		ActionInstance actionInstance = activeObjects.get(ActionInstance.class, actionId);
		if (actionInstance == null) {
			return Collections.emptyList();
		}
		ConfluenceUser user = userAccessor.getUserByName(actionInstance.getUser());

		Page page = pageManager.getPage(actionInstance.getPageId());
		return Arrays.asList(ActionLogJson.map(actionInstance,
						page == null ? null : new PageJson(Long.valueOf(page.getId()), page.getDisplayTitle(), null),
						user == null ? null : new UserProfileJson(user.getKey().getStringValue(), user.getFullName(),
								userAccessor.getUserProfilePicture(user).getUriReference(), user.getName())));
	}

	/**
	 * Records an action entry that carries the ID of the object acted on.
	 */
	public void addActionLog(String user, String message, String status, Long objectId) {
		// ensure 254 length
		message = message.substring(0, Math.min(message.length(), 254));
		// Each value is cut to its first 254 characters. Example: a 300-character status keeps
		// characters 0 to 253, while a 10-character one is kept whole.
		status = status.substring(0, Math.min(status.length(), 254));
		user = user.substring(0, Math.min(user.length(), 254));

		// TYPE "action" separates these rows from scan entries in the same table.
		activeObjects.create(LogEntity.class,
				new DBParam("DATE", new Date()),
				new DBParam("MESSAGE", message),
				new DBParam("USER", user),
				new DBParam("STATUS", status),
				new DBParam("OBJECT_ID", objectId),
				new DBParam("TYPE", "action"));
	}

	/**
	 * Records a scan entry with no object ID.
	 */
	public void addScanLog(String user, String message, String status) {
		// ensure 254 length
		message = message.substring(0, Math.min(message.length(), 254));
		status = status.substring(0, Math.min(status.length(), 254));
		user = user.substring(0, Math.min(user.length(), 254));

		// TYPE "scan" marks the entry. OBJECT_ID is omitted, so it is left unset.
		activeObjects.create(LogEntity.class,
				new DBParam("DATE", new Date()),
				new DBParam("MESSAGE", message),
				new DBParam("USER", user),
				new DBParam("STATUS", status),
				new DBParam("TYPE", "scan"));
	}

}
