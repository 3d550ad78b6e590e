/*
 * Turns the queue of ComplianceNotification rows into emails about detected sensitive data.
 * sendNotifications reads the whole queue and groups rows by recipient, and also by page for the
 * role values pageCreator, pageCollaborator and spaceAdmin. For each group it calls sendEmail and
 * then dequeueEntries, so a group's rows are deleted right after its mail goes out. sendEmail
 * resolves the group's first row to Confluence users through getEmailRecipients, which relies on
 * getPageCollaborators, getSpaceAdmins and getUsersFromGroup. It then builds one table of
 * extraction types and pages, which every recipient receives. Rows not reached because of the
 * per-call cap stay in the table for the next call.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.ComplianceNotification;
import co.uk.dralavan.compliance.scheduler.EmailRow;
import co.uk.dralavan.compliance.scheduler.PageInfo;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named ("notificationService")
public class NotificationService {
	
	@Inject
	public NotificationService (NotificationsSender notificationsSender, UserAccessor userAccessor, PageManager pageManager, GroupManager groupManager, SpaceManager spaceManager, SettingsManager settingsManager, ActiveObjects activeObjects) {
		this.notificationsSender = notificationsSender;
		this.userAccessor = userAccessor;
		this.pageManager = pageManager;
		this.spaceManager = spaceManager;
		this.groupManager = groupManager;
		this.settingsManager = settingsManager;
		this.activeObjects = activeObjects;
	}
		
	@ComponentImport
	private final NotificationsSender notificationsSender;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final PageManager pageManager;
	@ComponentImport
	private final GroupManager groupManager;
	@ComponentImport
	private final SpaceManager spaceManager;
	@ComponentImport
	private final SettingsManager settingsManager;
	@ComponentImport
	private final ActiveObjects activeObjects;
	
	// Compared with > rather than >= in sendNotifications, so the cap lets one group more than
	// this value through.
	private static final int EMAIL_LIMIT = 100;
	
	// Recipient values that name a role rather than a user. getEmailRecipients resolves them
	// against the row's page or space, and groupOf appends the page ID to them. Any other
	// recipient value is looked up as a username.
	public static final String PAGE_CREATOR = "pageCreator";
	public static final String PAGE_COLLABORATOR = "pageCollaborator";
	public static final String SPACE_ADMIN = "spaceAdmin";

	private static final Logger log = LoggerFactory.getLogger(NotificationService.class);
	// Rows are grouped by recipient, and rows for a role recipient also by page, since a role
	// resolves against the page. Sorting by that group puts each group's rows next to each other.
	// Up to 101 groups go out per call (emailsSent runs 0 through 100). Rows past that point stay
	// queued for a later call.
	public boolean sendNotifications() {
		//Query the notification table and send emails for any entries in the queue
		ComplianceNotification[] queuedNotifications = activeObjects.find(ComplianceNotification.class, Query.select().order("RECIPIENT ASC"));
		// The query orders by the raw recipient only, which would interleave one role's rows for
		// different pages, so rows are re-sorted by group key. Only the adjacency of equal keys
		// matters, not their string order: pageCreator:100 sorts before pageCreator:42.
		Arrays.sort(queuedNotifications, Comparator.comparing(NotificationService::groupOf));
		ArrayList<ComplianceNotification> forOneUser = new ArrayList<>();
		// With a single row, the result follows sendEmail's return value, and the row is deleted
		// only when sendEmail reports true.
		if(queuedNotifications.length == 0) return true;
		else if(queuedNotifications.length == 1) {
			forOneUser.add(queuedNotifications[0]);
			if(sendEmail(forOneUser)) {
				dequeueEntries(forOneUser);
				return true;
			} else {
				return false;
			}
		}

		// The first row seeds the open group. Each later row either joins it or, at a group
		// boundary, triggers sending the finished group.
		String prevUser = groupOf(queuedNotifications[0]);
		forOneUser.add(queuedNotifications[0]);
		int emailsSent = 0;
		for(int i = 1; i < queuedNotifications.length; i++) {
			String currentUser = groupOf(queuedNotifications[i]);
			if(prevUser.equals(currentUser)) {
				forOneUser.add(queuedNotifications[i]);
			} else if (emailsSent > EMAIL_LIMIT){
				break;
			} else {
				// Rows are deleted once sendEmail returns, whatever it returns, so a group that
				// has been sent is not mailed again on a later call.
				sendEmail(forOneUser);
				dequeueEntries(forOneUser);
				forOneUser.clear();
				emailsSent++;
				forOneUser.add(queuedNotifications[i]);
				prevUser = currentUser;
			}
		}

		// Sends the group still open when the loop ends. It is skipped once the cap was passed,
		// for example when 101 groups have already been sent, and then stays queued.
		if(!forOneUser.isEmpty() && emailsSent <= EMAIL_LIMIT) {
			sendEmail(forOneUser);
			dequeueEntries(forOneUser);
			forOneUser.clear();
		}

		return true;
	}

	// Example: recipient pageCreator on page 42 yields pageCreator:42, while a username is
	// returned unchanged, so all of one user's rows form a single group across pages. A username
	// equal to a role value is grouped as that role.
	private static String groupOf(ComplianceNotification notification) {
		String recipient = notification.getRecipient();
		boolean role = PAGE_CREATOR.equals(recipient) || PAGE_COLLABORATOR.equals(recipient) || SPACE_ADMIN.equals(recipient);
		return role ? recipient + ":" + notification.getExtractionResult().getPageId() : recipient;
	}

	// Orders rows by extraction type name, so that sendEmail can build one EmailRow for each run
	// of equal names.
	static class SortByExtractionResult implements Comparator<ComplianceNotification>
	{
		// Used for sorting in ascending order 
		public int compare(ComplianceNotification o1, ComplianceNotification o2)
		{
			return o1.getExtractionResult().getExtractionEntity().getName()
								.compareTo(o2.getExtractionResult().getExtractionEntity().getName());
		}
	}

	// Sorts the list in place. All entries share one recipient value, and for a role one page, so
	// the first entry decides who is mailed and which page the email is attached to. Every user the recipient value
	// resolves to gets the same content.
	private boolean sendEmail(List<ComplianceNotification> notifications) {
		// An empty list sends nothing and still returns true.
		if (notifications.size() > 0) {
			Collections.sort(notifications, new SortByExtractionResult());
			// The resolved list can hold null users; they are removed further down before any data
			// is built.
			List<ConfluenceUser> recipients = this.getEmailRecipients(notifications.get(0));
			if (recipients != null) {
				String subject = "Sensitive Data Entered";
				String template = "notification.vm";
				
				// The email's page context comes from the first row. For a plain-user group that
				// spans several pages, the other pages appear only in the table rows.
				long pageId = notifications.get(0).getExtractionResult().getPageId();
				log.debug("Page ID of extraction: " + pageId);
				log.debug("Number of notifications: " + notifications.size());

				Page p = pageManager.getPage(pageId);
				
				// dataList, contextList and recipients are parallel lists: index i in each refers
				// to the same user, and the send loop below relies on this.
				List<NotificationData> dataList = new ArrayList<>();
				List<NotificationContext> contextList = new ArrayList<>();
				// Dropped here, so the recipients stay in step with the data built for them.
				recipients.removeIf(Objects::isNull);
				
				for (ConfluenceUser rec : recipients) {
					if(rec != null) {
						NotificationData notificationData = new NotificationData(rec, false, p, subject, template, null);
						dataList.add(notificationData);
						contextList.add(notificationData.cloneContext());
					}
				}

				// Builds the table from the type-sorted rows, starting a new EmailRow whenever the
				// type name changes. Example: types A, A, B give row A with two pages and row B
				// with one.
				List<EmailRow> entries = new ArrayList<>();
				String prevExtractionType = notifications.get(0).getExtractionResult().getExtractionEntity().getName();
				EmailRow emailRow = new EmailRow();
				emailRow.setExtractionType(prevExtractionType);
				// Each page entry holds the page's display title and its ID as a string. A page
				// with several findings of one type is listed once per finding in that row.
				emailRow.addPage(new PageInfo(pageManager.getPage(notifications.get(0).getExtractionResult().getPageId()).getDisplayTitle(), Long.toString(notifications.get(0).getExtractionResult().getPageId())));
				for (int i = 1; i < notifications.size(); i++) {
					log.debug("Loop no: " + i);
					if (prevExtractionType.equals(notifications.get(i).getExtractionResult().getExtractionEntity().getName()))
					{
						log.debug("Adding page, if");
						emailRow.addPage(new PageInfo(pageManager.getPage(notifications.get(i).getExtractionResult().getPageId()).getDisplayTitle(), Long.toString(notifications.get(i).getExtractionResult().getPageId())));
					}
					else
					{
						log.debug("Adding page, else");
						entries.add(emailRow);
						prevExtractionType = notifications.get(i).getExtractionResult().getExtractionEntity().getName();
						emailRow = new EmailRow();
						emailRow.setExtractionType(notifications.get(i).getExtractionResult().getExtractionEntity().getName());
		                emailRow.addPage(new PageInfo(pageManager.getPage(notifications.get(i).getExtractionResult().getPageId()).getDisplayTitle(), Long.toString(notifications.get(i).getExtractionResult().getPageId())));
					}
				}
                // Adds the row still open after the loop; without this the last type would be
                // missing from the email.
                entries.add(emailRow);
                
                for(EmailRow entry : entries){
                    log.debug("EmailRow: ExtractionType" + entry.getExtractionType());
                }
				
				// Every recipient's context gets the same entries list; only mailRecipient and the
				// user inside data differ.
				for(int i = 0; i < dataList.size(); i++) {
					NotificationContext context = contextList.get(i);
					NotificationData data = dataList.get(i);
					ConfluenceUser recipient = recipients.get(i);

					context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
					context.put("mailRecipient", recipient.getFullName());

					context.put("subject", subject);

					context.put("entries", entries);

					// Each user gets a separate notification, addressed by username.
					notificationsSender.sendNotification(recipient.getName(), context, data, null);
				}
			}
		}
		return true;
	}

	// Maps a row's recipient value to users. pageCreator gives the page creator, and
	// pageCollaborator gives the distinct last modifiers of recent versions. spaceAdmin gives the
	// space's permission admins, found by the row's space ID rather than the page. Any other value
	// gives the user looked up by that name.
	public List<ConfluenceUser> getEmailRecipients(ComplianceNotification notification) {
		List<ConfluenceUser> recipients = new ArrayList<>();
		Page page = pageManager.getPage(notification.getExtractionResult().getPageId());
		switch(notification.getRecipient()) {
			case PAGE_CREATOR:
				recipients.add(page.getCreator());
				return recipients;
			case PAGE_COLLABORATOR:
				return this.getPageCollaborators(page);
			case SPACE_ADMIN:
				return this.getSpaceAdmins(notification.getExtractionResult().getSpaceId());
			default:
				recipients.add(userAccessor.getUserByName(notification.getRecipient()));
				return recipients;
		}
	}

	// get all space administrators/users with the PERMISSION_TYPE_PERMISSIONS permission (via groups) on the document space.
	public List<ConfluenceUser> getSpaceAdmins(long spaceId) {
		// get the space permissions
		Space s = spaceManager.getSpace(spaceId);
		// An unknown space ID gives an empty list. A user reached through several groups, or both
		// directly and through a group, is added once per route, so appears more than once and is
		// sent one email per entry.
		List<ConfluenceUser> users = new ArrayList<>();
		if(s != null) {
			List<SpacePermission> spacePermissions = s.getPermissions();
			
			for(SpacePermission permission : spacePermissions) {
				// check for space admins in each group
				if(permission.getType().equals("SETSPACEPERMISSIONS")) {
					if(permission.isGroupPermission()) {
						List<ConfluenceUser> groupUsers = getUsersFromGroup(permission.getGroup());
						users.addAll(groupUsers);
					} else if (permission.isUserPermission()) {
						users.add(permission.getUserSubject());
					}
				}
			}
		}
		return users;
	}

	// get the list of confluence users who have modified the page in the last 5 versions
	public List<ConfluenceUser> getPageCollaborators(Page page) {
		// Asks for versions pv down to pv-4. Example: pv 3 asks for versions 3, 2, 1, 0 and -1,
		// and lookups that return null are skipped. The LinkedHashSet drops repeat modifiers while
		// keeping newest-first order. A null page yields an empty list.
		LinkedHashSet<ConfluenceUser> collaboratorsSet = new LinkedHashSet<>(5);
		List<ConfluenceUser> collaborators = new ArrayList<>(5);
		
		// get the current page version
		if(page != null) {
			int pv = page.getVersion();
			int cv = pv;
			// checking the last 5 versions (including the current one) of the page, retrieve the modifiers. lastModifier may be null.
			while (cv > pv - 5) {
				AbstractPage ap = pageManager.getPageByVersion(page, cv);
				if(ap != null) {
					ConfluenceUser collab = ap.getLastModifier();
					if (collab != null) {
						collaboratorsSet.add(collab);
					}
				}
				--cv;
			}
			collaborators.addAll(collaboratorsSet);
		}
		return collaborators;
	}
	
	// get all users in a group and store the list of ConfluenceUser
	public List<ConfluenceUser> getUsersFromGroup(String groupName) {
		// A lookup that throws EntityException yields an empty list, so one failing group does not
		// stop getSpaceAdmins. The members Iterable is copied into a new list.
		try {
			Group group = groupManager.getGroup(groupName);
			Iterable<ConfluenceUser> groupUsers = userAccessor.getMembers(group);
			
			List<ConfluenceUser> listGroupUsers = new ArrayList<>();
			groupUsers.forEach(listGroupUsers::add);
			return listGroupUsers;
		} catch (EntityException e) {
			return new ArrayList<>();
		}
	}
	
	private void dequeueEntries(List<ComplianceNotification> completedNotifications)
	{
		// Deletes rows one at a time. It is called only after the group's send, so rows leave the
		// queue once they have been mailed.
		for(ComplianceNotification completedNotification : completedNotifications) {
			activeObjects.delete(completedNotification);
		}
	}
}
