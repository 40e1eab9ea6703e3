package com.elverel.service.status;

/**
 * Creates the status of a running search (Solr) server from its per-core results.
 */
public final class SolrServerStatusFactory extends SearchServerStatusFactory
{
}
