package com.elverel.service.status;

/**
 * Status query answered by HyperHealthCheckQueryService.
 */
public class HyperHealthCheckQueryDataType extends StatusQueryDataType
{
}
