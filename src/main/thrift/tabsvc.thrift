/**
 * The local service supervisor (TabSvc), reached over a pipe or socket.
 */
namespace java com.elverel.tabsvc

enum TabSvcServiceState {
    NOT_PRESENT = 0,
    ENABLED = 1
}

struct TabSvcServiceStatus {
    1: TabSvcServiceState state
}

service TabSvcService {
    void installService(1: string serviceDirectory),
    void uninstallService(1: string serviceDirectory),
    void enableService(1: string serviceDirectory),
    void disableService(1: string serviceDirectory),
    void restartService(1: string serviceDirectory),
    TabSvcServiceStatus getServiceStatus(1: string serviceDirectory),
    map<string, TabSvcServiceStatus> getServicesStatus()
}
