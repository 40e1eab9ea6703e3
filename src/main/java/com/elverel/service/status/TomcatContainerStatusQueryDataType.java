package com.elverel.service.status;

/**
 * Status query answered by TomcatContainerStatusQueryService through the container's HTTP
 * manager; the HTTP fields serve the queries built on it (NonInteractiveStatusQueryDataType).
 */
public class TomcatContainerStatusQueryDataType extends HttpStatusQueryDataType
{
}
