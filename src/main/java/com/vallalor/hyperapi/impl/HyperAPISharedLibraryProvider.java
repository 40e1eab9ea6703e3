package com.vallalor.hyperapi.impl;

/**
 * Provides the name of the HyperAPI shared library.
 */
public class HyperAPISharedLibraryProvider implements SharedLibraryProvider {

    /**
     * Base name only; any platform prefix or suffix is added elsewhere.
     */
    @Override
    public String getSharedLibraryBaseName() {
        return "hyperapi";
    }

}
