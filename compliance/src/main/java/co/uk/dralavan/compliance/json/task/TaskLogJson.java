/*
 * Turns stored task log rows into JSON payloads, either bare or enriched with page and space
 * details fetched from Confluence. toTaskLogJson maps one row to an instance that holds only ids
 * and the space key. The three-argument toTaskLogJsons first gathers every page id and space key
 * in the batch, loads matching pages through a CQL search and spaces through the space service in
 * rounds of 25, and indexes both by numeric id. It then attaches the matches row by row. The row
 * id travels along for callers but is not serialised and takes no part in equality.
 */
package co.uk.dralavan.compliance.json.task;

import co.uk.dralavan.compliance.entity.task.TaskLog;
import co.uk.dralavan.compliance.json.analysis.PageJson;
import co.uk.dralavan.compliance.json.analysis.SpaceJson;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskLogJson 
{
	@XmlElement(name = "timeCreated")
	private Date timeCreated;

	@XmlElement(name = "message")
	private String message;

	@XmlElement(name = "logLevel")
	private LogLevelEnum logLevel;

    /**
     * Null page ids are left out of the page query, so rows with a null id get a null page.
     */
    @XmlElement(name = "pageId")
	private Long pageId;

    @XmlElement(name = "spaceId")
	private Long spaceId;

    @XmlElement(name = "spaceKey")
	private String spaceKey;

    /**
     * Only the enriched converter fills this; the single-row path and the six-argument constructor
     * leave it null.
     */
    @XmlElement(name = "page")
	private PageJson page;

    @XmlElement(name = "space")
	private SpaceJson space;

	/** The log row's id: the tie-breaker when paging past entries of the same time. Not sent. */
	@XmlTransient
	private int id;

	public TaskLogJson() 
	{
	}

	public TaskLogJson(
        Date timeCreated, 
        String message, 
        LogLevelEnum logLevel,
        Long pageId,
        Long spaceId,
        String spaceKey) 
	{
		this.timeCreated = timeCreated;
		this.message = message;
		this.logLevel = logLevel;
        this.pageId = pageId;
        this.spaceId = spaceId;
        this.spaceKey = spaceKey;
	}

	public TaskLogJson(
        Date timeCreated, 
        String message, 
        LogLevelEnum logLevel,
        Long pageId,
        Long spaceId,
        String spaceKey,
        PageJson page,
        SpaceJson space) 
	{
		this.timeCreated = timeCreated;
		this.message = message;
		this.logLevel = logLevel;
        this.page = page;
        this.space = space;
        this.pageId = pageId;
        this.spaceId = spaceId;
        this.spaceKey = spaceKey;
	}

	public Date getTimeCreated() 
	{
		return timeCreated;
	}

	public String getMessage() 
	{
		return message;
	}

	public LogLevelEnum getLogLevel() 
	{
		return logLevel;
	}

	public PageJson getPage()
	{
		return page;
	}

	public SpaceJson getSpace()
	{
		return space;
	}

	public Long getPageId() 
	{
		return pageId;
	}

	public Long getSpaceId() 
	{
		return spaceId;
	}

	public String getSpaceKey() 
	{
		return spaceKey;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Sets the id and returns the same instance, so the converters can attach the row id right
	 * after construction in one expression.
	 */
	private TaskLogJson withId(int id)
	{
		this.id = id;
		return this;
	}

	/**
	 * A null row gives null. The log level string must exactly match a LogLevelEnum constant name,
	 * or Enum.valueOf throws.
	 */
	public static TaskLogJson toTaskLogJson(TaskLog taskLog)
	{
		if (taskLog == null)
		{
			return null;
		}

		return new TaskLogJson(taskLog.getTimeCreated(), taskLog.getMessage(),
			LogLevelEnum.toLogLevelEnum(taskLog.getLogLevel()),
			taskLog.getPageId(), taskLog.getSpaceId(), taskLog.getSpaceKey()).withId(taskLog.getID());
	}

	/**
	 * Converts without any remote lookups; null elements map to null entries, and array order is
	 * kept.
	 */
	public static TaskLogJson[] toTaskLogJsons(TaskLog[] taskLogs)
	{
		return Arrays.stream(taskLogs).map(TaskLogJson::toTaskLogJson)
			.toArray(TaskLogJson[]::new);
	}

    /**
     * Fetches pages with one CQL query that is repeated for each round of results. With ids [12,
     * 34] the query is id in (12,34), and the rounds ask for results 0-24, then 25-49, and so on
     * until hasMore is false. An empty list returns at once, because the query would otherwise be
     * id in (). Ids the search does not return are absent from the map, and duplicate ids collapse
     * to one entry.
     */
    private static Map<Long, PageJson> buildPageMap(
        List<String> pageIds, 
        CQLSearchService cqlSearchService)
    {
        if (pageIds.isEmpty()) 
        {
            return new HashMap<>();
        }
        
        Map<Long, PageJson> pageMap = new HashMap<>();
    
        int start = 0;
        boolean more = true;
        int limit = 25;
    
        while (more) 
        {
            PageResponse<Content> pageResponse = cqlSearchService.searchContent(
                String.format("id in (%s)", String.join(",", pageIds)), 
                new SimplePageRequest(start, limit),
                new Expansion("version"));

            // getVersion is filled here because the version expansion was requested in the search.
            pageResponse.getResults()
                .forEach(page -> 
                    {
                        var pageJson = new PageJson(page.getId().asLong(), 
                            page.getTitle(), page.getVersion().getNumber());
                        pageMap.put(page.getId().asLong(), pageJson);
                    });
    
            more = pageResponse.hasMore();
            start += limit;        
        }
    
        return pageMap;
    }
    
    /**
     * Keys the map by numeric space id rather than by key, because the caller looks spaces up by
     * each row's space id. A row whose space id differs from the space its key names therefore
     * gets no match. The icon expansion supplies the icon path. The finder is rebuilt each round
     * with the same keys, and only the page request moves forward by 25.
     */
    private static Map<Long, SpaceJson> buildSpaceMap(
        String[] spaceKeys,
        SpaceService spaceService) 
    {
        if (spaceKeys.length == 0)
        {
            return new HashMap<>();
        }
        
        Map<Long, SpaceJson> spaceMap = new HashMap<>();
        int start = 0;
        int limit = 25;
        boolean more = true;
    
        while (more) 
        {
            SpaceService.SpaceFinder spaceFinder = spaceService
                .find(new Expansion[] { new Expansion("icon") })
                .withKeys(spaceKeys);
    
            PageResponse<Space> spaceResponse = spaceFinder.fetchMany(new SimplePageRequest(start, limit));
    
            spaceResponse.getResults().forEach(space -> 
                spaceMap.put(
                    space.getId(), 
                    new SpaceJson(
                        space.getId(), 
                        space.getKey(), 
                        space.getName(), 
                        space.getIconRef().get().getPath()
                    )
                )
            );
    
            more = spaceResponse.hasMore();
            start += limit;
        }
    
        return spaceMap;
    }

	public static TaskLogJson[] toTaskLogJsons(
        TaskLog[] taskLogs, 
        CQLSearchService cqlSearchService, 
        SpaceService spaceService) 
    {
        // Null page ids are dropped so rows without a page add nothing to the query; the rest
        // become strings for joining into the CQL.
        List<String> pageIds = Arrays.stream(taskLogs)
            .map(TaskLog::getPageId)
            .filter(Objects::nonNull)
            .map(String::valueOf)
            .collect(Collectors.toList());

        Map<Long, PageJson> pageMap = buildPageMap(pageIds, cqlSearchService);
    
        // Duplicate keys are kept and passed to the space service as they are.
        String[] spaceKeys = Arrays.stream(taskLogs)
            .map(TaskLog::getSpaceKey)
            .filter(Objects::nonNull)
            .toArray(String[]::new); 
    
        Map<Long, SpaceJson> spaceMap = buildSpaceMap(spaceKeys, spaceService);
    
        // HashMap.get accepts a null id and returns null, so rows without a page or space id carry
        // a null page or space.
        return Arrays.stream(taskLogs).map(taskLog -> 
            new TaskLogJson(
                taskLog.getTimeCreated(),
                taskLog.getMessage(),
                LogLevelEnum.toLogLevelEnum(taskLog.getLogLevel()),
                taskLog.getPageId(),
                taskLog.getSpaceId(),
                taskLog.getSpaceKey(),
                pageMap.get(taskLog.getPageId()),
                spaceMap.get(taskLog.getSpaceId())
            ).withId(taskLog.getID())
        ).toArray(TaskLogJson[]::new);    
    }

	/**
	 * Leaves out id, so two rows with the same content but different row ids compare equal.
	 * logLevel is compared with ==, which works because enum constants are singletons.
	 */
	@Override
    public boolean equals(Object o)
    {
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		TaskLogJson that = (TaskLogJson) o;
		return Objects.equals(timeCreated, that.timeCreated) &&
			Objects.equals(message, that.message) &&
			logLevel == that.logLevel &&
            Objects.equals(pageId, that.pageId) &&
            Objects.equals(spaceId, that.spaceId) &&
            Objects.equals(spaceKey, that.spaceKey) &&
            Objects.equals(page, that.page) &&
            Objects.equals(space, that.space);
    }

	@Override
    public int hashCode()
    {
		// Covers exactly the fields that equals compares, with id left out.
		return Objects.hash(timeCreated, message, logLevel, pageId, spaceId, 
			spaceKey, page, space);
    }
}
