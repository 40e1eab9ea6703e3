/*
 * Contract for checking one Hyper endpoint's health with credentials; slow checks surface as
 * TimeoutException.
 */
package com.elverel.hyperhealth;

import java.util.concurrent.TimeoutException;

public interface IHyperHealthProvider {
    HyperHealth getHyperHealth(String host, int port, String username, String password) throws TimeoutException;
}
