/*
 * Describes a scope as a plain string plus a list of space strings that may be partial, a total
 * count and a loading flag, each bound to its same-named element.
 */
package co.uk.dralavan.compliance.json.scope;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScopeJson {

	/**
	 * scope is a free String here, not a ScopeEnum, so nothing limits it to the enum's names.
	 */
	@XmlElement(name = "scope")
	public String scope;
	@XmlElement(name = "spaces")
	public List<String> spaces;
	/**
	 * Count of all stored scope spaces, which can exceed the length of spaces.
	 */
	@XmlElement(name = "total")
	public int total;
	/**
	 * No constructor or accessor touches isLoading, so it changes only through the public field or
	 * by unmarshalling.
	 */
	@XmlElement(name = "isLoading")
	public boolean isLoading;

	public ScopeJson() {
	}

	public ScopeJson(String scope, List<String> spaces) {
		this.scope = scope;
		this.spaces = spaces;
	}

	public ScopeJson(String scope, List<String> spaces, int total) {
		this.scope = scope;
		this.spaces = spaces;
		this.total = total;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public List<String> getSpaces() {
		return spaces;
	}

	public void setSpaces(List<String> spaces) {
		this.spaces = spaces;
	}
}
