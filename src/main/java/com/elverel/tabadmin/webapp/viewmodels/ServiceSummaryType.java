/*
 * Holds a validated list of instance data. Its equality ignores the order of instances, and its
 * hash is likewise order-independent. copyOf builds a separate summary whose list holds the
 * results of InstanceDataType.copyOf.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="serviceSummaryType")
public class ServiceSummaryType
{
    public ServiceSummaryType()
    {
    }

    @XmlElement(name="instance")
    @Valid
    public List<InstanceDataType> getInstances()
    {
        if (m_instances == null)
        {
            m_instances = new ArrayList<InstanceDataType>();
        }
        return m_instances;
    }

    public ServiceSummaryType addInstance(InstanceDataType instance)
    {
        getInstances().add(instance);
        return this;
    }

    private List<InstanceDataType> m_instances;

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceSummaryType that = (ServiceSummaryType) o;

        // Compare instances regardless of their order
        if (m_instances != null && that.m_instances != null)
        {
            ArrayList<InstanceDataType> list1 = new ArrayList<>(m_instances);
            ArrayList<InstanceDataType> list2 = new ArrayList<>(that.m_instances);
            
            // Sorting the copies leaves the stored lists in their own order; the sort relies on
            // InstanceDataType's natural ordering.
            Collections.sort(list1);
            Collections.sort(list2);

            return list1.equals(list2);
        }

        // Reached when at least one list is null; the result is true only if both are null, so
        // null and an empty list are unequal.
        return m_instances == that.m_instances;
    }

    @Override
    public int hashCode()
    {
        // Sums element hashes so the result does not depend on list order, consistent with equals.
        return m_instances != null ? m_instances.stream().mapToInt(i -> i != null ? i.hashCode() : 0).sum() : 0;
    }

    public static ServiceSummaryType copyOf(ServiceSummaryType other)
    {
        // A null source throws NullPointerException before anything is built.
        Preconditions.checkNotNull(other);
        ServiceSummaryType newInstance = new ServiceSummaryType();
        // Reading through getInstances gives the source an empty list if it had none, so the copy
        // always has a list; e.g. a source with two instances yields a new list of two copyOf
        // results.
        newInstance.m_instances = other.getInstances().stream().map(InstanceDataType::copyOf).collect(Collectors.toList());
        return newInstance;
    }
}
