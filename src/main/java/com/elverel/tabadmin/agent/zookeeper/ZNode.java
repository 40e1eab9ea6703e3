package com.elverel.tabadmin.agent.zookeeper;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.zookeeper.data.Stat;

/**
 * Representation of a Znode based on TreeCache's ChildData but modifiable in case of updates.
 *
 */
public class ZNode<T>
{
   private final String m_path;
   private final Stat m_stat;
   private final T m_data;

   public ZNode(String path, Stat stat, T data)
   {
      m_path = path;
      m_stat = stat;
      m_data = data;
   }

   public String getPath()
   {
      return m_path;
   }

   public Stat getStat()
   {
      return m_stat;
   }

   public T getData()
   {
      return m_data;
   }

   public static ChildData asChildData(ZNode<byte[]> znode)
   {
      return new ChildData(znode.getPath(), znode.getStat(), znode.getData());
   }

   // A little hack to make possible to update a ZNode without running to zookeeper.
   // This will modify the object on which the method is invoked and is thus not thread safe.
   public void incrementVersion()
   {
      int curVersion = m_stat.getVersion();
      // A version of -1 or lower is left as is. The shared Stat is changed in place, so any
      // ChildData built from this node sees the new version.
      if (curVersion > -1) {
         m_stat.setVersion(curVersion+1);
      }
   }
}
