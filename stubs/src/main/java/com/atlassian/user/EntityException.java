// Stand-in for atlassian-user's checked exception for user and group lookups.
package com.atlassian.user;

public class EntityException extends Exception {
}
