package com.elverel.tabadmin.webapp.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.archives.AbstractArchive;
import com.elverel.tabadmin.archives.BaseArchive;
import com.elverel.tabadmin.backup.BackupArchive;
import com.elverel.tabadmin.siteimportexport.SiteExportArchive;
import com.elverel.tabadmin.ziplogs.ZiplogsArchive;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * This is a class to store/retrieve/delete archives from the zookeeper archives node.
 *
 * The archives node will be set up as below:
 *
 * /archives
 * ----backups
 * --------backup0000000001 (znode containing a serialized BackupArchive)
 * --------backup0000000002 (znode containing a serialized BackupArchive)
 * --------...
 * ----ziplogs
 * --------ziplogs0000000001 (znode containing a serialized ZiplogsArchive)
 * --------ziplogs0000000002 (znode containing a serialized ZiplogsArchive)
 * --------...
 * ----site_exports
 * --------site_export0000000001 (znode containing a serialized SiteExportArchive)
 * --------site_export0000000002 (znode containing a serialized SiteExportArchive)
 * --------...
 */
@Component
public class ArchiveStore
{
   private static final Logger S_LOGGER = LoggerFactory.getLogger(ArchiveStore.class);
   private final TabadminZNodeLayout m_tabadminZNodeLayout;
   private final ZooKeeperConnection m_zkConnection;
   private final ObjectMapper m_objectMapper;
   private final TreeCacheWorker m_treeCache;

   // This map stored data about the stored archives. Supported archives are backup, site_export
   // and ziplogs
   private final HashMap<ArchiveType, ArchiveTypeData> m_archiveTypeDetails;

   public enum ArchiveType
   {
      BACKUP,
      ZIPLOGS,
      SITE_EXPORT
   }

   // This class stored information for each archive type.
   private class ArchiveTypeData
   {
      // This is the path in zk where an archive type is stored e.g. /archives/backups
      String m_zkPath;

      // This is the path prefix for the archive znodes
      // e.g. /archives/backups/backup
      String m_childTemplatePath;

      // This is the template for the backup znodes e.g. backup
      String m_childTemplate;

      /**
       * The second argument is the bare node name template; the full prefix is derived from it,
       * e.g. "/archives/backups" plus "backup" gives "/archives/backups/backup".
       */
      public ArchiveTypeData(String zkPath, String childTemplatePath)
      {
         m_zkPath = zkPath;
         m_childTemplate = childTemplatePath;
         m_childTemplatePath =
                 ZKPaths.makePath(m_zkPath, m_childTemplate);

      }
   }

   @Autowired
   public ArchiveStore(
           TabadminZNodeLayout tabadminZNodeLayout,
           ZooKeeperConnection zkConnection,
           ObjectMapper objectMapper)
   {
      m_archiveTypeDetails = new HashMap<>();
      this.m_tabadminZNodeLayout = tabadminZNodeLayout;
      this.m_zkConnection = zkConnection;
      this.m_objectMapper = objectMapper;
      String archivesPath = this.m_tabadminZNodeLayout.getArchivesPath();
      // The cache is rooted at the archives node so reads below come from its local view rather
      // than a fresh ZooKeeper query; it is started and stopped by the container hooks below.
      this.m_treeCache = new TreeCacheWorker(m_zkConnection, archivesPath);

      m_archiveTypeDetails.put(ArchiveType.BACKUP,
              new ArchiveTypeData(m_tabadminZNodeLayout.getBackupRootPath(),
                      m_tabadminZNodeLayout.getBackupNodeTemplate()));

      m_archiveTypeDetails.put(ArchiveType.ZIPLOGS,
              new ArchiveTypeData(m_tabadminZNodeLayout.getZiplogsRootPath(),
                      m_tabadminZNodeLayout.getZiplogsNodeTemplate()));

      m_archiveTypeDetails.put(ArchiveType.SITE_EXPORT,
              new ArchiveTypeData(m_tabadminZNodeLayout.getSiteExportRootPath(),
                      m_tabadminZNodeLayout.getSiteExportNodeTemplate()));
   }

   /**
    * The cache must be started before lookups, otherwise the child maps read by this class are
    * empty.
    */
   @PostConstruct
   private void init()
   {
      m_treeCache.start();
   }

   @PreDestroy
   private void terminate()
   {
      m_treeCache.stop();
   }

   /**
    * Adds a backup archive znode in zookeeper and returns
    * the number at the end
    * 
    * @param archive Archive entry.
    * @return Id for the archive
    */
   public int addArchive(BackupArchive archive) throws Exception
   {
      byte[] serializedArchive = m_objectMapper.writeValueAsBytes(archive);
      String nodeTemplatePath = m_archiveTypeDetails.get(ArchiveType.BACKUP).m_childTemplatePath;
      return addGenericArchive(nodeTemplatePath, serializedArchive);
   }

   /**
    * Adds a site export archive znode in zookeeper and returns
    * the number at the end
    *
    * @param archive Archive entry.
    * @return Id for the archive
    */
   public int addArchive(SiteExportArchive archive) throws Exception
   {
      byte[] serializedArchive = m_objectMapper.writeValueAsBytes(archive);
      String nodeTemplatePath = m_archiveTypeDetails.get(ArchiveType.SITE_EXPORT).m_childTemplatePath;
      return addGenericArchive(nodeTemplatePath, serializedArchive);
   }

   /**
    * Adds a zip logs archive znode in zookeeper and returns
    * the number at the end
    *
    * @param archive Archive entry.
    * @return Id for the archive
    */
   public int addArchive(ZiplogsArchive archive) throws Exception
   {
      byte[] serializedArchive = m_objectMapper.writeValueAsBytes(archive);
      String nodeTemplatePath = m_archiveTypeDetails.get(ArchiveType.ZIPLOGS).m_childTemplatePath;
      return addGenericArchive(nodeTemplatePath, serializedArchive);
   }

   /**
    * Update an existing archive.
    *
    * @param id Id for the archive that needs to be updated.
    * @param type Type for the archive.
    * @param archive Archive entry.
    */
   public void updateArchive(int id, ArchiveType type, AbstractArchive archive) throws Exception
   {
      // The node name is derived from id and type, so the id must be one returned when the archive
      // was added.
      String childPath = getChildPath(id, type);
      byte[] serializedArchive = m_objectMapper.writeValueAsBytes(archive);
      m_treeCache.setDataForPath(childPath, serializedArchive);
   }

   /**
    * Get a single ziplogs archive by the specified id
    * 
    * @param id Ziplogs archive ID.
    * @return Optional ZiplogsArchive entry. If the entry exists, this optional will contain
    *         that entry. Otherwise it's empty
    */
   public Optional<ZiplogsArchive> getZiplogsArchive(int id) throws Exception
   {
      ChildData data = findChildData(ArchiveType.ZIPLOGS, id);
      ZiplogsArchive archive = null;

      if (data != null)
      {
         archive = m_objectMapper.readValue(data.getData(), ZiplogsArchive.class);
      }
      return Optional.ofNullable(archive);
   }
   
   /**
    * Get a single site export archive by the specified id
    * 
    * @param id ID of the site export archive
    * @return Optional SiteExportArchive entry. If the entry exists, this optional will contain
    *         that entry. Otherwise it's empty
    */
   public Optional<SiteExportArchive> getSiteExportArchive(int id) throws Exception
   {
      ChildData data = findChildData(ArchiveType.SITE_EXPORT, id);
      SiteExportArchive archive = null;
      
      if (data != null)
      {
         archive = m_objectMapper.readValue(data.getData(), SiteExportArchive.class);
      }
      return Optional.ofNullable(archive);
   }

   /**
    * Get a single backup archive by the specified id
    * 
    * @param id Backup id
    * @return Optional BackupArchive entry. If the entry exists, this optional will contain
    *         that entry. Otherwise it's empty
    */
   public Optional<BackupArchive> getBackupArchive(int id) throws Exception
   {
      ChildData data = findChildData(ArchiveType.BACKUP, id);
      BackupArchive archive = null;

      if (data != null)
      {
         archive = m_objectMapper.readValue(data.getData(), BackupArchive.class);
      }
      return Optional.ofNullable(archive);
   }

   /**
    * Get a list of archives for the specified archive type
    * 
    * @param archiveType Type of archive (backup, ziplogs, site_export)
    * @param valueType valueType Class to deserialize to
    * @return Map of node number to its corresponding deserialized znode
    */
   public <T> Map<Integer, T> getArchives(ArchiveType archiveType, Class<T> valueType)
           throws Exception
   {
      ArchiveTypeData archiveTypeData = m_archiveTypeDetails.get(archiveType);
      // Reflects the cache, so a node created moments ago may not appear yet.
      Map<String, ChildData> children = m_treeCache.getCurrentChildren(archiveTypeData.m_zkPath);
      Map<Integer, T> archives = new HashMap<>();
      // Each key in this map has the following form: backup0000000010
      // where the number is backup id
      for (Map.Entry<String, ChildData> entry : children.entrySet())
      {
         ChildData archiveData = entry.getValue();
                 // The id is parsed from the full path minus the child prefix, e.g.
                 // "/archives/backups/backup0000000010" gives 10; a child not matching the prefix
                 // makes parseInt throw.
                 archives.put(getChildIdFromPath(archiveData.getPath(), archiveType),
                         deserializeArchive(archiveData.getData(), valueType)
                 );
      }
      return archives;
   }

   /**
    * Utility function to find a child node on path ZK path
    * {@code type} with id equal to {@code id}. Returns null if there is none.
    */
   private ChildData findChildData(ArchiveType type, int id)
   {
      ArchiveTypeData archiveTypeData = m_archiveTypeDetails.get(type);
      String childName = getChildName(archiveTypeData.m_childTemplate, id);
      S_LOGGER.debug("Looking for child {} on path {}", childName, archiveTypeData.m_zkPath);
      Map<String, ChildData> children = m_treeCache.getCurrentChildren(archiveTypeData.m_zkPath);
      if (children.containsKey(childName))
      {
         return children.get(childName);
      }
      return null;
   }

   /**
    * Utility function to delete the archive file for the specified backup.
    * If the file was deleted, true is returned. If no file was found,
    * it's treated as a success and true is returned.
    * 
    * @param archive Backup for which file needs to be deleted
    * @return True if the file was deleted.
    */
   @VisibleForTesting
   boolean deleteArchiveFile(BaseArchive archive)
   {
      // A missing path or missing file counts as already deleted and reports success.
      if (archive.hasPath() && Files.exists(archive.getPath()))
      {
         File file = archive.getPath().toFile();
         return file.delete();
      }
      return true;
   }

   /**
    * Deletes the archive entry with the specified id and first deletes
    * the corresponding file if it exists. True will be returned if the archive
    * was deleted. Otherwise, False will be returned.
    * 
    * @param id Archive id that needs to be deleted
    * @param archiveType type of archive
    * @return True backup was deleted. False, otherwise
    */
   public boolean deleteArchive(int id, ArchiveType archiveType) throws Exception
   {
      // Returns false when no node has this id, so callers cannot tell "not found" from "file
      // delete failed".
      ChildData data = findChildData(archiveType, id);
      if (data != null)
      {
         // Only the shared base fields are needed here to reach the file path, whatever the
         // concrete archive type.
         BaseArchive archive = deserializeArchive(data.getData(), BaseArchive.class);
         boolean archiveDeleted = deleteArchiveFile(archive);
         
         //Ziplogs entries are kept in zookeeper
         if (archiveType != ArchiveType.ZIPLOGS && archiveDeleted)
         {
            //Only delete the znode if the file delete was successful
            //so that we don't lose the reference to the file
            m_treeCache.deletePath(data.getPath());
         }
         return archiveDeleted;
      }
      return false;
   }

   /**
    * Utility method that returns the zkPath for a specified archive type
    */
   private String getChildPath(int id, ArchiveType archiveType)
   {
      ArchiveTypeData archiveTypeData = m_archiveTypeDetails.get(archiveType);
      String childName = getChildName(archiveTypeData.m_childTemplate, id);
      return ZKPaths.makePath(archiveTypeData.m_zkPath, childName);
   }

   /**
    * Returns the name of the znode for the specified template
    * The name starts with the template and ends with a zero padded
    * 10 digit number. For template backup and id = 10
    * the return value will be backup0000000010
    */
   @VisibleForTesting
   String getChildName(String template, int id)
   {
      // Ids wider than ten digits are not padded and simply appended; negative ids format with a
      // sign and will not match a created node.
      return template + String.format("%010d", id);
   }

   /**
    * Return the id number at the end of the archive entry
    */
   private Integer getChildIdFromPath(String path, ArchiveType archiveType)
   {
      ArchiveTypeData archiveTypeData = m_archiveTypeDetails.get(archiveType);
      return Integer.parseInt(
              StringUtils.removeStart(path, archiveTypeData.m_childTemplatePath)
      );
   }

   /**
    * Sequential mode makes ZooKeeper append a ten digit counter to the template path, e.g.
    * ".../backup" becomes ".../backup0000000003", and that counter is the archive id returned.
    */
   private int addGenericArchive(String pathTemplate, byte[] serializedArchive) throws Exception
   {
      String path = m_treeCache.createNodeForPath(pathTemplate, serializedArchive,
              CreateMode.PERSISTENT_SEQUENTIAL);
      return Integer.parseInt(StringUtils.removeStart(path, pathTemplate));
   }

   /**
    * Utility function to return a deserialized object of the specified type
    * Method is package level for easy testing
    */
   @VisibleForTesting
   <T> T deserializeArchive(byte[] data, Class<T> valueType)
   {
      try
      {
         return m_objectMapper.readValue(data, valueType);
      }
      catch (Exception e)
      {
         // Unchecked exceptions pass through unchanged; checked ones such as Jackson's IO errors
         // are wrapped so callers need not declare them.
         Throwables.throwIfUnchecked(e);
         throw new RuntimeException(e);
      }
   }
}
