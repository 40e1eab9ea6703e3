package com.elverel.service.status;

/**
 * Status query answered by GrpcStatusQueryService.
 */
public class GrpcStatusQueryDataType extends StatusQueryDataType
{
}
