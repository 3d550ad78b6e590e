/*
 * Applies a classification level to newly created and copied pages. On creation the level comes
 * from classification labels on the page, which are removed as they are read, or from the space
 * default when there is no such label and no stored classification property; on copy only the
 * space default is used, and only when the page has no classification property. On both paths
 * classification runs only if the page creator holds EDIT or SET_PERMISSIONS on the page, chosen
 * by the onlyCheckEditPerms global setting. Registration with the event publisher happens in the
 * constructor and is undone in destroy.
 */
package co.uk.dralavan.compliance.listener;

import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.service.ClassificationService;
import co.uk.dralavan.compliance.service.settings.SettingsService;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named("draftListener")
public class DraftListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(DraftListener.class);
    
    @ComponentImport
    private final LabelManager labelManager;
    @ComponentImport
    protected EventPublisher eventPublisher;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final ContentPropertyService contentPropertyService;
    private final SettingsService settingsService;
    private final ClassificationService classificationService;

	@Inject
    public DraftListener(LabelManager labelManager, EventPublisher eventPublisher, PermissionManager permissionManager, ContentPropertyService contentPropertyService,
    					 SettingsService settingsService, ClassificationService classificationService) {
        this.labelManager = labelManager;
        this.eventPublisher = eventPublisher;
        this.permissionManager = permissionManager;
        this.contentPropertyService = contentPropertyService;
        this.settingsService = settingsService;
        this.classificationService = classificationService;

        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }
	
	@EventListener
    public void pageCreated(PageCreateEvent event) {
		// Pages created by link refactoring are left alone, with their labels untouched.
		if (event.getUpdateTrigger() == PageUpdateTrigger.LINK_REFACTORING) {
			return;
		}

		// Any label whose name contains "classification-" followed by a number is read and removed.
		// "classification-3" gives level 3. If several match, the last one wins. Other labels, such
		// as "classification-policy", stay.
		List<Label> labels = event.getContent().getLabels();
		// -1 marks that no level has been found; only values above -1 lead to classification.
		int currentClassification = -1;
		for (Label label : labels) {
			String name = label.getName();
			if (name.contains("classification-") && name.replace("classification-", "").matches("-?\\d+")) {
				currentClassification = Integer.parseInt(name.replace("classification-", ""));
				labelManager.removeLabel(event.getPage(), label);
			}
		}

		// A page that already has a classification property and no level label gets no default, so
		// currentClassification stays -1 and the page is not classified here.
		JsonContentProperty existingLevel = contentPropertyService.find()
				.withContentId(event.getPage().getContentId())
				.withPropertyKey("classification")
				.fetchOrNull();
		// A default of -1 keeps currentClassification at -1, so the page stays unclassified.
		Integer defaultLevel = settingsService.getDefaultLevel(event.getPage().getSpaceKey());
		
		if (currentClassification == -1 && existingLevel == null) {
			currentClassification = defaultLevel;
		}
		
		long pageId = event.getPage().getId();
		ConfluenceUser creator = event.getPage().getCreator();
		
		GlobalSettingsJson settings = classificationService.getSettings();
		SpaceSettingsPropertyJson spaceSettings = classificationService.getSpaceSettings(event.getPage().getSpaceKey());
		// These checks run after label removal, so classification labels are stripped even when
		// the method returns here. Classification is skipped only when it is disabled and also
		// globally controlled; with global control off, the disabled flag alone does not stop it.
		if (!settings.getClassificationEnabled() && settings.getClassificationGloballyControlled()) {
			return;
		}
		// Pages created as part of creating a space are skipped when classification is off for new
		// spaces.
		if (event.getUpdateTrigger() == PageUpdateTrigger.SPACE_CREATE && !settings.getClassificationEnabledForNewSpaces()) {
			log.debug("DraftListener PageCreateEvent: Space creation, but classification disabled for new spaces, returning");
			return;
		}
		if (currentClassification > -1) {
			log.debug("Compliance for Confluence - Page Listener (" + pageId + ") - Level Found: " + currentClassification
						+ ", will make the page comply.");
			boolean canSetPermissions = false;
			// Boolean.TRUE.equals treats a null setting as false, so the stricter SET_PERMISSIONS
			// check is the default.
			if (Boolean.TRUE.equals(settings.getOnlyCheckEditPerms())) {
				canSetPermissions = permissionManager.hasPermission(creator, Permission.EDIT, event.getPage());
			} else {
				canSetPermissions = permissionManager.hasPermission(creator, Permission.SET_PERMISSIONS, event.getPage());
			}
			if (canSetPermissions) {
				log.debug("Compliance for Confluence - Permissions Check Successful - Classifying Page");
				// The creator, not the current user, is both the subject of the permission check
				// above and the user passed to performClassification.
				classificationService.performClassification(pageId, creator, currentClassification, spaceSettings, classificationService.getLevels(), settings, true);
			} else {
				log.debug("Compliance for Confluence - Insufficient Permissions to Set Classification");
			}
		} else {
			log.debug("Compliance for Confluence - Page Listener (" + pageId + ") - No Level Found, page will not be classified.");
		}
		
	}
	
	@EventListener
	public void pageCopied(PageCopyEvent event) {
		log.debug(String.format("DraftListener PageCopyEvent: Copying page %s to page %s", event.getOrigin().getId(), event.getDestination().getId()));
		// If event.getPage() already has a classification property, it is kept and no default is
		// applied.
		JsonContentProperty existingLevel = contentPropertyService.find()
				.withContentId(event.getPage().getContentId())
				.withPropertyKey("classification")
				.fetchOrNull();
		
		if (existingLevel != null) {
			return;
		}
		
		// The default comes from the destination's space, while the space settings passed to
		// performClassification come from event.getPage()'s space key.
		Integer defaultLevel = settingsService.getDefaultLevel(event.getDestination().getSpaceKey());
		// Same permission rule as pageCreated: EDIT when onlyCheckEditPerms is TRUE, otherwise
		// SET_PERMISSIONS, with null counting as not TRUE.
		Permission requiredPerms = Boolean.TRUE.equals(classificationService.getSettings().getOnlyCheckEditPerms()) ? Permission.EDIT : Permission.SET_PERMISSIONS;
		boolean canSetPerms = permissionManager.hasPermission(event.getPage().getCreator(), requiredPerms, event.getPage());
		
		log.debug(String.format("DraftListener PageCopyEvent: For page %s, default level is %s, canSetPerms is %s", 
				event.getPage().getId(), defaultLevel, canSetPerms));
		// Only a non-negative default is applied: a default of 2 with the permission classifies
		// the page at 2, while -1 leaves it unclassified.
		if (defaultLevel > -1 && canSetPerms) {
			classificationService.performClassification(event.getPage().getId(), event.getPage().getCreator(), defaultLevel,
					classificationService.getSpaceSettings(event.getPage().getSpaceKey()), classificationService.getLevels(), classificationService.getSettings(), true);
		} else {
			log.debug(String.format("DraftListener PageCopyEvent: Not applying default classification to page %s", event.getPage().getId()));
		}
	}
	
	@Override
    public void destroy() throws Exception {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
}
