/*
 * Drives the openssl and keytool executables to make self-signed certificates with their private
 * keys, bundle them as PKCS#12, move certificates into Java keystores and read them back. Each
 * openssl method builds a new OpenSslWrapper from the stored path, chains options and calls run().
 * Each keytool method builds a KeytoolCommand the same way. One path is: make a PEM certificate
 * and key, wrap them with generatePkcs12FromCertAndKey, then import the bundle with
 * importPkcs12WithCertAndKeyIntoKeystore. Another is: convert a PEM certificate to DER and import
 * it under an alias, first removing any entry already at that alias. An instance holds only the
 * two tool paths.
 */
package com.elverel.tabadmin.certmanager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.certificates.KeytoolCommand;
import com.vallalor.certificates.OpenSslWrapper;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.ServiceEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaCertManager implements IJavaCertManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(JavaCertManager.class);
	/**
	 * Path to the keytool executable, set once at construction and used by the four keytool
	 * methods below.
	 */
	private final Path m_keytoolPath;
	/**
	 * Path to the openssl executable, wrapped anew by each openssl method so no wrapper state
	 * carries between calls.
	 */
	private final Path m_openSslPath;

	/**
	 * Key algorithm and curve option used here only by generatePkcs10CertAndEncryptedKeyWithEC,
	 * which fixes the key to EC on the prime256v1 curve.
	 */
	public static final String EC_ALGORITHM = "ec";
	public static final String EC_CURVE_PARAM = "ec_paramgen_curve:prime256v1";

	/**
	 * Both environment-based constructors resolve the two tool paths through CertPathResolver and
	 * delegate to the path constructor.
	 */
	public JavaCertManager(ServiceEnvironment serviceEnvironment)
	{
		this(CertPathResolver.getKeytoolPath(serviceEnvironment), CertPathResolver.getOpenSSLPath(serviceEnvironment));
	}

	public JavaCertManager(EnvironmentManifest manifest)
	{
		this(CertPathResolver.getKeytoolPath(manifest), CertPathResolver.getOpenSSLPath(manifest));
	}

	public JavaCertManager(Path keytoolPath, Path openSslPath)
	{
		m_keytoolPath = keytoolPath;
		m_openSslPath = openSslPath;
	}

	/**
	 * One openssl run both creates the key pair and, through withX509, writes a self-signed
	 * certificate rather than a signing request. withNoDes leaves the key file unencrypted. Only
	 * the two output paths are checked here; keyAlgorithm, subjectName and configFile are passed
	 * on without checks.
	 */
	public void generatePkcs10CertAndUnencryptedKey(
			Path certFileOut,
			Path keyFileOut,
			String keyAlgorithm,
			int validDays,
			String subjectName,
			Path configFile) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(keyFileOut);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Generating SSL PKCS10 cert and key pair, no encryption.");

		openssl.pkcs10(true)
				.withKeyAlgorithm(keyAlgorithm)
				.withNoDes()
				.withX509()
				.withValidity(validDays)
				.withSubjectName(subjectName)
				.withKeyOut(keyFileOut)
				.withCertOut(certFileOut)
				.withConfigFile(configFile)
				.run();
	}

	/**
	 * Same single run as generatePkcs10CertAndUnencryptedKey, plus a subjectAltName extension
	 * built from the caller's string, so the certificate can name extra hosts besides the subject.
	 */
	public void generatePkcs10CertAndUnencryptedKeyWithSAN(
			Path certFileOut,
			Path keyFileOut,
			String keyAlgorithm,
			int validDays,
			String subjectName,
			String subjectAltName,
			Path configFile) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(keyFileOut);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Generating SSL PKCS10 cert and key pair, no encryption.");

		openssl.pkcs10(true)
				.withKeyAlgorithm(keyAlgorithm)
				.withNoDes()
				.withX509()
				.withValidity(validDays)
				.withSubjectName(subjectName)
				.withExtension("subjectAltName", subjectAltName)
				.withKeyOut(keyFileOut)
				.withCertOut(certFileOut)
				.withConfigFile(configFile)
				.run();
	}

	/**
	 * Differs from the unencrypted variant by dropping withNoDes and passing keyPassphraseFile
	 * through withPasswordOut, so the key is written protected by that file's passphrase. That is
	 * why the passphrase file is null-checked too.
	 */
	@Override
	public void generatePkcs10CertAndEncryptedKey(
		Path certFileOut,
		Path keyFileOut,
		String keyAlgorithm,
		int validDays,
		String subjectName,
		Path configFile,
		Path keyPassphraseFile) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(keyFileOut);
		Preconditions.checkNotNull(keyPassphraseFile);


		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Generating SSL PKCS10 cert and key pair, encrypting the private key.");

		openssl.pkcs10(true)
				.withKeyAlgorithm(keyAlgorithm)
				.withX509()
				.withValidity(validDays)
				.withSubjectName(subjectName)
				.withKeyOut(keyFileOut)
				.withCertOut(certFileOut)
				.withConfigFile(configFile)
				.withPasswordOut(keyPassphraseFile)
				.run();
	}

	/**
	 * Takes no key algorithm: the EC constants above force an ECDSA key on prime256v1. The private
	 * key is encrypted with the passphrase file, as in generatePkcs10CertAndEncryptedKey.
	 */
	@Override
	public void generatePkcs10CertAndEncryptedKeyWithEC(
			Path certFileOut,
			Path keyFileOut,
		  int validDays,
			String subjectName,
			Path configFile,
			Path keyPassphraseFile) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(keyFileOut);
		Preconditions.checkNotNull(keyPassphraseFile);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);

		LOGGER.debug("Generating SSL PKCS10 cert and key pair using ECDSA algorithm, encrypting the private key.");

		//Generate key pair and certificate
		openssl.pkcs10(true)
				.withKeyAlgorithm(EC_ALGORITHM)
				.withPKeyOpt(EC_CURVE_PARAM)
				.withX509()
				.withValidity(validDays)
				.withSubjectName(subjectName)
				.withKeyOut(keyFileOut)
				.withCertOut(certFileOut)
				.withConfigFile(configFile)
				.withPasswordOut(keyPassphraseFile)
				.run();
	}

	public void generatePkcs12FromCertAndKey(
			Path inputFile,
			Path inputKeyFile,
			Path outputFile,
			Path inputPasswordFile,
			Path outputPasswordFile,
			String alias) throws Exception
	{
		// Keeps the password that unlocks the input key apart from the one protecting the bundle.
		// When the two paths differ, Files.isSameFile consults the file system, so both files must
		// already exist or it throws an IOException.
		Preconditions.checkArgument(!Files.isSameFile(inputPasswordFile, outputPasswordFile));

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		// Exports the certificate and its key into one PKCS#12 file under the alias. The input
		// password file unlocks the key; the output password file protects the bundle.
		openssl.pkcs12()
				.withExport()
				.withInputFile(inputFile)
				.withOutputFile(outputFile)
				.withPasswordIn(inputPasswordFile)
				.withInputKeyFile(inputKeyFile)
				.withAlias(alias)
				.withPasswordOut(outputPasswordFile)
				.run();
	}

	/**
	 * Copies the PKCS#12 entry named by alias into the destination keystore with keytool's
	 * keystore import. All passwords are given as files. Its srcKeystore is normally the output of
	 * generatePkcs12FromCertAndKey. No arguments are checked here.
	 */
	public void importPkcs12WithCertAndKeyIntoKeystore(
			Path destStorePassFile,
			Path destKeyPassFile,
			Path destKeystore,
			Path srcKeystore,
			Path srcStorePassFile,
			String alias) throws Exception
	{
		KeytoolCommand importCommand = new KeytoolCommand.Builder(m_keytoolPath)
				.addImportKeystore()
				.addDestStorepass(destStorePassFile)
				.addDestKeypass(destKeyPassFile)
				.addDestKeystore(destKeystore)
				.addSrcKeystore(srcKeystore)
				.addSrcStoreType("PKCS12")
				.addSrcStorepass(srcStorePassFile)
				.addAlias(alias)
				.build();

		importCommand.run();
	}


	/**
	 * Rewrites a PEM certificate as DER, the form importDERCertIntoJavaKeystore reads.
	 */
	public void convertPkcs10CertFromPEMToDER(Path certFileIn, Path certFileOut) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(certFileOut);
		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Converting PKCS10 SSL cert to DER format.");
		openssl.x509()
				.withInputFile(certFileIn)
				.withOutputFile(certFileOut)
				.withOutFormat("der")
				.run();
	}

	/**
	 * Replaces or adds a single certificate under certAlias in three separate keytool runs: an
	 * existence check, an optional delete, then the import. The delete comes first because keytool
	 * will not import over an alias that already exists.
	 */
	public void importDERCertIntoJavaKeystore(
			Path certFileIn,
			String certAlias,
			Path keystoreFile,
			String keystorePassword) throws Exception
	{
		Preconditions.checkNotNull(certFileIn);
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(certAlias),
				"certAlias must not be null or empty.");
		Preconditions.checkNotNull(keystoreFile);
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(keystorePassword),
				"keystorePassword must not be null or empty.");

		// Check if there is an existing certificate in the keystore
		// If so, delete it before importing the new one.
		if (isCertInJavaKeystore(certAlias, keystoreFile, keystorePassword))
		{
			LOGGER.debug("Found existing cert. Deleting...");
			deleteExistingCertFromJavaKeystore(certAlias, keystoreFile, keystorePassword);
		}
		else
		{
			LOGGER.debug("No existing cert found.");
		}

		// Import the new certificate into the specified keystore file
		LOGGER.debug(String.format("Importing new cert with alias %s to keystore...", certAlias));
		// The noprompt option stops keytool from asking whether to trust the certificate. The
		// store password is passed as a plain string, not a file.
		KeytoolCommand importCommand = new KeytoolCommand.Builder(m_keytoolPath)
				.addImport()
				.addNoPrompt()
				.addAlias(certAlias) 									// Specify an alias
				.addKeystore(keystoreFile) 						// Specify keystore to import into
				.addFile(certFileIn) 								// Specify file to import
				.addStorepass(keystorePassword)
				.build();

		importCommand.run();
	}

	/**
	 * Finds the answer from whether the keytool list run succeeds, not from its output. A normal
	 * return means present; any KeytoolErrorException, whatever its cause, yields false. Other
	 * exceptions propagate to the caller.
	 */
	public boolean isCertInJavaKeystore(
			String certAlias,
			Path keystoreFile,
			String keystorePassword) throws Exception
	{
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(certAlias),
				"certAlias must not be null or empty.");
		Preconditions.checkNotNull(keystoreFile);
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(keystorePassword),
				"keystorePassword must not be null or empty.");

		LOGGER.debug(String.format(
				"Checking for existence of cert with alias %s in keystore %s",
				certAlias,
				keystoreFile.toAbsolutePath().toString()));

		// Build the keytool --list command
		KeytoolCommand existenceCheck = new KeytoolCommand.Builder(m_keytoolPath)
				.addList()
				.addNoPrompt()
				.addAlias(certAlias) 									// Specify an alias
				.addKeystore(keystoreFile) 						// Specify keystore to query
				.addStorepass(keystorePassword)
				.build();
		boolean exists = true;
		try
		{
			existenceCheck.run();
		}
		catch (KeytoolCommand.KeytoolErrorException e)
		{
			exists = false;
		}

		return exists;
	}

	/**
	 * Runs keytool's delete for the alias. importDERCertIntoJavaKeystore calls this only after
	 * isCertInJavaKeystore returned true.
	 */
	public void deleteExistingCertFromJavaKeystore(
			String certAlias,
			Path keystoreFile,
			String keystorePassword) throws Exception
	{
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(certAlias),
				"certAlias must not be null or empty.");
		Preconditions.checkNotNull(keystoreFile);
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(keystorePassword),
				"keystorePassword must not be null or empty.");

		LOGGER.debug(String.format(
				"Deleting cert with alias %s from keystore %s",
				certAlias,
				keystoreFile.toAbsolutePath().toString()));

		KeytoolCommand deleteExisting = new KeytoolCommand.Builder(m_keytoolPath)
				.addDelete()
				.addNoPrompt()
				.addAlias(certAlias)
				.addKeystore(keystoreFile)
				.addStorepass(keystorePassword)
				.build();

		deleteExisting.run();
	}

	/**
	 * Loads the whole keystore in process with the password and returns the entry at certAlias.
	 * KeyStore.getCertificate gives null for an unknown alias, so null is returned then. A
	 * non-X.509 entry fails the cast. Nothing is checked first, so a null password fails on
	 * toCharArray.
	 */
	public X509Certificate readCertFromKeystore(
			String certAlias,
			String keystoreType,
			Path keystoreFile,
			String keystorePassword)
		throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance(keystoreType);
		try (FileInputStream fileInputStream = new FileInputStream(keystoreFile.toString()))
		{
			keyStore.load(fileInputStream, keystorePassword.toCharArray());
			Certificate certificate = keyStore.getCertificate(certAlias);
			return (X509Certificate) certificate;
		}
	}

	/**
	 * Loading with a null stream makes an empty keystore, and storing it creates or truncates
	 * keystoreFile. The returned KeyStore is the same in-memory object; entries added to it later
	 * reach disk only if it is stored again.
	 */
	public KeyStore createEmptyKeystoreFile(
		String keystoreType,
		Path keystoreFile,
		String keystorePassword) throws Exception
	{
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(keystoreType),
				"keystoreType must not be null or empty.");
		Preconditions.checkNotNull(keystoreFile);
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(keystorePassword),
				"keystorePassword must not be null or empty.");

		KeyStore keystore = KeyStore.getInstance(keystoreType);
		Preconditions.checkNotNull(keystore);
		keystore.load(null, keystorePassword.toCharArray());

		try (FileOutputStream fileOutputStream = new FileOutputStream(keystoreFile.toFile()))
		{
			keystore.store(fileOutputStream, keystorePassword.toCharArray());
		}

		return keystore;
	}
}
