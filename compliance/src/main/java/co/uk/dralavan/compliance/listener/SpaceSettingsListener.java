/*
 * Writes initial dataclassification settings for a newly created space when classification is
 * enabled globally but switched off for new spaces. An existing property is left alone; otherwise
 * a settings object is serialised to JSON, validated and created as version 1 of the space
 * property. The listener registers with the event publisher in its constructor and unregisters in
 * destroy.
 */
package co.uk.dralavan.compliance.listener;

import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.service.ClassificationService;
import co.uk.dralavan.compliance.utils.JsonUtils;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named("spaceSettingsListener")
public class SpaceSettingsListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(SpaceSettingsListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final SpacePropertyService spacePropertyService;
    private final ClassificationService classificationService;

    @Inject
    public SpaceSettingsListener(EventPublisher eventPublisher, SpacePropertyService spacePropertyService, ClassificationService classificationService) {
        this.eventPublisher = eventPublisher;
        this.spacePropertyService = spacePropertyService;
        this.classificationService = classificationService;

        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }
	
	@EventListener
    public void spaceCreated(SpaceCreateEvent event) {
		GlobalSettingsJson globalSettings = classificationService.getSettings();
		// For every other combination of the two flags nothing is written, so the space gets no
		// property from this listener.
		if (!globalSettings.getClassificationEnabledForNewSpaces() && globalSettings.getClassificationEnabled()) {
			JsonSpaceProperty existingSettings = spacePropertyService.find()
				.withSpaceKey(event.getSpace().getKey())
				.withPropertyKey("dataclassification")
				.fetchOrNull();
			// A property that is already present is never overwritten.
			if (existingSettings != null) {
				return;
			}
			// The first flag comes from a fresh getSettings call, which in this branch was just
			// seen as false; the remaining arguments are fixed as false, false and two empty
			// lists.
			SpaceSettingsPropertyJson spaceSettings = new SpaceSettingsPropertyJson(classificationService.getSettings().getClassificationEnabledForNewSpaces(),
					false, false, Collections.emptyList(), Collections.emptyList());
			try {
				// Built as version 1 of a new property, keyed to the new space's key and holding
				// the settings as a JSON string.
				JsonSpaceProperty jsonSpaceProperty = JsonSpaceProperty.builder()
						.space(Space.builder().key(event.getSpace().getKey()).build())
						.key("dataclassification")
						.value(new JsonString(JsonUtils.marshal(spaceSettings)))
						.version(Version.builder()
								.number(1)
								.build())
						.build();
				ValidationResult result = spacePropertyService.validator().validateCreate(jsonSpaceProperty);
				// Creation needs the property to be both valid and authorised; otherwise an error
				// is logged and nothing is created.
				if (!result.isValid() || !result.isAuthorized()) {
					log.error("Failed to validate space settings for new space {}", event.getSpace().getKey());
					return;
				}
				spacePropertyService.create(jsonSpaceProperty);
			} catch (IOException e) {
				// A serialisation IOException is logged rather than rethrown, leaving the space
				// without the property.
				log.error("Failed to serialize space settings for new space {}: {}", event.getSpace().getKey(), e.getMessage());
			}
		}
	}
	
	@Override
    public void destroy() throws Exception {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
}
