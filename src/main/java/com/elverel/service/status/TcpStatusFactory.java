package com.elverel.service.status;

/**
 * Creates the status of a TCP connect probe.
 */
public final class TcpStatusFactory extends DataEngineStatusFactory
{
}
