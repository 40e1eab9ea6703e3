/*
 * Holds the shared option names, a base URL, two mutable switches, and the lists of automatically
 * managed services that CLI commands read.
 */
package com.elverel.tabadmin.util;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CommandConstants {

    // Option names
    public static final String DESCRIPTION = "description";
    public static final String NODE = "node";
    public static final String FILE = "file";
    public static final String OVERWRITE = "overwrite";
    public static final String REQUESTED = "requested";
    public static final String IGNORE_PROMPT = "ignore-prompt";
    public static final String IGNORE_NODE_STATUS = "ignore-node-status";

    public static final String BASE_URL = "https://www.vallalor.com/";

    /**
     * Non-final static switch: any code can change it at runtime, and every reader sees the new
     * value.
     */
    public static boolean SHOW_RESTORE_WITH_TOPOLOGY_CONFIG_OPTIONS = false;

    public static boolean TSM_WEB_FILE_IO = false;

    /**
     * The two lists match except in their last entry: "hyper" here, "filestore" in the disabled
     * list. Callers pick one according to whether hyper is enabled.
     */
    public static List<String> AUTOMANAGED_SERVICES_HYPER_ENABLED = ImmutableList.of(
            "tabsvc",
            "databasemaintenance",
            "backuprestore",
            "siteimportexport",
            "samlservice",
            "flowprocessor",
            "hyper"
    );

    public static List<String> AUTOMANAGED_SERVICES_HYPER_DISABLED = ImmutableList.of(
            "tabsvc",
            "databasemaintenance",
            "backuprestore",
            "siteimportexport",
            "samlservice",
            "flowprocessor",
            "filestore"
    );
}
