/*
 * Lists the statuses a progress note can report, written to XML by constant name.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "progressNoteStatusType")
@XmlEnum
public enum ProgressNoteStatusType
{
    Running,
    Failed,
    Succeeded,
    RunningDelta
};
