package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for clusterTopologyType complex type.
 */
@XmlType(name = "clusterTopologyType")
@JsonTypeName("clusterTopologyType")
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="_type")
public class ClusterTopologyType
    extends ConfigurationEntityDataType
{
    /**
     * Created lazily by getNodes or addItems, so callers never see a null list from either method.
     */
    private List<NodeTopologyType> m_nodes;
    private String m_href;

    /**
     * Gets the value of the node property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the node property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNodes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NodeTopologyType }
     * 
     * 
     */
    @XmlElement(name = "node", required = true)
    public List<NodeTopologyType> getNodes() {
        // Lazy creation means an empty cluster reports an empty list, never null, and the caller
        // edits the stored list in place.
        if (m_nodes == null) {
            m_nodes = new ArrayList<NodeTopologyType>();
        }
        return this.m_nodes;
    }

    /**
     * Gets the value of the href property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @XmlAttribute
    public String getHref() {
        return m_href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public ClusterTopologyType setHref(String value) {
        m_href = value;
        return this;
    }

    /**
     * Appends in argument order and keeps duplicates; passing no arguments still creates the list,
     * and a null array throws.
     */
    public ClusterTopologyType addItems(NodeTopologyType... items) {
        if (m_nodes == null) {
            m_nodes = new ArrayList<>();
        }

        // A null element is added as it is and is not filtered out.
        for (NodeTopologyType n : items) {
            m_nodes.add(n);
        }

        return this;
    }
}
