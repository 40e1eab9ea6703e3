/*
 * Wraps the openssl executable for a small certificate-authority flow: create a key and
 * certificate signing request, sign the request with a CA certificate and key, and convert keys to
 * PKCS#8. Each method builds a new OpenSslWrapper from the stored path and runs one command, so no
 * state passes between calls. The CSR written by the request methods becomes csrFileIn for the
 * signing methods. Variants differ in whether the new key or the CA key is passphrase-protected
 * and whether a subjectAltName is added.
 */
package com.elverel.tabadmin.certmanager;

import com.google.common.base.Preconditions;
import com.vallalor.certificates.OpenSslWrapper;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.ServiceEnvironment;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSslUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenSslUtils.class);
	private final Path m_openSslPath;

	public OpenSslUtils(ServiceEnvironment serviceEnvironment)
	{
		this(CertPathResolver.getOpenSSLPath(serviceEnvironment));
	}

	public OpenSslUtils(EnvironmentManifest manifest)
	{
		this(CertPathResolver.getOpenSSLPath(manifest));
	}

	public OpenSslUtils(Path openSslPath)
	{
		m_openSslPath = openSslPath;
	}

	/**
	 * Writes a new key and a signing request rather than a certificate. The key is encrypted with
	 * the passphrase in keyPassphraseFile, so that file is null-checked along with both outputs.
	 */
	public void generateCertSignRequestAndEncryptedKey(
		Path csrFileOut,
		Path keyFileOut,
		String keyAlgorithm,
		String subjectName,
		Path configFile,
		Path keyPassphraseFile) throws Exception
	{
		Preconditions.checkNotNull(csrFileOut);
		Preconditions.checkNotNull(keyFileOut);
		Preconditions.checkNotNull(keyPassphraseFile);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Generating SSL CSR and key pair, encrypting the private key.");

		openssl.csr()
			.withKeyAlgorithm(keyAlgorithm)
			.withCsrOut(csrFileOut)
			.withKeyOut(keyFileOut)
			.withSubjectName(subjectName)
			.withPasswordOut(keyPassphraseFile)
			.withConfigFile(configFile)
			.run();
	}

	/**
	 * Same request as the encrypted variant, but withNoEncryption writes the key in the clear and
	 * no passphrase file is needed.
	 */
	public void generateCertSignRequestAndUnencryptedKey(
			Path csrFileOut,
			Path keyFileOut,
			String keyAlgorithm,
			String subjectName,
			Path configFile) throws Exception
	{
		Preconditions.checkNotNull(csrFileOut);
		Preconditions.checkNotNull(keyFileOut);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Generating SSL CSR and key pair.");

		openssl.csr()
				.withKeyAlgorithm(keyAlgorithm)
				.withCsrOut(csrFileOut)
				.withKeyOut(keyFileOut)
				.withSubjectName(subjectName)
				.withConfigFile(configFile)
				.withNoEncryption()
				.run();
	}

	/**
	 * Adds the caller's subjectAltName string to the request as an extension; otherwise identical
	 * to generateCertSignRequestAndUnencryptedKey.
	 */
	public void generateCertSignRequestAndUnencryptedKeyWithSAN(
			Path csrFileOut,
			Path keyFileOut,
			String keyAlgorithm,
			String subjectName,
			String subjectAltName,
			Path configFile) throws Exception
	{
		Preconditions.checkNotNull(csrFileOut);
		Preconditions.checkNotNull(keyFileOut);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Generating SSL CSR and key pair.");

		openssl.csr()
				.withKeyAlgorithm(keyAlgorithm)
				.withCsrOut(csrFileOut)
				.withKeyOut(keyFileOut)
				.withSubjectName(subjectName)
				.withExtension("subjectAltName", subjectAltName)
				.withConfigFile(configFile)
				.withNoEncryption()
				.run();
	}

	/**
	 * Signs the CSR with the CA certificate and key using a SHA-256 digest. caPassphraseFile
	 * unlocks the encrypted CA key. serialId becomes the certificate serial, which should differ
	 * for each certificate a CA issues. caKeyFile and the passphrase file are not null-checked
	 * here.
	 */
	public void generateCertWithEncryptedRootKey(
			Path certFileOut,
			Path csrFileIn,
			Path caCertFile,
			Path caKeyFile,
			Path caPassphraseFile,
			int validDays,
			int serialId) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(csrFileIn);
		Preconditions.checkNotNull(caCertFile);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Signing CSR, with encrypted root ca.");

		openssl.x509()
				.withRequest()
				.withCA(caCertFile)
				.withCAKey(caKeyFile)
				.withValidity(validDays)
				.withSerialId(serialId)
				.withSha256()
				.withCaKeyPassword(caPassphraseFile)
				.withInputFile(csrFileIn)
				.withOutputFile(certFileOut)
				.run();
	}

	/**
	 * Same signing as generateCertWithEncryptedRootKey, without a CA key passphrase, so caKeyFile
	 * must hold an unencrypted key.
	 */
	public void generateCertWithUnencryptedRootKey(
			Path certFileOut,
			Path csrFileIn,
			Path caCertFile,
			Path caKeyFile,
			int validDays,
			int serialId) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(csrFileIn);
		Preconditions.checkNotNull(caCertFile);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Signing CSR, with unencrypted root ca.");

		openssl.x509()
				.withRequest()
				.withCA(caCertFile)
				.withCAKey(caKeyFile)
				.withValidity(validDays)
				.withSerialId(serialId)
				.withSha256()
				.withInputFile(csrFileIn)
				.withOutputFile(certFileOut)
				.run();
	}

	/**
	 * Also applies extensions read from the named section of extFilePath to the signed
	 * certificate. Neither extFilePath nor section is checked here.
	 */
	public void generateCertWithUnencryptedRootKeyWithSAN(
			Path certFileOut,
			Path csrFileIn,
			Path caCertFile,
			Path caKeyFile,
			int validDays,
			int serialId,
			Path extFilePath,
			String section) throws Exception
	{
		Preconditions.checkNotNull(certFileOut);
		Preconditions.checkNotNull(csrFileIn);
		Preconditions.checkNotNull(caCertFile);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Signing CSR, with unencrypted root ca.");

		openssl.x509()
				.withRequest()
				.withCA(caCertFile)
				.withCAKey(caKeyFile)
				.withValidity(validDays)
				.withSerialId(serialId)
				.withSha256()
				.withInputFile(csrFileIn)
				.withOutputFile(certFileOut)
				.withExtFile(extFilePath)
				.withExtensions(section)
				.run();
	}

	/**
	 * Rewrites a key in PKCS#8 form with no encryption. No input passphrase is given, so the input
	 * key must itself be unencrypted, such as one from the unencrypted CSR methods.
	 */
	public void convertUnencryptedKeyToPkcs8(Path inputFile, Path outputFile) throws Exception
	{
		Preconditions.checkNotNull(inputFile);
		Preconditions.checkNotNull(outputFile);

		OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
		LOGGER.debug("Convert unencrypted key to pkcs8.");

		openssl.convertKeyToPkcs8()
				.withKeyIn(inputFile)
				.withKeyOut(outputFile)
				.withNoEncryption()
				.run();
	}
}
