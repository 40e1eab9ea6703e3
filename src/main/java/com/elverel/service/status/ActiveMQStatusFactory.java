package com.elverel.service.status;

/**
 * Creates the status of the message broker from its connect probe.
 */
public final class ActiveMQStatusFactory extends DataEngineStatusFactory
{
}
