/*
 * Decides whether the flow processor app is licensed by asking each gateway host in turn for its
 * status page. The first host answering HTTP 200 settles the result from the page body. Hosts that
 * fail with an IOException or answer any other code are skipped, and if no host answers 200,
 * including for an empty list, an IOException is thrown.
 */
package com.elverel.tabadmin.status.licensing;

import com.elverel.domain.admin.IWorkerProcessInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FlowProcessorAppLicenseChecker implements ITomcatContainerAppLicenseChecker {

    @Override
    public boolean isLicensingSatisfied(List<String> gatewayHosts, String targetId) throws IOException {
        for (String gatewayHost: gatewayHosts) {
            String url = gatewayHost + String.format("/admin/status_%s/%s", IWorkerProcessInfo.Type.FLOWPROCESSOR.serviceName(), targetId);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // A redirect is not followed, so its code is not 200 and the host is skipped.
                connection.setInstanceFollowRedirects(false);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    continue;
                }

                String response;
                InputStream responseStream = connection.getInputStream();
                try {
                     response = IOUtils.toString(responseStream, "UTF-8");
                } finally {
                    IOUtils.closeQuietly(responseStream);
                }

                // The first 200 answer decides without trying the remaining hosts.
                return !response.matches(".*is unlicensed.*"); // licensing is satisfied if response does not contain "is unlicensed"
            } catch (IOException e) {
                // try the next gateway host
            }
        }
        throw new IOException("Licensing check did not succeed");
    }
}
