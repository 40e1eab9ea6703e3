package com.elverel.service.status;

/**
 * Status query answered by SearchServerStatusQueryService.
 */
public class SearchServerStatusQueryDataType extends StatusQueryDataType
{
}
