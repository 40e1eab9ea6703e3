package com.elverel.service.status;

/**
 * Status query answered by ServiceManagerStatusQueryService.
 */
public class ServiceManagerStatusQueryDataType extends StatusQueryDataType
{
}
