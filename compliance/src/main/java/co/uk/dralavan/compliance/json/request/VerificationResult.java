package co.uk.dralavan.compliance.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of checking a CQL query: whether it is valid, the error message if not, and the number
 * of pages it matches.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerificationResult {

    @XmlElement(name = "valid")
    private boolean valid;

    @XmlElement(name = "message")
    private String message;

    @XmlElement(name = "count")
    private int count;

    public VerificationResult() {
    }

    public VerificationResult(boolean valid, String message, int count) {
        this.valid = valid;
        this.message = message;
        this.count = count;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }
}
