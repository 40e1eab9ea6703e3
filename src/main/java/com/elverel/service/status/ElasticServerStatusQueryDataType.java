package com.elverel.service.status;

/**
 * Status query answered by ElasticServerStatusQueryService.
 */
public class ElasticServerStatusQueryDataType extends StatusQueryDataType
{
}
