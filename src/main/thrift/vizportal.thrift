/**
 * The app server's maintenance service.
 */
namespace java com.elverel.vizportal.endpoint

service VizportalMaintenanceService {
    void rebuildSearchIndex()
}
