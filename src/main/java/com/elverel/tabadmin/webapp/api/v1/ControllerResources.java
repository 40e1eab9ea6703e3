/*
 * Holds the API version and the base path built from it, "/api/0.5".
 */
package com.elverel.tabadmin.webapp.api.v1;

public class ControllerResources {

  public static final String API_VERSION = "0.5";

  public static final String BASE_HREF = "/api/" + API_VERSION;
}
