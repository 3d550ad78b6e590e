package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Licence state for the UI: "true" when the app is licensed, "none" otherwise.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseJson {

    @XmlElement(name = "license")
    public String license;

    public LicenseJson() {
    }

    public LicenseJson(String license) {
        this.license = license;
    }
}
