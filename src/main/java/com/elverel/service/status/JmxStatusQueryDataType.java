package com.elverel.service.status;

/**
 * Status query answered by JmxStatusQueryService.
 */
public class JmxStatusQueryDataType extends StatusQueryDataType
{
}
