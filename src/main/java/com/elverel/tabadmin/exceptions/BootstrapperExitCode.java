/*
 * Maps each category of bootstrapper failure to a fixed process exit code. The values rise in
 * steps of ten from 10 to 100 and are read back through getExitCode.
 */
package com.elverel.tabadmin.exceptions;

public enum BootstrapperExitCode {
    InternalError(10),
    InvalidArtifactoryEndpoint(20),
    BadCredentials(30),
    ArtifactNotFound(40),
    InvalidArtifactProperties(50),
    InvalidVersion(60),
    FileNotFound(70),
    NotImplemented(80),
    TopologyError(90),
    ArtifactBucketNotFound(100),
    ;

    private int m_exitCode;
    private BootstrapperExitCode(int errorCode) {
        m_exitCode = errorCode;
    }

    public int getExitCode(){
        return m_exitCode;
    }
}
