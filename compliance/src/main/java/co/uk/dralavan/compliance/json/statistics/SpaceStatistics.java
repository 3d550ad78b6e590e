/*
 * A JAXB-bound value that pairs one classification level string with a count; field access means
 * its two public fields are written directly. Equality and hashing cover both fields, so two
 * entries match only when level and count are both equal, and a null level equals only another
 * null level.
 */
package co.uk.dralavan.compliance.json.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceStatistics
{
    @XmlElement(name = "classificationLevel")
    public String classificationLevel;

    @XmlElement(name = "count")
    public int count;

    /**
     * JAXB needs this no-argument constructor to create an instance before it fills the fields
     * while reading a payload.
     */
    public SpaceStatistics()
    {
    }

    public SpaceStatistics(String classificationLevel, int count)
    {
        this.classificationLevel = classificationLevel;
        this.count = count;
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

        SpaceStatistics that = (SpaceStatistics) o;
        return count == that.count &&
            Objects.equals(classificationLevel, that.classificationLevel);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(classificationLevel, count);
    }
}
