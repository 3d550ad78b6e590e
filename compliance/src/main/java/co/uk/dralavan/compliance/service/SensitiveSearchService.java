/*
 * Searches stored ExtractionResult rows and returns one page of sensitive-data findings together
 * with the total match count. searchSensitiveData turns the filters into a SQL where clause with
 * generateWhereClause and binds the active flag and text pattern with generateWhereParams.
 * parseSQLForDBType then adapts identifier quoting to the database before both the count and the
 * paged query run through ActiveObjects. Each row found is mapped to AnalysisResultJson with the
 * space and page managers.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.json.analysis.AnalysisResultJson;
import co.uk.dralavan.compliance.json.analysis.SearchResultJson;
import co.uk.dralavan.compliance.json.analysis.search.SensitiveDataSortKey;
import co.uk.dralavan.compliance.json.analysis.search.SortOrder;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

@Named ("sensitiveSearchService")
public class SensitiveSearchService {
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final SystemInformationService systemInformationService;

    @Inject
    public SensitiveSearchService(ActiveObjects activeObjects, SpaceManager spaceManager, PageManager pageManager, SystemInformationService systemInformationService) {
        this.activeObjects = activeObjects;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.systemInformationService = systemInformationService;
    }

    public SearchResultJson searchSensitiveData(
            List<String> spaceKeys,
            List<Long> extractionTypes,
            int startAt,
            int limit,
            String query,
            String dateFrom,
            String dateTo,
            SensitiveDataSortKey sortKey,
            SortOrder sortOrder) {
        String extractions = null;
        // spaceKeys and extractionTypes must be non-null; an empty list means no filter on that
        // field. Both lists are written into the SQL directly, while the text query is bound as a
        // parameter.
        if (!extractionTypes.isEmpty()){
            extractions = StringUtils.join(extractionTypes, ",").replace("'", "''");
        }
        String passedQuery = null;
        // generateWhereClause only checks this value for null, to add the LIKE placeholder; the
        // pattern actually bound comes from generateWhereParams(query).
        if(query != null){
            passedQuery = "%" + query.toLowerCase() + "%";
        }

        String spaces = null;
        if (!spaceKeys.isEmpty()) {
            // Space keys become numeric space IDs, and keys with no matching space are dropped.
            List<String> spaceIds = spaceKeys.stream().filter(s -> spaceManager.getSpace(s)!=null).map(s -> String.valueOf(Objects.requireNonNull(spaceManager.getSpace(s)).getId())).collect(Collectors.toList());
            spaces = StringUtils.join(spaceIds, ",").replace("'", "''");

        }

        String processedDateTo = null;
        if(dateTo != null) {
            // dateTo must be an ISO date such as yyyy-MM-dd, or LocalDate.parse throws. It is
            // moved one day on and compared with <, so findings at any time on the end day are
            // included.
            LocalDate parsedDateTo = LocalDate.parse(dateTo, DateTimeFormatter.ISO_DATE);
            processedDateTo = parsedDateTo.plusDays(1).toString();
        }

        // Retrieve count
        Query countQuery = Query.select();
        countQuery.setWhereClause(parseSQLForDBType(generateWhereClause(spaces, extractions, passedQuery, dateFrom, processedDateTo)));
        countQuery.setWhereParams(generateWhereParams(query));
        // The count uses the same filters without offset, limit or join, so it is the total across
        // all result pages for SearchResultJson.
        int count = activeObjects.count( ExtractionResult.class, countQuery);
        // generate and execute query to the database
        Query mainQuery = Query.select().alias(ExtractionResult.class, "EXTRACTION_RESULT").alias(ExtractionEntity.class, "EXTRACTIONS");
        // The join is added only for TYPE sorting, because only that order clause uses NAME from
        // the extraction table.
        if(sortKey == SensitiveDataSortKey.TYPE) mainQuery = mainQuery.join(ExtractionEntity.class, "EXTRACTIONS.ID = EXTRACTION_RESULT.EXTRACTION_ENTITY_ID");
        mainQuery.setOrderClause(parseSQLForDBType(generateOrderClause(sortKey, sortOrder)));

        // The where clause and its parameters must be built with the same query nullness, since
        // the number of ? placeholders has to match the bound values.
        mainQuery.setWhereClause(parseSQLForDBType(generateWhereClause(spaces, extractions, query, dateFrom, processedDateTo)));
        mainQuery.setWhereParams(generateWhereParams(query));
        // startAt is a row offset and limit is the page size; both go to the database as given.
        mainQuery.setOffset(startAt);
        mainQuery.setLimit(limit);

        List<AnalysisResultJson> results = Arrays.stream(this.activeObjects.find(ExtractionResult.class, mainQuery)).map((extractionResult) -> AnalysisResultJson.map(spaceManager, pageManager, extractionResult)).collect(Collectors.toList());

        return new SearchResultJson(results, startAt, limit, count);

    }

    public String parseSQLForDBType(String sqlQuery) {
        String dialect = this.systemInformationService.getDatabaseInfo().getDialect();

        // MySQL treats double quotes as string delimiters by default, so identifier quotes become
        // backticks. Every double quote in the string is replaced.
        if(dialect.contains("MySQL")) return sqlQuery.replace('"', '`');

        return sqlQuery;
    }

    private Object[] generateWhereParams(String query) {
        ArrayList<Object> params = new ArrayList<>();
        // Binds ACTIVE = ?, which always comes first in generateWhereClause; the LIKE pattern
        // follows because its placeholder is the only other one.
        params.add(true);
        // The pattern is lowercased and wrapped in % so it matches anywhere within
        // LOWER(CAPTURED_TEXT). It is bound as a parameter, so quotes in it stay as they are.
        if(query != null) params.add("%" + query.toLowerCase() + "%");
        return params.toArray();
    }

    private String generateWhereClause(String spaces, String extractions, String query, String dateFrom, String dateTo) {
        StringBuilder stringBuilder = new StringBuilder();

        // Every search is limited to active rows whose STATUS is null.
        stringBuilder.append("\"ACTIVE\" = ? AND \"STATUS\" IS NULL");
        if(spaces != null) stringBuilder.append(" AND \"SPACE_ID\" IN (").append(spaces).append(")");
        if(extractions != null) stringBuilder.append(" AND \"EXTRACTION_ENTITY_ID\" IN (").append(extractions).append(")");
        if(query != null) stringBuilder.append(" AND LOWER(\"CAPTURED_TEXT\") LIKE ?");
        // only digits and hyphens of the date are written into the SQL literal
        if(dateFrom != null) stringBuilder.append(" AND \"DETECTION_DATE\" >= '").append(dateFrom.replaceAll("[^0-9-]", "")).append("'");
        // dateTo is not stripped here; searchSensitiveData only passes a value produced by
        // LocalDate.toString.
        if(dateTo != null) stringBuilder.append(" AND \"DETECTION_DATE\" < '").append(dateTo).append("'");
        
        return stringBuilder.toString();
    }

    private String generateOrderClause(SensitiveDataSortKey sortKey, SortOrder sortOrder) {
        // A missing key or order falls back to newest first. Otherwise the sortOrder constant's
        // name is written into the SQL as the direction. TYPE sorts on NAME, which needs the join
        // added in searchSensitiveData, and DETECTION_DATE DESC breaks ties for TYPE and TEXT.
        if(sortKey == null || sortOrder == null ) return "\"DETECTION_DATE\" DESC";
        switch (sortKey) {
            case TYPE : return "\"NAME\" " + sortOrder.name() + ", \"DETECTION_DATE\" DESC";
            case TEXT : return "\"CAPTURED_TEXT\"" + sortOrder.name() + ", \"DETECTION_DATE\" DESC";
            case DETECTED : return "\"DETECTION_DATE\" " + sortOrder.name();
            default: return "\"DETECTION_DATE\" DESC";
        }
    }
}
