/*
 * Wraps a list of node strings that the getter creates on first use, so callers add to getNodes()
 * directly and never see null.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ClusterNodesType
{
   @XmlElement( name = "nodes", required = true )
   public List<String> getNodes() {
      if(m_nodes == null){
         m_nodes = new ArrayList<String>();
      }
      return m_nodes;
   }
   
   private List<String> m_nodes;
}
