/*
 * Groups per-level counts under one space, named by key and title, and binds them through JAXB
 * field access. The list field is written under the element name statistics, not under its own
 * field name. Equality compares the key, the title and the list by value.
 */
package co.uk.dralavan.compliance.json.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticsJson
{
    @XmlElement(name = "spaceKey")
    public String spaceKey;

    @XmlElement(name = "spaceTitle")
    public String spaceTitle;

    @XmlElement(name = "statistics")
    public List<SpaceStatistics> spaceStatistics;

    public StatisticsJson()
    {
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up
     * here.
     */
    public StatisticsJson(
        String spaceKey,
        String spaceTitle,
        List<SpaceStatistics> spaceStatistics)
    {
        this.spaceKey = spaceKey;
        this.spaceStatistics = spaceStatistics;
        this.spaceTitle = spaceTitle;
    }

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

        StatisticsJson that = (StatisticsJson) o;
        // List equality depends on order: [A:1, B:2] and [B:2, A:1] are not equal, and their hash
        // codes differ too.
        return Objects.equals(spaceKey, that.spaceKey) &&
            Objects.equals(spaceTitle, that.spaceTitle) &&
            Objects.equals(spaceStatistics, that.spaceStatistics);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(spaceKey, spaceTitle, spaceStatistics);
    }
}
