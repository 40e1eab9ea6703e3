/*
 * Wraps each asset key step as a tracked job step through JobStepRunner. Each method passes its
 * AssetKeySteps constant, an empty list and a lambda to runStep, then casts the returned value
 * where a result is needed. AssetKeyGenerator chains them: the generated Base64 key is saved to
 * get an integer id. That id and a backup/restore client are then used for the metadata write and
 * re-encryption.
 */
package com.elverel.tabadmin.webapp.security;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.SecretKeyGenerator;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.core.encryption.EncryptedAttributesService;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.steps.AssetKeySteps;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Base64;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AssetKeyJobActions {

    /**
     * Passed to the backup/restore client's runReEncryption call.
     */
    private static final int BATCH_SIZE = 10;
    private final JobStepRunner m_stepRunner;
    private final AssetKeysService m_assetKeysService;

    @Autowired
    public AssetKeyJobActions(JobStepRunner jobStepRunner,
                              AssetKeysService assetKeysService) {
        m_stepRunner = jobStepRunner;
        m_assetKeysService = assetKeysService;
    }

    public String generateAssetKey(AsyncJobType jobInfo) throws Exception {
        // Builds a random AES-GCM-256 key and Base64-encodes its raw bytes, so runStep's result is
        // cast to String.
        return (String) m_stepRunner.runStep(jobInfo, AssetKeySteps.GenerateAssetKey, Collections.emptyList(), (ISupplierThatThrows) () -> Base64.getEncoder()
                                                                                                                  .encodeToString(SecretKeyGenerator.generateKey(EncryptionAlgorithm.AES_GCM_256).getEncoded()));
    }

    public int saveAssetKey(AsyncJobType jobInfo, String key) throws Exception {
        // The id returned by addAssetKey comes back through runStep as Object and is unboxed here.
        // A null result would throw on unboxing.
        return (Integer) m_stepRunner.runStep(jobInfo, AssetKeySteps.SaveAssetKey, Collections.emptyList(), (ISupplierThatThrows) () -> m_assetKeysService.addAssetKey(key));
    }

    public void writeMetadataToPgsql(final AsyncJobType jobInfo, final int id, final BackupRestore.Client client) throws Exception {
        m_stepRunner.runStep(jobInfo, AssetKeySteps.SaveAssetKeyMetaData, Collections.emptyList(), (IRunnableThatThrows) () -> {
            // Stores the key id together with the name of the current encryption algorithm, not
            // the algorithm used to generate the key.
            client.saveAssetKeyMetadata(
                    id,
                    EncryptedAttributesService.CURRENT_ENCRYPTION_ALG.toString());
        });
    }

    public void runReEncryption(final AsyncJobType jobInfo, final BackupRestore.Client client) throws Exception {
        m_stepRunner.runStep(jobInfo, AssetKeySteps.RunReEncryption, Collections.emptyList(), (IRunnableThatThrows) () -> client.runReEncryption(BATCH_SIZE));
    }
}
