package co.uk.dralavan.compliance.task.search;

import co.uk.dralavan.compliance.json.task.TaskLogJson;
import co.uk.dralavan.compliance.json.task.search.LogSearchCursor;
import co.uk.dralavan.compliance.json.task.search.TaskLogSearchFilterJson;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

/**
 * Cursor-paged search over task log entries, anchored on TIME_CREATED, with ID ordering entries of
 * the same time.
 */
public class TaskLogSearchHelper implements SearchHelper<LogSearchCursor, TaskLogSearchFilterJson, TaskLogJson> {
    @Override
    public LogSearchCursor parseCursor(String cursor) {
        // A cursor is Base64 of "next_<millis>_<id>" or "prev_<millis>_<id>". Any first token
        // other than "next" counts as prev. Any decode or parse failure returns null, which then
        // builds a first-page query.
        try {
            String decodedCursor = new String(Base64.getDecoder().decode(cursor));
            String[] values = decodedCursor.split("_");

            boolean isNext = values[0].equals("next");
            long timeStamp = Long.parseLong(values[1]);
            int id = Integer.parseInt(values[2]);

            return new LogSearchCursor(isNext, timeStamp, id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Query generateQuery(LogSearchCursor searchCursor, TaskLogSearchFilterJson filter, int limit, boolean oldestFirst) {
        // Fetches one row beyond limit, e.g. 26 for limit 25, so that generateSearchResponse can
        // detect a further page.
        return generateBaseQuery(filter, searchCursor, oldestFirst)
                .limit(limit + 1)
                .order(generateOrderClause(searchCursor, oldestFirst));
    }

    @Override
    public Query generateCountQuery(TaskLogSearchFilterJson filter) {
        // Same filter conditions, but with no cursor, order or limit.
        return generateBaseQuery(filter, null, false);
    }

    @Override
    public String generatePrevCursor(LogSearchCursor searchCursor, List<TaskLogJson> results, boolean isMore) {
        // A prev link exists only when paging from a cursor: after a next step, or after a prev
        // step that found more rows. Anchored on the first row's creation time and id.
        if (searchCursor != null && (isMore || searchCursor.isNext())) {
            long timeStamp = results.get(0).getTimeCreated().getTime();
            String cursor = "prev_" + timeStamp + "_" + results.get(0).getId();

            return Base64.getEncoder().encodeToString(cursor.getBytes());
        } else {
            return null;
        }
    }

    @Override
    public String generateNextCursor(LogSearchCursor searchCursor, List<TaskLogJson> results, boolean isMore) {
        // A next link exists when rows remain, or after arriving via prev. Anchored on the last
        // row's creation time and id.
        if (isMore || (searchCursor != null && !searchCursor.isNext())) {
            long timeStamp = results.get(results.size() - 1).getTimeCreated().getTime();
            String cursor = "next_" + timeStamp + "_" + results.get(results.size() - 1).getId();

            return Base64.getEncoder().encodeToString(cursor.getBytes());
        } else {
            return null;
        }
    }

    private Query generateBaseQuery(TaskLogSearchFilterJson filter, LogSearchCursor searchCursor, boolean oldestFirst) {
        return Query.select()
                .where(generateWhereClause(filter, searchCursor, oldestFirst),
                        getWhereClauseParams(searchCursor, filter));
    }

    private Object[] getWhereClauseParams(LogSearchCursor cursor, TaskLogSearchFilterJson filter) {
        // Values must follow the placeholder order in generateWhereClause: task id, then log
        // levels, then cursor time, time again and id.
        List<Object> params = new ArrayList<>();
        if (filter != null) {
            params.add(filter.getTaskId());
            // An empty list adds nothing, matching the LOG_LEVEL clause being omitted when the
            // list is empty.
            if (filter.getLogLevels() != null) {
                params.addAll(filter.getLogLevels());
            }
        }
        if (cursor != null) {
            params.add(new Date(cursor.getTimeCreated()));
            params.add(new Date(cursor.getTimeCreated()));
            params.add(cursor.getId());
        }
        return params.toArray();
    }

    private static String generatePlaceholders(Collection<?> values) {
        return values.stream()
                .map(value -> "?")
                .collect(Collectors.joining(", ", "(", ")"));
    }

    private String generateOrderClause(LogSearchCursor searchCursor, boolean oldestFirst) {
        // Prev pages query in reverse order, so that the rows nearest the cursor survive the
        // limit. generateSearchResponse restores the order.
        if (!oldestFirst) {
            return (searchCursor == null || searchCursor.isNext()) ? "TIME_CREATED DESC, ID DESC" : "TIME_CREATED ASC, ID ASC";
        } else {
            return (searchCursor == null || searchCursor.isNext()) ? "TIME_CREATED ASC, ID ASC" : "TIME_CREATED DESC, ID DESC";
        }
    }

    private String generateWhereClauseNoCursor(TaskLogSearchFilterJson filter) {
        if (filter == null) {
            // A null filter adds no task id condition.
            return null;
        }

        final String taskIdClause = "TASK_ID = ?";
        final String logLevelClause = filter.getLogLevels() != null && !filter.getLogLevels().isEmpty() ?
                " AND LOG_LEVEL IN " + generatePlaceholders(filter.getLogLevels()) : "";

        return taskIdClause + logLevelClause;
    }

    private String generateWhereClause(TaskLogSearchFilterJson filter, LogSearchCursor searchCursor, boolean oldestFirst) {
        String whereClauseNoCursor = generateWhereClauseNoCursor(filter);
        String cursorClause = null;
        if (searchCursor != null) {
            if (oldestFirst) {
                // The strict comparison keeps the anchor row from appearing again on the adjacent
                // page, and rows of the anchor's time are told apart by id.
                cursorClause = searchCursor.isNext() ? "(TIME_CREATED > ? OR TIME_CREATED = ? AND ID > ?)" : "(TIME_CREATED < ? OR TIME_CREATED = ? AND ID < ?)";
            } else {
                cursorClause = searchCursor.isNext() ? "(TIME_CREATED < ? OR TIME_CREATED = ? AND ID < ?)" : "(TIME_CREATED > ? OR TIME_CREATED = ? AND ID > ?)";
            }
        }

        String whereClause = Stream.of(whereClauseNoCursor, cursorClause)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));

        // Null when neither a filter nor a cursor applies, leaving the query unconditioned.
        return whereClause.isEmpty() ? null : whereClause;
    }
}
