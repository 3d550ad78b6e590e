/*
 * Result of one external API call, built by CustomResponseDeserializer either from a parsed reply
 * or as a FAIL result. JAXB binds it by field under the names status, errorMessage, isDetected,
 * detectedText and detectionDate. The no-argument constructor leaves status, message, list and
 * date null and isDetected false.
 */
package co.uk.dralavan.compliance.json.externalapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalAPIResponse {

    @XmlElement(name = "status")
    private ResponseStatus status;

    @XmlElement(name = "errorMessage")
    private String errorMessage;

    @XmlElement(name = "isDetected")
    private boolean isDetected;

    @XmlElement(name = "detectedText")
    private List<String> detectedText;

    @XmlElement(name = "detectionDate")
    private Date detectionDate;

    public ExternalAPIResponse() { }

    /**
     * Keeps the caller's list by reference, so later changes to it show through getDetectedText.
     */
    public ExternalAPIResponse(ResponseStatus status, String errorMessage, boolean isDetected,
                               List<String> detectedText, Date detectionDate) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.isDetected = isDetected;
        this.detectedText = detectedText;
        this.detectionDate = detectionDate;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Named getIs rather than is, so bean property detection gives isDetected, matching the XML
     * element name.
     */
    public boolean getIsDetected() {
        return isDetected;
    }

    public List<String> getDetectedText() {
        return detectedText;
    }

    public Date getDetectionDate() {
        return detectionDate;
    }

    /**
     * Compares all five fields; detectedText uses list equality, so the same strings in a
     * different order are unequal, and Date equality compares milliseconds.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ExternalAPIResponse response = (ExternalAPIResponse) o;
        return status == response.status
                && Objects.equals(errorMessage, response.errorMessage)
                && isDetected == response.isDetected
                && Objects.equals(detectedText, response.detectedText)
                && Objects.equals(detectionDate, response.detectionDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, errorMessage, isDetected, detectedText, detectionDate);
    }
}
