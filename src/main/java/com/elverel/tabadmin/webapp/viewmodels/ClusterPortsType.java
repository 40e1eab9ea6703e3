/*
 * Holds per-node port entries plus an href. The node list is created on first access and shared by
 * getNodes and addNodes, and equals and hashCode both use href and that list.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "clusterPortsType" )
public class ClusterPortsType
{

   @XmlElement( name = "node", required = true )
   public List<NodePortsType> getNodes()
   {
      if ( m_nodes == null )
         m_nodes = new ArrayList<NodePortsType>();
      return m_nodes;
   }

   /**
    * Appends in order and keeps duplicates. Calling it with no arguments adds nothing, while a
    * null array makes Arrays.asList throw NullPointerException.
    */
   public ClusterPortsType addNodes( NodePortsType ... nodes )
   {
      getNodes().addAll( Arrays.asList( nodes ) );
      return this;
   }

   @XmlAttribute
   public String getHref()
   {
      return m_href;
   }

   public ClusterPortsType setHref( String value )
   {
      m_href = value;
      return this;
   }

   @Override
   public boolean equals( Object o )
   {
      if ( this == o )
      {
         return true;
      }

      // The getClass comparison means an instance of a subclass is never equal to a plain
      // ClusterPortsType.
      if ( o == null || getClass() != o.getClass() )
      {
         return false;
      }

      ClusterPortsType that = (ClusterPortsType) o;

      // This compares the raw field, not getNodes(), so an object whose list was never touched
      // (null) is not equal to one holding an empty list.
      return Objects.equal( m_href, that.m_href ) &&
              Objects.equal( m_nodes, that.m_nodes );
   }

   @Override
   public int hashCode()
   {
      // Built from the same two fields as equals, so equal objects hash alike. The list is
      // mutable, so adding nodes changes the hash.
      return Objects.hashCode( m_href, m_nodes );
   }

   private String m_href;
   private List<NodePortsType> m_nodes;

}
