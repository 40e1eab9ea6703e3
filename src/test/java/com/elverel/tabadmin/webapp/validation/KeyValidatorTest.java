package com.elverel.tabadmin.webapp.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.tabadmin.webapp.viewmodels.NodeTopologyType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class KeyValidatorTest {
    private final Validator m_validator = Validation.buildDefaultValidatorFactory().getValidator();

    private Set<String> violations(TsmRequest request) {
        return m_validator.validate(request).stream()
            .map(v -> v.getPropertyPath() + " " + v.getMessage())
            .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void everyMapKeyThatDoesNotMatchItsPatternIsReportedAtThatKey() {
        TopologyVersionType topology = new TopologyVersionType()
            .addNode("node1", new NodeTopologyType().addService("gateway", new ServiceSummaryType()))
            .addNode("n", new NodeTopologyType().addService("42", new ServiceSummaryType()));
        TsmRequest request = new TsmRequest();
        request.setTopologyVersion(topology);

        assertEquals(Set.of("topologyVersion.nodes[n] nodeId_pattern_mismatch",
                            "topologyVersion.nodes[n].services[42] key_invalid_characters"),
                     violations(request));
    }
}
