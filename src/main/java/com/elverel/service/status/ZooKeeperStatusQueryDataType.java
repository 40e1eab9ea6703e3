package com.elverel.service.status;

/**
 * Status query answered by ZooKeeperStatusQueryService.
 */
public class ZooKeeperStatusQueryDataType extends StatusQueryDataType
{
}
