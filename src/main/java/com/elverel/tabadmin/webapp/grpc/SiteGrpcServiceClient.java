/*
 * Collects the vizportal id of every site. It pages through listSites on a proxy client built by
 * the injected factory, asking for 128 sites per page. Each page's ids are appended in order until
 * the service returns no next page token.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.domain.content.v1.SiteServiceOuterClass;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SiteGrpcServiceClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(SiteGrpcServiceClient.class);

  private ProxyClientFactory m_clientFactory;
  private static final int PAGE_SIZE = 128;

  public SiteGrpcServiceClient(ProxyClientFactory proxyClientFactory) {
    m_clientFactory = proxyClientFactory;
  }

  public List<Integer> getSites() {
    ISiteGrpcService client = m_clientFactory.createClient(ISiteGrpcService.class);
    // "0" asks for the first page, the same first-page value that IWorkbookGrpcService documents
    // for page_token.
    String pageToken = "0";
    List<Integer> siteList = new ArrayList<>();

    // Paging stops once the response token is null or empty; the first call always runs because
    // the loop starts with "0".
    while ( pageToken != null && !pageToken.isEmpty() ) {
      SiteServiceOuterClass.ListSitesResponse response = client.listSites(PAGE_SIZE, pageToken);

      List<Integer> sites = response
        .getSitesList()
        .stream()
        .map(site -> site.getVizportalId())
        .collect(Collectors.toList());

      pageToken = response.getNextPageToken();
      LOGGER.info("pageToken = " + pageToken);

      siteList.addAll(sites);
    }

    return siteList;
  }
}
