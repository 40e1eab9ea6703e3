/*
 * Reports the status of one service: its name, the status of each instance, and rollup values for
 * overall status and requested deployment state. The getter creates the instance list on first
 * use, and addInstances goes through that getter, so the list is not null once touched. Values are
 * set through fluent setters that return this. The type defines no equals or hashCode, so two
 * objects compare by identity.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="serviceStatusType")
public class ServiceStatusType {
   public ServiceStatusType() {
   }

   @XmlElement(name="instance")
   public List<InstanceStatusType> getInstances() {
      if (m_instances == null) {
         m_instances = new ArrayList<InstanceStatusType>();
      }
      return m_instances;
   }
   
   /**
    * Appends in argument order and keeps duplicates, since the store is a list; with no arguments
    * it only creates the empty list.
    */
   public ServiceStatusType addInstances(InstanceStatusType... items) {
      getInstances().addAll(Arrays.asList(items));
      return this;
   }

   private List<InstanceStatusType> m_instances;

   @XmlAttribute
   public String getServiceName() {
      return m_serviceName;
   }

   public ServiceStatusType setServiceName(String value) {
      m_serviceName = value;
      return this;
   }

   private String m_serviceName;

   /**
   * The rollup status of the service.
   */
   @XmlAttribute
   public RollupStatusType getRollupStatus() {
      return m_rollupStatus;
   }
   
   public ServiceStatusType setRollupStatus(RollupStatusType value) {
      m_rollupStatus = value;
      return this;
   }
   
   private RollupStatusType m_rollupStatus;

   /**
    * The rollup requested deployment state of the service.
    */
   @XmlAttribute
   public RollupRequestedDeploymentStateType getRollupRequestedDeploymentState() {
      return m_rollupRequestedDeploymentState;
   }
      
   public ServiceStatusType setRollupRequestedDeploymentState(RollupRequestedDeploymentStateType value) {
      m_rollupRequestedDeploymentState = value;
      return this;
   }
   
   private RollupRequestedDeploymentStateType m_rollupRequestedDeploymentState;

}
