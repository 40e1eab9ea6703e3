/*
 * Defines one string constant naming the service command delegate processor.
 */
package com.elverel.tabadmin.service;

public class ServiceCommandDelegateConstants {
  public static final String PROCESSOR_NAME = "ServiceCommandDelegate";
}
