package com.elverel.service.status;

/**
 * Status query answered by StatsServiceStatusQueryService.
 */
public class StatsServiceStatusQueryDataType extends StatusQueryDataType
{
}
