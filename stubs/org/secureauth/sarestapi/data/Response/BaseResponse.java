/*
 * Stand-in for the identity provider's Java SDK (served by no registry here): the appliance's answer as it came,
 * its status, message and whatever else it carries, such as the factors or the properties.
 */
package org.secureauth.sarestapi.data.Response;

import java.util.LinkedHashMap;

public class BaseResponse extends LinkedHashMap<String, Object> { }
