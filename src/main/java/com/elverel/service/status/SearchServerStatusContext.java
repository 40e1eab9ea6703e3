/*
 * Holds the per-index statuses reported by a search server. It is built either by Jackson through
 * the nested Builder named in @JsonDeserialize, or by code through builder(). The private
 * constructor leaves construction to the Builder, whose build rejects a missing list.
 */
package com.elverel.service.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import java.util.List;

@JsonDeserialize(builder = SearchServerStatusContext.Builder.class)
public final class SearchServerStatusContext
{
    private List<IndexStatus> m_indexStatuses;

    private SearchServerStatusContext()
    {
    }
    
    public List<IndexStatus> getIndexStatuses()
    {
        return m_indexStatuses;
    }

    public static Builder builder() 
    {
        return new Builder();
    }
    
    static final class Builder
    {
        /**
         * One instance is filled and returned as is by build, so calling build twice yields the
         * same object.
         */
        private SearchServerStatusContext m_context = new SearchServerStatusContext();

        public Builder withIndexStatuses(List<IndexStatus> indexStatuses)
        {
            Preconditions.checkNotNull(indexStatuses);
            m_context.m_indexStatuses = indexStatuses;
            return this;
        }
        
        public SearchServerStatusContext build()
        {
            // Catches a build with no withIndexStatuses call, e.g. JSON lacking the indexStatuses
            // property.
            Preconditions.checkNotNull(m_context.m_indexStatuses);
            return m_context;
        }
    }
  
}
