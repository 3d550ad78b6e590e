/*
 * Counts pages per classification level in Confluence spaces by running one search per level plus
 * one for unclassified pages. Each level's position in the list from ClassificationService becomes
 * a numeric range on a page's classification index property, so level i matches index values from
 * i up to but not including i+1. getStatistics handles one space by key, and getAllStatistics
 * walks every space in chunks of 50. Both feed getStatisticsImpl, which gathers the counts into a
 * StatisticsJson. A failed search is logged and drops only its own entry.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.statistics.SpaceStatistics;
import co.uk.dralavan.compliance.json.statistics.StatisticsJson;
import co.uk.dralavan.compliance.utils.SearchV2Utils;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.DoubleRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("statisticsService")
public class StatisticsService {
    @ComponentImport
    private final SearchManager searchManager;
    @ComponentImport
    private final SpaceService spaceService;
    private final ClassificationService classificationService;

    private static final Logger log = LoggerFactory.getLogger(StatisticsService.class);

    public StatisticsService(
            SearchManager searchManager,
            SpaceService spaceService,
            ClassificationService classificationService
    ) {
        this.searchManager = searchManager;
        this.spaceService = spaceService;
        this.classificationService = classificationService;
    }

    /**
     * Counts pages in the given space whose classification index lies in this level position's
     * range; for index 2 that means values from 2.0 inclusive to 3.0 exclusive.
     */
    private int getClassificationCount(int index, String spaceKey) throws InvalidSearchException, ReflectiveOperationException {
        var contentSearch = SearchV2Utils.initContentSearch(BooleanQuery.andQuery(
                new ContentTypeQuery(ContentTypeEnum.PAGE),
                new InSpaceQuery(spaceKey),
                getQuery(index)
        ), null);
        return getCount(contentSearch);
    }

    private int getCount(ISearch search) throws InvalidSearchException, IllegalArgumentException {
        // Returns the search's unfiltered results count instead of counting the hits it returns.
        return searchManager.search(search).getUnfilteredResultsCount();
    }

    private SearchQuery getQuery(double i) {
        // The lower bound is inclusive and the upper exclusive, so adjacent levels never overlap:
        // index 1 gives [1.0, 2.0), and a value of exactly 2.0 belongs to level 2.
        return new DoubleRangeQuery("content-property-classification-name.index", new Range(i, i + 1, true, false));
    }

    // Pages in the space whose classification index falls in none of the level ranges
    private SearchQuery getPendingQuery(List<LevelJson> levels, String spaceKey) {
        // The three lists are the must, should and must-not clauses, and every level range goes in
        // must-not. With three levels, a page indexed 3.0 still counts as pending, and with no
        // levels every page in the space does.
        return new BooleanQuery(
            new ArrayList<>(
                Arrays.asList(
                    new InSpaceQuery(spaceKey),
                    new ContentTypeQuery(ContentTypeEnum.PAGE)
                )
            ),
            Collections.emptyList(),
            IntStream.range(0, levels.size()).mapToObj(this::getQuery).collect(Collectors.toList())
        );
    }

    private int getPendingClassificationCount(List<LevelJson> levels, String spaceKey) throws InvalidSearchException, ReflectiveOperationException {
        var contentSearch = SearchV2Utils.initContentSearch(getPendingQuery(levels, spaceKey), null);
        return getCount(contentSearch);
    }

    private StatisticsJson getStatisticsImpl(String spaceKey, String spaceTitle, List<LevelJson> levels) {
        List<SpaceStatistics> spaceStatisticsList = new ArrayList<>();
        // Runs one search per level in list order, so each count lines up with the level position
        // that getQuery turns into a range.
        for (int index = 0; index < levels.size(); index++) {
            LevelJson level = levels.get(index);
            SpaceStatistics spaceStatistics = null;
            try {
                spaceStatistics = new SpaceStatistics(level.getName(), getClassificationCount(index, spaceKey));
                spaceStatisticsList.add(spaceStatistics);
            } catch (InvalidSearchException | IllegalArgumentException | ReflectiveOperationException e) {
                // A failed level is left out rather than aborting the whole call, so the returned
                // list may hold fewer entries than there are levels.
                log.error("Failed to get statistics for Level {}. error: {}", level.getName(), e.getMessage());
            }
        }
        SpaceStatistics pendingStatistics = null;
        try {
            pendingStatistics = new SpaceStatistics("Pending Classification", getPendingClassificationCount(levels, spaceKey));
        } catch (InvalidSearchException | IllegalArgumentException | ReflectiveOperationException e) {
            log.error("Failed to get statistics for Pending Classification. error: {}", e.getMessage());
        }
        // Pending is appended last, and only when its own search succeeded.
        if (pendingStatistics != null) {
            spaceStatisticsList.add(pendingStatistics);
        }
        return new StatisticsJson(spaceKey, spaceTitle, spaceStatisticsList);
    }

    public StatisticsJson getStatistics(String spaceKey) {
        Space space = spaceService.find().withKeys(spaceKey).fetchOrNull();
        // Returns null when no space has this key; the levels are read again on each call.
        return space == null ? null : getStatisticsImpl(space.getKey(), space.getName(), classificationService.getLevels());
    }

    public List<StatisticsJson> getAllStatistics() {
        // Fetches spaces 50 at a time; start advances by the chunk size, and the loop stops once a
        // response reports no more results.
        final int chunkSize = 50;
        int start = 0;

        // Reads the levels once and shares them across every space, so each space costs one search
        // per level plus one pending search.
        var levels = classificationService.getLevels();
        var allStatistics = new ArrayList<StatisticsJson>();

        boolean hasMore = true;
        while (hasMore) {
            var spacePageResponse = spaceService.find().fetchMany(new SimplePageRequest(start, chunkSize));
            var partialStatistics = spacePageResponse.getResults().stream().map(space -> getStatisticsImpl(space.getKey(), space.getName(), levels)).collect(Collectors.toList());
            allStatistics.addAll(partialStatistics);
            hasMore = spacePageResponse.hasMore();
            start += chunkSize;
        }
        return allStatistics;
    }
}
