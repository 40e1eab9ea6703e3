package com.elverel.service.status;

/**
 * Status query answered by IndexAndSearchServerStatusQueryService.
 */
public class IndexAndSearchServerStatusQueryDataType extends StatusQueryDataType
{
}
