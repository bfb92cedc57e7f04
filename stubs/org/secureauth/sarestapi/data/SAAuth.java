/*
 * Stand-in for the identity provider's Java SDK (served by no registry here): an application's credentials in a realm.
 */
package org.secureauth.sarestapi.data;

public record SAAuth(String appId, String appKey, String realm) { }
