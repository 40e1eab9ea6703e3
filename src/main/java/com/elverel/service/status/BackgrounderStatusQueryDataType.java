package com.elverel.service.status;

/**
 * HTTP status query answered by BackgrounderStatusQueryService.
 */
public class BackgrounderStatusQueryDataType extends HttpStatusQueryDataType
{
}
