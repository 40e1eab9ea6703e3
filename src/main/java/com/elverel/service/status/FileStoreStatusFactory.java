/*
 * Converts a file store status fetch into a ServiceInstanceStatus. Host and port always go into
 * JSON detail data, and an exception or a null status returns DOWN early. Otherwise, sync counters
 * and pending transfers are added, the node state is mapped to a process state, and the state name
 * becomes the detail code. A fetched status resets the error count kept by StatusFactoryBase,
 * while an unmapped state is logged as an error through the same base class.
 */
package com.elverel.service.status;

import com.google.common.collect.Maps;
import com.elverel.service.Json;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;
import com.elverel.tdfs.filestore.status.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.FileStoreStatus;
import com.elverel.tdfs.filestore.status.GlobalSyncStatus;

import java.util.Map;

public final class FileStoreStatusFactory extends StatusFactoryBase implements
        IStatusFactory<FileStoreStatusContext, ServiceInstanceStatus>
{    
    @Override
    public ServiceInstanceStatus createStatus(FileStoreStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
        final Map<String, String> detailData = Maps.newHashMap();
        ServiceProcessStatus reportedState = ServiceProcessStatus.DOWN;

        // include where we tried to connect
        detailData.put("host", context.getHost());
        detailData.put("port", Integer.toString(context.getPort()));
        
        if (exception != null)
        {
            logError("Failed to get file store status.", exception);
            
            String data = Json.writePrettyValue(detailData);            
            // Detail data here holds only host and port, since no status was fetched.
            return statusBld.withDetailMessage(exception.getMessage()).withDetailData(data).withProcessStatus(ServiceProcessStatus.DOWN).build();
        }
        
        final FileStoreStatus fileStoreStatus = context.getFileStoreStatus();
        // A connection can succeed yet return no status, and that case is reported as DOWN without
        // a detail message.
        if (fileStoreStatus == null)
        {
            logError("No file store status was available.", null);
           
            String data = Json.writePrettyValue(detailData);
            return statusBld.withDetailData(data).withProcessStatus(ServiceProcessStatus.DOWN).build();
        }
        
        // The reset happens as soon as a status object exists, even when its state later maps to
        // DOWN.
        resetErrorCount();
        
        final FileStoreNodeState fileStoreState = fileStoreStatus.getState();        
        this.getLogger().debug(String.format("Got status %s from %s:%d",fileStoreState.toString(), context.getHost(), context.getPort()));
        
        final GlobalSyncStatus syncStatus = context.getFileStoreStatus().getSyncStatus();
        // Counters are stored as strings in the same map, e.g. foldersSynced 12 and totalFolders
        // 15 give "12" and "15".
        detailData.put("foldersFailed", Integer.toString(syncStatus.getFoldersFailed()));
        detailData.put("foldersSynced", Integer.toString(syncStatus.getFoldersSynced()));
        detailData.put("totalFolders", Integer.toString(syncStatus.getTotalFolders()));
        // The sync timestamp is a long and is written as its decimal string.
        detailData.put("syncTimestamp", Long.toString(syncStatus.getSyncTimestamp()));
        detailData.put("transfersPending", Integer.toString(fileStoreStatus.getTransfersPending()));
                  
        reportedState = mapFileStoreStatus(fileStoreState);
        String data = Json.writePrettyValue(detailData);
        // The enum constant name is kept as the detail code, so the exact node state stays visible
        // even when several states map to ACTIVE.
        return statusBld.withDetailCode(fileStoreState.name()).withDetailData(data).withProcessStatus(reportedState).build();
    }

    private ServiceProcessStatus mapFileStoreStatus(FileStoreNodeState state)
    {
        // All read-only decommission states and ACTIVE_SYNCING report ACTIVE, e.g.
        // DECOMMISSIONING_READ_ONLY becomes ACTIVE.
        switch (state) 
        {
            case DECOMMISSION_FAILED_READ_ONLY:
            case DECOMMISSIONED_READ_ONLY:
            case DECOMMISSIONING_READ_ONLY:
            case ACTIVE_SYNCING:
            case ACTIVE:
                return ServiceProcessStatus.ACTIVE;
            case STATUS_NOT_AVAILABLE:
                return ServiceProcessStatus.STATUS_UNAVAILABLE;
            case DOWN:
                return ServiceProcessStatus.DOWN;
            // Any other FileStoreNodeState constant is logged as an error and reported as
            // STATUS_UNAVAILABLE.
            default:
                logError(String.format("Unhandled file store state value: %s", state.name()), null);
                return ServiceProcessStatus.STATUS_UNAVAILABLE;
        }            
    }
}
