/**
 * Password-less login of a local OS user, served by the controller over a local socket or pipe.
 */
namespace java com.elverel.tabadmin.webapp.endpoint

include "include/PasswordLessLoginReturnCode.thrift"

/** The outcome of a login; the cookie fields are set on SUCCESS. */
struct PasswordLessLoginResult {
    1: PasswordLessLoginReturnCode.PasswordLessLoginReturnCode returnCode,
    2: string username,
    3: string cookieName,
    4: string cookieValue,
    5: i32 cookieMaxAge
}

service PasswordLessLoginEndpoint {
    PasswordLessLoginResult login()
}
