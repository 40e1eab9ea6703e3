/*
 * Builds vendor web links of the form BASE_URL + "app/" + token + a query string carrying edition,
 * language, platform and version. Locale codes become lower-case hyphenated tags, and anything
 * unrecognised falls back to en-us.
 */
package com.elverel.tabadmin.util;

import com.elverel.productversion.ProductVersion;

import org.apache.commons.lang.SystemUtils;
import org.springframework.web.util.UriComponentsBuilder;

public class UrlHelper {

    public static final String BASE_URL = "https://www.vendor.example/";
    public static final String SERVER_WINDOWS = "server";
    public static final String SERVER_LINUX = "server-linux";

    /**
     * A bare language code maps to a default region, so "pt" gives "pt-br". A listed
     * language_REGION code is lower-cased with the underscore replaced, so "zh_TW" gives "zh-tw".
     * Matching is case-sensitive, so "EN_us" falls to the default.
     */
    public static String formatLocaleForUrl(String locale) {
        if (locale == null || locale.isEmpty()) {
            return "en-us";
        }

        switch (locale) {
            case "en":
                return "en-us";

            case "en_US":
                return locale.toLowerCase().replace("_", "-");

            case "zh":
                return "zh-cn";

            case "zh_CN":
            case "zh_TW":
                return locale.toLowerCase().replace("_", "-");

            case "ko":
                return "ko-kr";

            case "fr":
                return "fr-fr";

            case "fr_FR":
                return locale.toLowerCase().replace("_", "-");

            case "it":
                return "it-it";

            case "it_IT":
                return locale.toLowerCase().replace("_", "-");

            case "de":
                return "de-de";

            case "de_DE":
                return locale.toLowerCase().replace("_", "-");

            case "ja":
                return "ja-jp";

            case "ja_JP":
                return locale.toLowerCase().replace("_", "-");

            case "pt":
                return "pt-br";

            case "pt_BR":
                return locale.toLowerCase().replace("_", "-");

            case "es":
                return "es-es";

            case "es_ES":
                return locale.toLowerCase().replace("_", "-");

            case "en_GB":
                return locale.toLowerCase().replace("_", "-");

            case "ko_KR":
                return locale.toLowerCase().replace("_", "-");

            default:
                // Fallback to en-us so we always return something
                return "en-us";
        }
    }

    /**
     * The token goes into the path as given. A null or empty location yields lang=en-us.
     */
    public static String getUrlByToken(String token, String location) {
        String version = ProductVersion.getVersionString();
        // don't send a useless release code to server
        version = version.equals("near") ? "0.0" : version;

        String locale = formatLocaleForUrl(location);

        // The value is chosen from the OS the process runs on, via commons-lang SystemUtils.
        String platform = SystemUtils.IS_OS_WINDOWS ? "windows" : "linux";

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.newInstance()
            .queryParam("edition", SERVER_WINDOWS)
            .queryParam("lang", locale)
            .queryParam("platform", platform)
            .queryParam("version", version);

        // With no scheme, host or path, the builder yields only the query part, starting with "?",
        // e.g. "?edition=server&lang=en-us&platform=linux&version=0.0", which is appended right
        // after the token.
        String queryParams = uriBuilder.build().toString();

        return BASE_URL + "app/" + token + queryParams;
    }

}
