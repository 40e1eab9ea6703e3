/*
 * Groups the port listings of a service's instances under the service name. The getter creates the
 * instance list lazily, and addInstances appends through that getter, so callers of either never
 * receive a null list. Equality and hash use the list and the name together.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="servicePortsType")
public class ServicePortsType {
   public ServicePortsType() {
   }

   @XmlElement(name="instance")
   public List<InstancePortsType> getInstances() {
      // Creating the list on first read lets callers and XML binding add to it directly without a
      // list setter.
      if (m_instances == null) {
         m_instances = new ArrayList<InstancePortsType>();
      }
      return m_instances;
   }

   public ServicePortsType addInstances(InstancePortsType... items) {
      getInstances().addAll(Arrays.asList(items));
      return this;
   }

   private List<InstancePortsType> m_instances;

   @XmlAttribute
   public String getServiceName() {
      return m_serviceName;
   }

   public ServicePortsType setServiceName(String value) {
      m_serviceName = value;
      return this;
   }

   @Override
   public boolean equals(Object o) {
       if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;

       ServicePortsType that = (ServicePortsType) o;

       // Reads the raw fields, not the getters, so a list that was never created (null) is unequal
       // to an empty one.
       return Objects.equal(m_instances, that.m_instances) &&
              Objects.equal(m_serviceName, that.m_serviceName);
   }

   @Override
   public int hashCode() {
       return Objects.hashCode(m_instances, m_serviceName);
   }

   private String m_serviceName;
}
