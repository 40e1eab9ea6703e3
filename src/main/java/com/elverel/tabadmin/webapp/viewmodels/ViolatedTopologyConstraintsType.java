/*
 * An ordered container of violated topology constraints, written to XML as repeated "item"
 * elements. Items can be supplied through the varargs constructor or appended later with addItems,
 * and both paths create the backing list on demand. Visiting passes the container first and then
 * each item in list order, so a visitor reached from a response sees the container before its
 * constraints.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elverel.tabadmin.webapp.IViewModelVisitor;
import com.elverel.tabadmin.webapp.IVisitable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "violatedTopologyConstraintsType")
public class ViolatedTopologyConstraintsType implements IVisitable<IViewModelVisitor, Void> {
    private List<ViolatedTopologyConstraintType> m_items;

    public ViolatedTopologyConstraintsType() {
    }

    /**
     * Delegates to addItems, so an explicitly empty array still leaves an empty list rather than
     * null; a call with no arguments at all picks the no-argument constructor, which leaves the
     * list null.
     */
    public ViolatedTopologyConstraintsType(final ViolatedTopologyConstraintType... items) {
        addItems(items);
    }

    /**
     * Creates and stores an empty list when none exists, so the result is never null and is the
     * live backing list.
     */
    @XmlElement(name = "item", required = true)
    public List<ViolatedTopologyConstraintType> getItems() {
        if (this.m_items == null) {
            this.m_items = new ArrayList<ViolatedTopologyConstraintType>();
        }
        return this.m_items;
    }

    /**
     * Appends in argument order after any existing items and keeps duplicates; for example
     * addItems(a, b) followed by addItems(a) gives [a, b, a].
     */
    public ViolatedTopologyConstraintsType addItems(final ViolatedTopologyConstraintType... items) {
        if (this.m_items == null) {
            this.m_items = new ArrayList<ViolatedTopologyConstraintType>();
        }
        for (ViolatedTopologyConstraintType item : items) {
            this.m_items.add(item);
        }
        return this;
    }

    @Override
    @JsonIgnore
    public Void accept(final IViewModelVisitor v) {
        v.visit(this);

        // Needed because the no-argument constructor leaves the list null until getItems or
        // addItems runs.
        if (m_items != null) {
            m_items.forEach(item -> item.accept(v));
        }

        return null;
    }
}
