/*
 * Holds three values, a date, a version and a constant, for JSON transfer through JAXB field
 * binding, with no logic beyond accessors.
 */
package co.uk.dralavan.compliance.json.analysis;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AnalysisTrackerJson {
    @XmlElement(name = "date")
    public Date date;

    /**
     * Both int fields are primitives, so they read 0 when an instance comes from the no-argument
     * constructor or the input omits them.
     */
    @XmlElement(name = "version")
    public int version;

    @XmlElement(name = "constant")
    public int constant;

    /**
     * Empty constructor for the binder; leaves date null.
     */
    public AnalysisTrackerJson() {

    }

    public AnalysisTrackerJson(Date date, int version, int constant) {
        this.date = date;
        this.version = version;
        this.constant = constant;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getConstant() {
        return constant;
    }

    public void setConstant(int constant) {
        this.constant = constant;
    }
}
