package com.elverel.service.status;

/**
 * Creates the index-and-search server status from its cluster health answer.
 */
public final class IndexAndSearchServerStatusFactory extends ElasticServerStatusFactory
{
}
