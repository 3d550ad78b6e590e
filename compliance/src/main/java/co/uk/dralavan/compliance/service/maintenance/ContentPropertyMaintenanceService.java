/*
 * Rewrites chosen Confluence content properties on pages by reading each one, deleting it and
 * creating a new property with the same key and JSON value. reAddContentProperty drives this
 * through getContentProperty, deleteContentProperty and createContentProperty, in that order.
 * reAddComplianceContentProperties applies it to a fixed list of keys across a page and all its
 * descendants. Lookups go through ContentPropertyService by the page's content id, and each write
 * is checked with the service's validator before it runs.
 */
package co.uk.dralavan.compliance.service.maintenance;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("contentPropertyMaintenanceService")
public class ContentPropertyMaintenanceService {
    @ComponentImport
    final private ContentPropertyService contentPropertyService;
    @ComponentImport
    final private ContentService contentService;

    private final static Logger log = LoggerFactory.getLogger(ContentPropertyMaintenanceService.class);

    @Inject
    public ContentPropertyMaintenanceService (final ContentPropertyService contentPropertyService ,
                                              final ContentService contentService) {
        this.contentPropertyService = contentPropertyService;
        this.contentService = contentService;
    }

    /**
     * If the property is missing, this logs a warning and creates nothing. Exceptions are logged
     * and passed on, and a failed re-creation is one, carrying the deleted property's value.
     */
    public void reAddContentProperty(String propertyKey, Page page) {
        try {
            JsonContentProperty jsonContentProperty = getContentProperty(propertyKey, page);
            if (jsonContentProperty == null) {
                log.warn("No existing content property found for key {} on page {}", propertyKey, page.getTitle());
                return;
            }
            // The value is read before the delete so it can be written back under the same key
            // afterwards.
            JsonString jsonString = jsonContentProperty.getValue();
            // deleteContentProperty logs failures rather than throwing them, so this method goes
            // on to the create step even if the old property was not removed.
            deleteContentProperty(propertyKey, page);
            log.debug("ReAddContentProperty: Deleted content property {} for page {} with Id {}", jsonContentProperty,
                    page.getTitle(), page.getId());
            // createContentProperty reports failure as false, so the result is turned into an
            // exception here to reach the catch below and then the caller.
            if (!createContentProperty(propertyKey, page, jsonString)) {
                throw new IllegalStateException("Could not create it again with its value " + jsonString.getValue());
            }
            log.debug("ReAddContentProperty: Created new content property {} for page {} with Id {}", propertyKey,
                    page.getTitle(), page.getId());
        } catch (Exception e) {
            log.error("Error re-adding content property {} for page {}: {}", propertyKey, page.getTitle(), e.getMessage());
            // Rethrowing keeps the failure visible to callers such as
            // reAddComplianceContentProperties, which catch it for each key.
            throw e;
        }
    }

    /**
     * The new property is only created when validateCreate succeeds. Validation errors and
     * exceptions are logged, not thrown, and give false.
     */
    public boolean createContentProperty (String propertyKey, Page page, JsonString jsonString){
        try {
            // The page's content id is resolved to an API Content object because the property
            // builder attaches the property to Content, not to the Page entity.
            Content content = contentService.find().withId(page.getContentId()).fetchOrNull();
            if (content == null) {
                log.error("Content not found for page {} when re-adding content property {}", page.getId(), propertyKey);
                return false;
            }

            JsonContentProperty newContentProperty = JsonContentProperty.builder().
                    content(content).
                    key(propertyKey).
                    value(jsonString).
                    build();

            ValidationResult validationCreate = contentPropertyService.validator().validateCreate(newContentProperty);
            if (validationCreate.isSuccessful()) {
                contentPropertyService.create(newContentProperty);
                return true;
            } else {
                log.error("Failed to validate creation for old content property {} for page {} with Id {}: {}", propertyKey, page.getTitle(), page.getId(), validationCreate.getErrors());
            }
        } catch (Exception e) {
            log.error("Error creating content property {} for page {} with Id {}: {}", propertyKey, page.getTitle(), page.getId(), e.getMessage());
        }
        // Reached after a validation failure or a caught exception, since only a successful create
        // returns true.
        return false;
    }

   /**
    * Returns null when the page has no property with this key, as fetchOrNull is used, so callers
    * must check before using the result.
    */
   public JsonContentProperty getContentProperty(String propertyKey, Page page) {
       return contentPropertyService.find().
               withContentId(page.getContentId()).
               withPropertyKey(propertyKey).
               fetchOrNull();
   }

    public void deleteContentProperty(String propertyKey, Page page) {
        try{
            // The property is looked up here rather than passed in, so a missing property makes
            // this call do nothing.
            JsonContentProperty jsonContentPropertyContent = getContentProperty(propertyKey, page);
            if (jsonContentPropertyContent != null) {
                // Deletion runs only after validateDelete succeeds. Validation errors and
                // exceptions are only logged, and the method returns normally either way.
                ValidationResult validationResult = contentPropertyService.validator().validateDelete(jsonContentPropertyContent);
                if (validationResult.isSuccessful()) {
                    contentPropertyService.delete(jsonContentPropertyContent);
                } else {
                    log.error("Failed to validate deletion for old content property {} for page {} with Id {}: {}", propertyKey, page.getTitle(), page.getId(), validationResult.getErrors());
                }
            }
        } catch (Exception e) {
            log.error("Error deleting content property {} for page {} with Id {}: {}", propertyKey, page.getTitle(), page.getId(), e.getMessage());
        }
    }

    /**
     * Works bottom-up: each child subtree is handled through recursion before the current page's
     * own properties, so one call covers every descendant.
     */
    public void reAddComplianceContentProperties(Page page) {
        // Get the child pages and add their compliance content properties
        List<Page> children = page.getChildren();
        if (children != null && !children.isEmpty()) {
            for (Page child : children) {
                // A failure in one child's subtree is logged and the loop moves on, so a single
                // bad page does not stop its siblings or the parent.
                try {
                    reAddComplianceContentProperties(child);
                    log.debug("ReAddComplianceContentProperties: Child page {} with Id {} re-added compliance content property",
                            child.getTitle(), child.getId());
                } catch (Exception e) {
                    log.error("Error re-adding content property on child page {}: {}", child.getTitle(), e.getMessage());
                }
            }
        }

        // Loop over compliance content properties and add them to the current page along with classificationhistory
        List<String> propertyKeys = Arrays.asList("classificationhistory","classification", "classificationanalysis");

        for (String propertyKey : propertyKeys) {
            // Each key has its own try block, so one failed key does not stop the remaining ones
            // on this page.
            try {
                reAddContentProperty(propertyKey, page);
                log.debug("ReAddComplianceContentProperties: Page {} with Id {} re-added content property {}",
                        page.getTitle(), page.getId(), propertyKey);
            } catch (Exception e) {
                log.error("Error re-adding compliance content property {} for page {}: {}", propertyKey, page.getTitle(), e.getMessage());
            }
        }
    }
}
