/*
 * Lists the workbooks of one site as strings. It pages through listWorkbooks on an
 * IWorkbookGrpcService proxy from the injected factory, asking for 128 per page and passing the
 * same site id on every call. Each page is appended in order until no next page token comes back.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceOuterClass;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorkbookGrpcServiceClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(WorkbookGrpcServiceClient.class);

  private ProxyClientFactory m_clientFactory;
  private static final int PAGE_SIZE = 128;

  public WorkbookGrpcServiceClient(ProxyClientFactory proxyClientFactory) {
    m_clientFactory = proxyClientFactory;
  }

  public List<String> listWorkbooks(int siteid) {
    IWorkbookGrpcService client = m_clientFactory.createClient(IWorkbookGrpcService.class);
    // "0" is the first-page token, as the page_token note on IWorkbookGrpcService states.
    String pageToken = "0";
    List<String> workbookList = new ArrayList<>();

    while ( pageToken != null && !pageToken.isEmpty() ) {
      WorkbookContentServiceOuterClass.ListWorkbooksResponse response =
        client.listWorkbooks(PAGE_SIZE, pageToken, siteid);

      List<String> workbooks = response
        .getWorkbooksList()
        .stream()
        .map(workbook -> String.valueOf(workbook.getLuid()))
        .collect(Collectors.toList());

      pageToken = response.getNextPageToken();
      LOGGER.info("pageToken = " + pageToken);

      workbookList.addAll(workbooks);
    }

    return workbookList;
  }
}
