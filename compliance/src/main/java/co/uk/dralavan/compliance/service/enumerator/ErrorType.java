/*
 * Names failure kinds, from anonymous access to unauthorized space, as constants.
 */
package co.uk.dralavan.compliance.service.enumerator;

public enum ErrorType {
    ANONYMOUS,
    DISABLED,
    INVALIDJSON,
    INVALIDMEMBERS,
    INVALIDPAGEID,
    NOTFOUND,
    UNAUTHORIZEDPAGE,
    UNAUTHORIZEDSPACE
}
