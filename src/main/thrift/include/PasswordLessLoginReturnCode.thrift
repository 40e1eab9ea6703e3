/**
 * Declared here only so that passwordlesslogin.thrift can refer to it: the Java enum is the
 * hand-written com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginReturnCode. This file lies
 * outside the folder the build generates from, so no second enum is generated.
 */
namespace java com.elverel.tabadmin.webapp.endpoint

enum PasswordLessLoginReturnCode {
    SUCCESS = 0,
    NOT_AUTHORIZED = 1,
    ERROR = 2
}
