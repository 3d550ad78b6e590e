/*
 * Carries one page of typed results for JAXB binding, along with two link strings named prev and
 * next and a total count. The public constructor fills all four fields. The no-argument
 * constructor leaves the results as an empty list and the other fields at their defaults. Equality
 * and hashing cover every field, so two responses with the same page of results compare equal.
 */
package co.uk.dralavan.compliance.search;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Field access binds the private fields directly, so the getters play no part in marshalling.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchResponse<T> {

    @XmlElement(name = "prev")
    private String prev;

    @XmlElement(name = "next")
    private String next;

    @XmlElement(name = "results")
    private List<T> results = new ArrayList<>();

    @XmlElement(name = "totalCount")
    private int totalCount;

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields during
     * unmarshalling.
     */
    protected SearchResponse()
    {
    }

    /**
     * The given list is stored as it is, so later changes to the caller's list show through
     * getResults.
     */
    public SearchResponse(List<T> results, String prev, String next, int totalCount)
    {
        this.results = results;
        this.prev = prev;
        this.next = next;
        this.totalCount = totalCount;
    }

    public String getPrev() {
        return this.prev;
    }

    public String getNext() {
        return this.next;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public List<T> getResults()
    {
        return results;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain SearchResponse.
        if (o == null || getClass() != o.getClass()) return false;
        SearchResponse<?> that = (SearchResponse<?>) o;
        return totalCount == that.totalCount && Objects.equals(prev, that.prev) && Objects.equals(next, that.next) && results.equals(that.results);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prev, next, results, totalCount);
    }
}
