package com.elverel.service.status;

/**
 * Status query answered by FileStoreStatusQueryService.
 */
public class FileStoreStatusQueryDataType extends StatusQueryDataType
{
}
