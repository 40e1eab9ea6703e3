package com.elverel.service.status;

/**
 * Status query answered by TabsvcStatusQueryService.
 */
public class TabsvcStatusQueryDataType extends StatusQueryDataType
{
}
