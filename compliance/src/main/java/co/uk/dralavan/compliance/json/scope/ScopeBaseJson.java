/*
 * Holds a ScopeEnum state and an optional list of space strings; unlike the JAXB classes it has no
 * annotations and no no-arg constructor.
 */
package co.uk.dralavan.compliance.json.scope;

import java.util.List;

public class ScopeBaseJson {

	private ScopeEnum state;
    private List<String> spaces;

    public ScopeBaseJson(ScopeEnum state) {
        this.state = state;
    }

    public ScopeBaseJson(ScopeEnum state, List<String> spaces) {
        this.state = state;
        this.spaces = spaces;
    }

    public ScopeEnum getState() {
        return state;
    }

    public void setState(ScopeEnum state) {
        this.state = state;
    }

    public List<String> getSpaces() {
        return spaces;
    }

    public void setSpaces(List<String> spaces) {
        this.spaces = spaces;
    }

    /**
     * Throws NullPointerException if state is null, since equals is called on the field rather
     * than on the constant.
     */
    public boolean isDisabled() {
        return state.equals(ScopeEnum.DISABLED);
    }
}
