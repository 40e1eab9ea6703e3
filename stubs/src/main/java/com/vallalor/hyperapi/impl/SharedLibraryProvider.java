// Stand-in for SharedLibraryProvider of the data engine's API (com.vallalor.hyperapi, native
// library "hyperapi"), which is not part of this build.
package com.vallalor.hyperapi.impl;

/**
 * Names the shared library that the API's native calls go to.
 */
public interface SharedLibraryProvider
{
    /**
     * Returns the library's base name, without platform prefix or suffix.
     */
    String getSharedLibraryBaseName();
}
