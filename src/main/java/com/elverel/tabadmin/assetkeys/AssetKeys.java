/*
 * Mutable bean holding an integer-keyed map of asset key strings plus a flag;
 * AssetKeysZookeeperStore serializes it to and from JSON through its getters and setters.
 */
package com.elverel.tabadmin.assetkeys;

import java.util.Map;

public final class AssetKeys {
  private boolean m_isNonDefaultKeyUsed;
  private Map<Integer, String> m_assetKeys;

  public boolean isNonDefaultKeyUsed() {
    return m_isNonDefaultKeyUsed;
  }

  public Map<Integer, String> getAssetKeys() {
    return m_assetKeys;
  }

  public void setNonDefaultKeyUsed(boolean isNonDefaultKeyUsed) {
    m_isNonDefaultKeyUsed = isNonDefaultKeyUsed;
  }

  public void setAssetKeys(Map<Integer, String> assetKeys) {
    m_assetKeys = assetKeys;
  }
}
