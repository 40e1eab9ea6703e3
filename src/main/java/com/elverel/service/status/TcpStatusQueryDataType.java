package com.elverel.service.status;

/**
 * Status query answered by TcpStatusQueryService.
 */
public class TcpStatusQueryDataType extends StatusQueryDataType
{
}
