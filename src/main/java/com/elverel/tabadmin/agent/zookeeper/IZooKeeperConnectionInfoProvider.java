package com.elverel.tabadmin.agent.zookeeper;

public interface IZooKeeperConnectionInfoProvider {
  
  public enum AuthMethod {
    NOAUTH,
    DIGEST;

    private final String m_text;

    private AuthMethod() {
      // The text form is the lower-case constant name, for example NOAUTH gives "noauth".
      m_text = name().toLowerCase();
    }
    
    @Override
    public String toString() {
      return m_text;
    }
  }

  /**
   * Returns connection info of type {@link IZooKeeperConnectionInfo} from a {@link IZooKeeperConnectionInfoProvider} instance.
   * @return The given {@link IZooKeeperConnectionInfo} instance.
   */
  IZooKeeperConnectionInfo getConnectionInfo();
}
