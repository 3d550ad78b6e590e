/*
 * Carries the pattern source and sample text from a request body. JAXB builds it through the
 * no-argument constructor and fills the public fields directly.
 */
package co.uk.dralavan.compliance.json.capture;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Request body for testing a pattern against a sample text.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyJson {

    /**
     * Raw pattern text that is neither compiled nor checked here.
     */
    @XmlElement(name = "pattern")
    public String pattern;

    @XmlElement(name = "text")
    public String text;

    public VerifyJson() {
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
}
