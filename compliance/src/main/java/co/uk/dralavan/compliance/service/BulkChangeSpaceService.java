/*
 * Reads a space's "dataclassification" content property, changes one boolean flag in its JSON and
 * writes it back as the next version. modifySpaceSettings fetches the property with its version
 * expanded. If the property is missing, it creates a default one through a validated create. It
 * then parses the JSON into SpaceSettingsPropertyJson, applies the change to a copy, serialises it
 * and submits a validated update. Writes happen only when the validator reports the request both
 * valid and authorised. After a successful update, the space's entry in SpaceSettingsCache is
 * invalidated so later reads see the new flags.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.utils.JsonUtils;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("bulkChangeSpaceService")
public class BulkChangeSpaceService {
    private static final Logger log = LoggerFactory.getLogger(BulkChangeSpaceService.class);
    @SuppressWarnings("SpringJavaAutowiredFieldsWarningInspection")
    @ComponentImport
    private final SpacePropertyService spacePropertyService;
    /**
     * Per-space settings cache; only the entry for the changed space key is invalidated, and only
     * after a successful update.
     */
    private final SpaceSettingsCache spaceSettingsCache;

    public BulkChangeSpaceService(SpacePropertyService spacePropertyService, SpaceSettingsCache spaceSettingsCache) {
        this.spacePropertyService = spacePropertyService;
        this.spaceSettingsCache = spaceSettingsCache;
    }

    /**
     * Bulk change space settings
     * @param spaceKey space key
     * @param action enable / disable or force / retrospective
     */
    public void modifySpaceSettings(final String spaceKey, final boolean action, final String type) throws IOException {

        // The "version" expansion is requested so that settings.getVersion() is populated, because
        // the update below derives its version from it.
        JsonSpaceProperty settings = spacePropertyService.find(new Expansion("version"))
                .withSpaceKey(spaceKey)
                .withPropertyKey("dataclassification")
                .fetchOrNull();
        if (settings == null) {
            settings = createDefaultSpaceSettingsProperty(spaceKey);
        }
        // Reached when the property was missing and createSpaceProperty refused the create as
        // invalid or unauthorised, since that method returns null in that case.
        if (settings == null) {
            throw new NullPointerException("Unable to get/create space content property");
        }

        ObjectMapper mapper = new ObjectMapper();
        SpaceSettingsPropertyJson spaceJson = mapper.readValue(settings.getValue().getValue(), SpaceSettingsPropertyJson.class);
        // The stored fields are copied into a new object, so only the flag chosen by type differs
        // from what was read.
        SpaceSettingsPropertyJson newJson = new SpaceSettingsPropertyJson(spaceJson.enabled, spaceJson.restricted, spaceJson.force, spaceJson.levelRestrictions, spaceJson.constantGroups);
        // "force" sets force and "enabled" sets enabled to action. For example, type "enabled"
        // with action false on a stored enabled=true gives enabled=false. Any other type leaves
        // every field as stored, but the property is still rewritten with the next version.
        switch (type) {
            case "force":
                newJson.setForce(action);
                break;
            case "enabled":
                newJson.setEnabled(action);
                break;
            default:
                break;
        }

        String spaceSettingsJson = getSpaceSettingsJsonString(newJson);
        JsonSpaceProperty property = JsonSpaceProperty.builder()
                .space(Space.builder().key(spaceKey).build())
                .key("dataclassification")
                .value(new JsonString(spaceSettingsJson))
                .version(Objects.requireNonNull(settings.getVersion()).nextBuilder().build())
                .build();


        ValidationResult result = spacePropertyService.validator().validateUpdate(property);
        // When validation fails, the method returns without an error and the cache is left
        // untouched.
        if (result.isValid() && result.isAuthorized()) {
            spacePropertyService.update(property);
            spaceSettingsCache.invalidateCache(spaceKey);
        }
    }

    /**
     * Create a new space setting json property
     * @param spaceKey space key
     * @return new property
     */
    private JsonSpaceProperty createDefaultSpaceSettingsProperty(final String spaceKey) {
        // The defaults are enabled true, restricted false and force false, with empty level
        // restrictions and constant groups; the arguments follow the same constructor order used
        // in modifySpaceSettings.
        SpaceSettingsPropertyJson defaultJson = new SpaceSettingsPropertyJson(true, false, false, new ArrayList<>(), new ArrayList<>());
        String spaceSettingsJsonString = getSpaceSettingsJsonString(defaultJson);
        JsonSpaceProperty property = buildSpaceProperty(spaceKey, spaceSettingsJsonString);
        return createSpaceProperty(property);
    }

    /**
     * Get space settings json as string
     * @param json json
     * @return string
     */
    private String getSpaceSettingsJsonString(final SpaceSettingsPropertyJson json) {
        try {
            return JsonUtils.marshal(json);
        } catch (IOException e) {
            // A marshalling failure is logged and turned into a null return instead of an
            // exception.
            log.error("Error Marshalling Analysis Tracker JSON - " + e.getMessage());
            return null;
        }
    }


    /**
     * Build space property object
     * @param spaceKey space key
     * @param spaceSettingsJson space settings json as string
     * @return built space property object
     */
    private JsonSpaceProperty buildSpaceProperty(final String spaceKey, final String spaceSettingsJson) {
        return JsonSpaceProperty.builder()
                .space(Space.builder().key(spaceKey).build())
                .key("dataclassification")
                .value(new JsonString(spaceSettingsJson))
                .version(Version.builder().number(1).build())
                .build();
    }

    /**
     * Create a new space property
     * @param propertyToCreate space property
     * @return created space property
     */
    private JsonSpaceProperty createSpaceProperty(final JsonSpaceProperty propertyToCreate) {
        // Creation needs both a valid and an authorised result; otherwise null is returned, which
        // modifySpaceSettings turns into a NullPointerException.
        ValidationResult result = spacePropertyService.validator().validateCreate(propertyToCreate);
        if (result.isValid() && result.isAuthorized()) {
            return spacePropertyService.create(propertyToCreate);
        }
        return null;
    }

}
