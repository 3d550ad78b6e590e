/*
 * Forwards Confluence page lifecycle events to the analysis and maintenance services. Create, copy
 * and update events trigger real-time processing of the page, with create and copy first deleting
 * the page's classificationanalysis content property; remove, trash and restore each map onto one
 * AnalysisService call; a move across spaces repoints extraction results to the new space and
 * re-adds compliance content properties. The instance registers itself with the event publisher in
 * its constructor and unregisters in destroy, so it receives events for the life of the bean.
 */
package co.uk.dralavan.compliance.listener;

import co.uk.dralavan.compliance.service.AnalysisService;
import co.uk.dralavan.compliance.service.maintenance.ContentPropertyMaintenanceService;
import co.uk.dralavan.compliance.service.maintenance.ExtractionResultMaintenanceService;

import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named("analysisListener")
public class AnalysisListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(AnalysisListener.class);

    /**
     * Kept as a field so destroy can unregister this listener from the same publisher it
     * registered with.
     */
    @ComponentImport
    protected EventPublisher eventPublisher;
    private final AnalysisService analysisService;
    private final ExtractionResultMaintenanceService extractionResultMaintenanceService;
    private final ContentPropertyMaintenanceService contentPropertyMaintenanceService;

	@Inject
    public AnalysisListener(EventPublisher eventPublisher, AnalysisService analysisService, ExtractionResultMaintenanceService extractionResultMaintenanceService, 
    		ContentPropertyMaintenanceService contentPropertyMaintenanceService) {
        this.eventPublisher = eventPublisher;
        this.analysisService = analysisService;
        this.extractionResultMaintenanceService = extractionResultMaintenanceService;
        this.contentPropertyMaintenanceService = contentPropertyMaintenanceService;

        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }
	
	@EventListener
    public void pageCreated(PageCreateEvent event) {
		log.debug(String.format("AnalysisListener PageCreateEvent: %s", event.getUpdateTrigger()));
		// Creations caused by link refactoring are ignored, so no property is deleted and no
		// processing runs for them.
		if (event.getUpdateTrigger() == PageUpdateTrigger.LINK_REFACTORING) {
			return;
		}
		// Deleting before processPageRealTime means the real-time pass runs on a page that no
		// longer has a classificationanalysis property.
		contentPropertyMaintenanceService.deleteContentProperty("classificationanalysis", event.getPage());
		analysisService.processPageRealTime(event.getPage(), true);
    }
	
	@EventListener
	public void pageCopied(PageCopyEvent event) {
		log.debug(String.format("AnalysisListener PageCopyEvent: Copying page %s to page %s", event.getOrigin().getId(), event.getDestination().getId()));
		// event.getPage() is handled like a created page: its analysis property is removed, then
		// it is processed in real time.
		contentPropertyMaintenanceService.deleteContentProperty("classificationanalysis", event.getPage());
		analysisService.processPageRealTime(event.getPage(), true);
	}
	
	@EventListener
	public void pageRemoved(PageRemoveEvent event) {
		log.debug(String.format("AnalysisListener PageRemoveEvent: Removing page %s", event.getPage().getId()));
		analysisService.onDeletePage(event.getPage());
	}
	
	@EventListener
	public void pageTrashed(PageTrashedEvent event) {
		log.debug(String.format("AnalysisListener PageTrashedEvent: Trashing page %s", event.getPage().getId()));
		analysisService.onTrashPage(event.getPage());
	}
	
	@EventListener
	public void pageRestored(PageRestoreEvent event) {
		log.debug(String.format("AnalysisListener PageRestoreEvent: Restoring page %s", event.getPage().getId()));
		analysisService.onRestorePage(event.getPage());
	}

    @EventListener
    public void pageMoved(PageMoveEvent event) {
        // Moves within one space are ignored; only a change of space needs the stored space id and
        // the content properties brought up to date.
        if (event.isMovedSpace()) {
            Page page = event.getPage(); // getPage in this case is the destination page
            log.debug(String.format("AnalysisListener PageMoveEvent: Moving page %s from space %s to space %s",
            		page.getId(), event.getOldSpace().getId(), page.getSpace().getId()));
            extractionResultMaintenanceService.updateExtractionResultSpaceId(page, page.getSpace().getId());
            contentPropertyMaintenanceService.reAddComplianceContentProperties(page);
        }
    }
	
	@EventListener
    public void pageUpdated(PageUpdateEvent event) {
		log.debug(String.format("AnalysisListener PageUpdateEvent: %s", event.getUpdateTrigger()));
		// Unlike pageCreated, updates are not filtered by trigger, so updates from link
		// refactoring are processed too.
		analysisService.processPageRealTime(event.getPage(), true);
    }
	
	@Override
    public void destroy() throws Exception {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
}
