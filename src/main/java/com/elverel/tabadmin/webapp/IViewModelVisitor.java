/*
 * Declares one visit overload for each response view-model type, from the top-level TsmResponse
 * down to a single violated topology constraint, so a visitor can handle each kind of node on its
 * own. The overload is chosen by the argument's compile-time type.
 */
package com.elverel.tabadmin.webapp;

import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteType;
import com.elverel.tabadmin.webapp.viewmodels.ServerInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintType;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintsType;

public interface IViewModelVisitor {

    void visit(TsmResponse tsmResponse);
    void visit(AsyncJobType vminfo);
    void visit(DetailedProgressType detailedProgress);
    void visit(ProgressNoteType progressNote);
    void visit(ServerInfoType serverInfo);
    void visit(ViolatedTopologyConstraintsType constraints);
    void visit(ViolatedTopologyConstraintType constraint);

}
