/*
 * Holds an extraction's id, name, compiled pattern and enabled flag, all set once in the
 * constructor, with no accessors or JAXB mapping.
 */
package co.uk.dralavan.compliance.json.capture;

import java.util.regex.Pattern;

/**
 * An extraction with its regular expression already compiled.
 */
public class ExtractionRegExJson {

    private int id;
    private String name;
    private Pattern pattern;
    private boolean enabled;

    public ExtractionRegExJson(int id, String name, Pattern pattern, boolean enabled) {
        this.id = id;
        this.name = name;
        this.pattern = pattern;
        this.enabled = enabled;
    }
}
