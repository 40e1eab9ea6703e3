package com.elverel.service.status;

/**
 * Status query answered by ActiveMQStatusQueryService.
 */
public class ActiveMQStatusQueryDataType extends StatusQueryDataType
{
}
