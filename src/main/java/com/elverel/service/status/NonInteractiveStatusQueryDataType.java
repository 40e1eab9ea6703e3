package com.elverel.service.status;

/**
 * Status query answered by NonInteractiveStatusQueryService: the Tomcat container first, then the
 * HTTP query its fields describe.
 */
public class NonInteractiveStatusQueryDataType extends TomcatContainerStatusQueryDataType
{
}
