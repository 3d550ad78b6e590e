/*
 * Builds cursor-paged task searches keyed only on creation time. A Base64 cursor of
 * "next_<millis>" or "prev_<millis>" is parsed into a TaskSearchCursor. generateQuery then joins
 * the filter's IN clauses with a strict time bound, orders rows so those nearest the anchor come
 * first, and asks for limit + 1 rows so the shared generateSearchResponse can tell whether more
 * exist. SQL text and bound values are built by separate methods, so their order must stay in
 * step.
 */
package co.uk.dralavan.compliance.task.search;

import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.search.TaskSearchCursor;
import co.uk.dralavan.compliance.json.task.search.TaskSearchFilterJson;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

public class TaskSearchHelper implements SearchHelper<TaskSearchCursor, TaskSearchFilterJson, TaskJson> {
    @Override
    public TaskSearchCursor parseCursor(String cursor) {
        try {
            String decodedCursor = new String(Base64.getDecoder().decode(cursor));
            String[] values = decodedCursor.split("_");

            boolean isNext = values[0].equals("next");
            long timeCreated = Long.parseLong(values[1]);

            return new TaskSearchCursor(isNext, timeCreated);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Query generateQuery(TaskSearchCursor searchCursor,
                               TaskSearchFilterJson filter,
                               int limit,
                               boolean oldestFirst) {
        // The extra row only probes for another page. The order depends on direction: newest-first
        // with a prev cursor sorts ascending so rows just newer than the anchor come first, and
        // generateSearchResponse reverses them back.
        Query baseQuery = generateBaseQuery(searchCursor, filter, oldestFirst);
        return baseQuery.limit(limit + 1)
                .order(generateOrderClause(searchCursor, oldestFirst));
    }

    @Override
    public Query generateCountQuery(TaskSearchFilterJson filter) {
        // Uses the filter alone, with no cursor and no limit, so the total covers every match
        // whatever page is shown.
        return generateBaseQuery(null, filter, false);
    }

    @Override
    public String generatePrevCursor(TaskSearchCursor searchCursor,
                                     List<TaskJson> results,
                                     boolean isMore) {
        // A prev link exists only when paging from a cursor: after a next step, or after a prev
        // step that found more rows. It is anchored on the first shown row's creation time, so
        // results must hold at least one row here.
        if (searchCursor != null && (isMore || searchCursor.isNext())) {
            long timeCreated = results.get(0).getTimeCreated().getTime();
            String cursor = "prev_" + timeCreated;

            return Base64.getEncoder().encodeToString(cursor.getBytes());
        } else {
            return null;
        }
    }

    @Override
    public String generateNextCursor(TaskSearchCursor searchCursor,
                                     List<TaskJson> results,
                                     boolean isMore) {
        // A next link exists when rows remain, or after arriving via prev, since rows lie beyond
        // it. It is anchored on the last row's creation time.
        if (isMore || (searchCursor != null && !searchCursor.isNext())) {
            long timeCreated = results.get(results.size() - 1).getTimeCreated().getTime();
            String cursor = "next_" + timeCreated;

            return Base64.getEncoder().encodeToString(cursor.getBytes());
        } else {
            return null;
        }
    }

    private Query generateBaseQuery(TaskSearchCursor searchCursor, TaskSearchFilterJson filter, boolean oldestFirst) {
        return Query.select()
                .where(generateWhereClause(filter, searchCursor, oldestFirst),
                        getWhereClauseParam(filter, searchCursor));
    }

    /**
     * Values must follow the placeholder order of generateWhereClause: statuses, task types,
     * creators, manager nodes, elected nodes, the exclusive flag, then the cursor time. Empty
     * lists add nothing, matching their omitted clauses; the list getters must be non-null
     * whenever a filter is given.
     */
    private Object[] getWhereClauseParam(TaskSearchFilterJson filter, TaskSearchCursor searchCursor) {
        List<Object> params = new ArrayList<>();
        if (filter != null) {
            params.addAll(filter.getStatuses());
            params.addAll(filter.getTaskTypes());
            params.addAll(filter.getUserIds());
            params.addAll(filter.getManagerNodes());
            params.addAll(filter.getElectedNodes());
            if (filter.getExclusiveExecution() != null) {
                params.add(filter.getExclusiveExecution());
            }
        }
        if (searchCursor != null) {
            params.add(new Date(searchCursor.getTimeCreated()));
        }
        return params.toArray();
    }

    /**
     * Emits one placeholder per value, e.g. three statuses give "(?, ?, ?)".
     */
    private static String generatePlaceholders(Collection<?> values) {
        return values.stream()
                .map(value -> "?")
                .collect(Collectors.joining(", ", "(", ")"));
    }

    private String generateWhereClause(TaskSearchFilterJson filter, TaskSearchCursor searchCursor, boolean oldestFirst) {
        String filterClause = generateWhereClauseNoCursor(filter);
        String cursorClause = null;
        if (searchCursor != null) {
            if (oldestFirst) {
                // Newest-first next pages take older rows and prev pages take newer ones;
                // oldest-first flips both. The strict bound keeps the anchor row off the adjacent
                // page.
                cursorClause = searchCursor.isNext() ? "TIME_CREATED > ?" : "TIME_CREATED < ?";
            } else {
                cursorClause = searchCursor.isNext() ? "TIME_CREATED < ?" : "TIME_CREATED > ?";
            }
        }

        String whereClause = Stream.of(filterClause, cursorClause)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));

        // Returns null when neither the filter nor the cursor adds a condition.
        return whereClause.isEmpty() ? null : whereClause;
    }

    private static String generateOrderClause(TaskSearchCursor searchCursor, boolean oldestFirst) {
        if (!oldestFirst) {
            return (searchCursor == null || searchCursor.isNext()) ? "TIME_CREATED DESC" : "TIME_CREATED ASC";
        } else {
            return (searchCursor == null || searchCursor.isNext()) ? "TIME_CREATED ASC" : "TIME_CREATED DESC";
        }

    }

    /**
     * Each non-empty list becomes an IN clause and the exclusive flag is added only when non-null;
     * e.g. two statuses and one user give "TASK_STATUS IN (?, ?) AND CREATOR IN (?)".
     */
    private String generateWhereClauseNoCursor(TaskSearchFilterJson filter) {
        String statusClause = null;
        String taskTypeClause = null;
        String creatorClause = null;
        String managerNodeClause = null;
        String electedNodeClause = null;
        String exclusiveExecutionClause = null;
        if (filter != null) {
            statusClause = (filter.getStatuses().isEmpty()) ? null
                    : "TASK_STATUS IN " + generatePlaceholders(filter.getStatuses());

            taskTypeClause = (filter.getTaskTypes().isEmpty()) ? null
                    : "TASK_TYPE IN " + generatePlaceholders(filter.getTaskTypes());

            creatorClause = (filter.getUserIds().isEmpty()) ? null
                    : "CREATOR IN " + generatePlaceholders(filter.getUserIds());

            managerNodeClause = (filter.getManagerNodes().isEmpty()) ? null
                    : "MANAGER_NODE IN " + generatePlaceholders(filter.getManagerNodes());

            electedNodeClause = (filter.getElectedNodes().isEmpty()) ? null
                    : "ELECTED_NODE IN " + generatePlaceholders(filter.getElectedNodes());

            exclusiveExecutionClause = (filter.getExclusiveExecution() == null) ? null : "EXCLUSIVE_EXECUTION = ?";
        }

        String whereClause = Stream.of(statusClause, taskTypeClause, creatorClause, managerNodeClause,
                        electedNodeClause, exclusiveExecutionClause)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));

        return whereClause.isEmpty() ? null : whereClause;
    }
}
