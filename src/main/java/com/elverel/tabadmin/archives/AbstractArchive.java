/*
 * Holds the fields every archive shares (path, job status, creation time, node, description and
 * size) behind read-only getters, with a generic builder that subclasses extend to set them. A
 * subclass builder supplies the concrete archive and itself through two abstract hooks, so each
 * with* call writes straight into that one instance and returns the subclass builder type for
 * chaining. Jackson writes the node field under the name "node" and skips the derived node
 * identifier.
 */
package com.elverel.tabadmin.archives;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.nio.file.Path;
import java.time.Instant;

/**
 * {@code AbstractArchive} is the abstract base class for archives such as {@link BaseArchive},
 * providing essential information about the item represented by the subclasses.
 */
public abstract class AbstractArchive {
    protected Path m_path;
    protected JobStatusType m_status;
    protected Instant m_creationTimestamp;
    @JsonProperty("node")
    protected String m_node;
    protected String m_description;
    protected long m_sizeInBytes;

    public Path getPath() {
        return m_path;
    }

    public boolean hasPath() {
        return m_path != null;
    }

    @JsonIgnore
    public NodeIdentifier getNodeIdentifier() {
        // A new identifier is created from the stored node id on every call, and null is returned
        // when no node was set.
        return m_node != null ? new NodeIdentifier(m_node) : null;
    }

    public JobStatusType getJobStatus() {
        return m_status;
    }

    public String getDescription() {
        return m_description;
    }

    public Instant getCreationTimestamp() {
        return m_creationTimestamp;
    }

    public long getSizeInBytes() {
        return m_sizeInBytes;
    }

    protected abstract static class ABuilder<T extends AbstractArchive, B extends ABuilder<T, B>> {
        /**
         * Both fields are set when the builder is constructed, by calling the subclass hooks, so
         * getObject must create a fresh instance and getBuilder must return the builder itself.
         */
        protected T m_target = getObject();
        protected B m_builder = getBuilder();

        protected abstract T getObject();
        protected abstract B getBuilder();

        public B withPath(Path path) {
            if (path != null) {
                // A null path is ignored and keeps any earlier path, while a relative path fails
                // with IllegalArgumentException.
                Preconditions.checkArgument(path.isAbsolute(), "The path " + path + " must be absolute");
                m_target.m_path = path;
            }
            return m_builder;
        }

        public B withJobStatus(JobStatusType status) {
            m_target.m_status = status;
            return m_builder;
        }

        public B withCreationTimestamp(Instant timestamp) {
            m_target.m_creationTimestamp = timestamp;
            return m_builder;
        }

        public B withSizeInBytes(long size) {
            m_target.m_sizeInBytes = size;
            return m_builder;
        }

        public B withNode(String node) {
            m_target.m_node = node;
            return m_builder;
        }

        public B withNode(NodeIdentifier node) {
            m_target.m_node = node.getId();
            return m_builder;
        }

        public B withDescription(String description) {
            m_target.m_description = description;
            return m_builder;
        }

        /**
         * The same instance comes back on every call, so with* calls made after build still change
         * the returned archive.
         */
        public T build() {
            return m_target;
        }
    }

}
