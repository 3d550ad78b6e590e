/*
 * Reports a pattern test back to the client, echoing the pattern and text beside the matches and
 * the timing. Every field is filled through setters after the no-argument constructor.
 */
package co.uk.dralavan.compliance.json.capture;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Result of testing a pattern: the whole matches found in the text and the time taken in
 * milliseconds.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyResultJson {

    @XmlElement(name = "pattern")
    public String pattern;

    @XmlElement(name = "text")
    public String text;

    /**
     * Primitive, so it reads 0 until it is set. It has no getter, and JAXB writes it out through
     * field access.
     */
    @XmlElement(name = "duration")
    public long duration;

    /**
     * Stays null until setResults is called, and the list is kept by reference.
     */
    @XmlElement(name = "results")
    public List<String> results;

    public VerifyResultJson() {
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<String> getResults() {
        return results;
    }

    public void setResults(List<String> results) {
        this.results = results;
    }
}
