package com.elverel.service.status;

/**
 * Status query answered by RemoteAgentServerStatusQueryService.
 */
public class RemoteAgentServerStatusQueryDataType extends StatusQueryDataType
{
}
