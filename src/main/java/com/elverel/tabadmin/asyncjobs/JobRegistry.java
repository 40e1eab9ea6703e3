package com.elverel.tabadmin.asyncjobs;

import java.util.HashMap;

import org.springframework.stereotype.Component;

/**
 * Stores all job types, keyed by type name.  Instantiated by Spring.
 *
 */
@Component
public class JobRegistry extends HashMap<String, IJobType> {}
