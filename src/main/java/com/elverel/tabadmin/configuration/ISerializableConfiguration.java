package com.elverel.tabadmin.configuration;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.io.Writer;

/**
 * Something that knows how to write itself out to a config file.
 */
public interface ISerializableConfiguration
{
    /**
     * @param writer an open {@link Writer} to serialize to
     */
    void write(Writer writer, IConfigurationCryptoProvider cryptoProvider);
}
