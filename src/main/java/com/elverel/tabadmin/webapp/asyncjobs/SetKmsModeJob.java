/*
 * Runs a job that switches key management to AWS KMS mode and then reconfigures. The argument
 * string is read into a SetKmsModeJobParam, and one step writes the KMS data into the pending
 * configuration. The ReconfigureJob's update-configuration run then follows under the same job
 * record. Both the step count and the default timeout are sums of this job's own value and the
 * reconfigure job's.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SetKmsModeSteps;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.security.KeyManagementDataActions;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetKmsModeJob extends JobType {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetKmsModeJob.class);
    private final TimeoutService m_timeoutService;
    private final ReconfigureJob m_reconfigureJob;
    private final ObjectMapper m_objectMapper;
    private final KeyManagementDataActions m_keyManagementDataActions;

    @Autowired
    public SetKmsModeJob(JobStepRunner stepRunner, TimeoutService timeoutService, ReconfigureJob reconfigureJob, ObjectMapper objectMapper,
                         KeyManagementDataActions keyManagementDataActions) {
        super(stepRunner);
        m_timeoutService = timeoutService;
        m_reconfigureJob = reconfigureJob;
        m_objectMapper = objectMapper;
        m_keyManagementDataActions = keyManagementDataActions;
    }

    @Override
    public String getType() {
        return JobDefinitions.SetKmsModeJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        run(jobInfo, SetKmsModeJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs()));
    }

    private void run(AsyncJobType jobInfo, SetKmsModeJobParam params) throws Exception {
        // Checked before any step runs, so when KMS is disabled the job fails without touching the
        // pending configuration.
        if (!m_keyManagementDataActions.isAwsKMSEnabled()) {
            throw new RuntimeException("KMS is disabled");
        }
        m_stepRunner.runStep(jobInfo, SetKmsModeSteps.SetKmsDataInPendingConfig,
                Collections.emptyList(), (IRunnableThatThrows) () -> m_keyManagementDataActions.setKmsDataInPendingConfig(params));
        // Runs only after the pending-config step returns, and passes the same jobInfo. That is
        // why getTotalSteps adds the reconfigure job's step count.
        m_reconfigureJob.runUpdateConfiguration(jobInfo);
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // Requires exactly one SetKmsModeJobParam; any other input fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof SetKmsModeJobParam);
        SetKmsModeJobParam param = (SetKmsModeJobParam) args.get(0);
        return m_objectMapper.writeValueAsString(param);
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        return SetKmsModeSteps.values().length + m_reconfigureJob.getTotalSteps(jobInfo);
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        // Example: a KMS mode-change timeout of 5 minutes plus a reconfigure default of 20 minutes
        // gives 25 minutes.
        return m_timeoutService.getKmsChangeModeTimeout().plus(m_reconfigureJob.getDefaultTimeout(serializedJobArgs));
    }
}
