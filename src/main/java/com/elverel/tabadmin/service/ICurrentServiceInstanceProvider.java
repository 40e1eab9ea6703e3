/*
 * Gives callers the ServiceEnvironment of the current service instance.
 */
package com.elverel.tabadmin.service;

import com.elverel.service.ServiceEnvironment;

public interface ICurrentServiceInstanceProvider {
  ServiceEnvironment getCurrentServiceEnvironment();
}
