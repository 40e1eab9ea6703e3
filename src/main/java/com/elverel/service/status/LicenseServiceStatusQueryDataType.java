package com.elverel.service.status;

/**
 * Status query answered by LicenseServiceStatusQueryService.
 */
public class LicenseServiceStatusQueryDataType extends StatusQueryDataType
{
}
