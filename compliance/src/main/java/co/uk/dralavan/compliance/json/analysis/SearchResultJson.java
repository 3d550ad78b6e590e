/*
 * Wraps a list of AnalysisResultJson entries with three Integer values named startAt, limit and
 * total, for JSON transfer through JAXB field binding; it has no logic beyond accessors.
 */
package co.uk.dralavan.compliance.json.analysis;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchResultJson {
    /**
     * The list passed to the constructor or setter is stored as given, not copied.
     */
    @XmlElement(name = "results")
    public List<AnalysisResultJson> results;

    /**
     * Boxed, so these three can be null, and the no-argument constructor leaves them null until
     * set; nothing here checks that they agree with the size of results.
     */
    @XmlElement(name = "startAt")
    public Integer startAt;

    @XmlElement(name = "limit")
    public Integer limit;

    @XmlElement(name = "total")
    public Integer total;

    public SearchResultJson() {
    }

    public SearchResultJson(List<AnalysisResultJson> results, Integer startAt, Integer limit, Integer total) {
        this.results = results;
        this.startAt = startAt;
        this.limit = limit;
        this.total = total;
    }

    public List<AnalysisResultJson> getResults() {
        return results;
    }

    public void setResults(List<AnalysisResultJson> results) {
        this.results = results;
    }

    public Integer getStartAt() {
        return startAt;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
