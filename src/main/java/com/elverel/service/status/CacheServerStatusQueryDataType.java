package com.elverel.service.status;

/**
 * Status query answered by CacheServerStatusQueryService.
 */
public class CacheServerStatusQueryDataType extends StatusQueryDataType
{
}
