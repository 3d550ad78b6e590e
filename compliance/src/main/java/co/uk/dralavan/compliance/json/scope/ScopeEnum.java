/*
 * Lists the three states a scope can take, which ScopeBaseJson stores.
 */
package co.uk.dralavan.compliance.json.scope;

public enum ScopeEnum {
    ENABLED, DISABLED, SPACES
}
