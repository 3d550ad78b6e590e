/*
 * Stores whitelist rules, each pairing a captured text with a global, space or page scope, and
 * keeps the status of stored extraction results in step with them. Creating a rule first marks
 * every result with that text inside its scope as WHITELISTED, then saves the rule. Deleting a
 * rule re-evaluates those results and then removes the rule. A result keeps WHITELISTED only when
 * isWhitelistedByOtherRule finds another applicable rule with the same text. getApplicableRules
 * defines which rules reach a page, and both that check and the page scope follow it.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.entity.extractions.WhitelistEntity;
import co.uk.dralavan.compliance.json.capture.WhitelistFullJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named("whitelistService")
public class WhitelistService {

    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;

    @Inject
    public WhitelistService(ActiveObjects activeObjects, SpaceManager spaceManager, PageManager pageManager) {
        this.activeObjects = activeObjects;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    // Global rules, rules for the whole space, and rules for the page
    public List<WhitelistEntity> getApplicableRules(Long spaceId, Long pageId) {
        // Bind order matters: the first ? takes spaceId and the second takes pageId. A page rule
        // matches on page id alone, whatever space id it stores.
        return Arrays.asList(activeObjects.find(WhitelistEntity.class,
                Query.select().where("(SPACE_ID IS NULL AND PAGE_ID IS NULL) OR (SPACE_ID = ? AND PAGE_ID IS NULL) OR PAGE_ID = ?", spaceId, pageId)));
    }

    public List<WhitelistFullJson> getWhitelist() {
        // Returns every stored rule with no scope filter, converted one by one through
        // WhitelistFullJson.map.
        return Arrays.stream(activeObjects.find(WhitelistEntity.class, Query.select()))
                .map(whitelistEntity -> WhitelistFullJson.map(whitelistEntity, spaceManager, pageManager))
                .collect(Collectors.toList());
    }

    /**
     * Runs in one transaction that resets the status of extraction results within the rule's scope
     * and then deletes the rule. A result that another rule still whitelists keeps its status.
     * Returns false and changes nothing when no rule has this id.
     */
    public boolean deleteWhitelistItem(Integer id) {
        return activeObjects.executeInTransaction(() -> {
            WhitelistEntity whitelistEntity = activeObjects.get(WhitelistEntity.class, id);
            if (whitelistEntity != null) {
                // Matching is exact: only results whose CAPTURED_TEXT equals the rule's text are
                // touched.
                String text = whitelistEntity.getText();
                // Page rule: only results with the same text on that page, as getApplicableRules
                // matches it.
                if (whitelistEntity.getPageId() != null) {
                    ExtractionResult[] result = activeObjects.find(ExtractionResult.class,
                            "CAPTURED_TEXT = ? AND PAGE_ID = ?", text, whitelistEntity.getPageId());
                    for (ExtractionResult res : result) {
                        // The rule being deleted is still stored at this point, so the check has
                        // to skip it by id. Every other result gets a null status.
                        res.setStatus(isWhitelistedByOtherRule(res, whitelistEntity) ? "WHITELISTED" : null);
                        res.save();
                    }
                } else if (whitelistEntity.getPageId() == null && whitelistEntity.getSpaceId() != null) {
                    ExtractionResult[] result = activeObjects.find(ExtractionResult.class, "CAPTURED_TEXT = ? AND SPACE_ID = ?", text,
                            whitelistEntity.getSpaceId());
                    for (ExtractionResult res : result) {
                        res.setStatus(isWhitelistedByOtherRule(res, whitelistEntity) ? "WHITELISTED" : null);
                        res.save();
                    }
                } else {
                    // Global rule: every result with this text anywhere.
                    ExtractionResult[] result = activeObjects.find(ExtractionResult.class, "CAPTURED_TEXT = ?", text);
                    for (ExtractionResult res : result) {
                        res.setStatus(isWhitelistedByOtherRule(res, whitelistEntity) ? "WHITELISTED" : null);
                        res.save();
                    }
                }
                // The rule is removed only after every affected result has been re-evaluated
                // within the same transaction.
                activeObjects.delete(whitelistEntity);
                return true;
            }
            return false;
        });
    }

    private boolean isWhitelistedByOtherRule(ExtractionResult result, WhitelistEntity deleted) {
        // Checks the full rule set that applies to the result's own space and page, and requires
        // exact text equality. Example: deleting a space rule for "foo" in space 5 while a global
        // "foo" rule exists keeps a "foo" result in space 5 whitelisted.
        return getApplicableRules(result.getSpaceId(), result.getPageId()).stream()
                .anyMatch(rule -> rule.getID() != deleted.getID() && rule.getText().equals(result.getCapturedText()));
    }

    public WhitelistEntity createWhitelistItem(Long spaceId, Long pageId, String text) {
        // The scope depends on which ids are null: both null makes a global rule, a space id alone
        // makes a space rule, and any page id makes a page rule.
        if (spaceId == null && pageId == null) {
            activeObjects.executeInTransaction(() -> {
                ExtractionResult[] result = activeObjects.find(ExtractionResult.class, "CAPTURED_TEXT = ?", text);
                for (ExtractionResult res : result) {
                    res.setStatus("WHITELISTED");
                    res.save();
                }
                return null;
            });
        } else if (spaceId != null && pageId == null) {
            activeObjects.executeInTransaction(() -> {
                ExtractionResult[] result = activeObjects.find(ExtractionResult.class, "CAPTURED_TEXT = ? AND SPACE_ID = ?", text, spaceId);
                for (ExtractionResult res : result) {
                    res.setStatus("WHITELISTED");
                    res.save();
                }
                return null;
            });
        } else {
            // A page rule covers the page whatever its space id, as getApplicableRules matches it.
            activeObjects.executeInTransaction(() -> {
                ExtractionResult[] result = activeObjects.find(ExtractionResult.class, "CAPTURED_TEXT = ? AND PAGE_ID = ?", text, pageId);
                for (ExtractionResult res : result) {
                    res.setStatus("WHITELISTED");
                    res.save();
                }
                return null;
            });
        }
        // The rule is created after the status-update transaction and outside it. Both ids are
        // stored as given, null included.
        return activeObjects.create(WhitelistEntity.class,
                new DBParam("SPACE_ID", spaceId),
                new DBParam("PAGE_ID", pageId),
                new DBParam("TEXT", text)
        );
    }
}
