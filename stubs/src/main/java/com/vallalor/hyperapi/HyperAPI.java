// Stand-in for HyperAPI, the native bindings of the data engine's API (com.vallalor.hyperapi over
// the "hyperapi" shared library). The data engine and its library are not part of this build:
// every call throws HyperException.
package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.vallalor.hyperapi.impl.HyperAPISharedLibraryProvider;

/**
 * The native calls of the data engine's API. The shared library is not available here, so each
 * call throws {@link HyperException}.
 */
final class HyperAPI
{
    private HyperAPI()
    {
    }

    /**
     * Returns the error every call reports: the shared library is not available.
     */
    static HyperException notAvailable(String call)
    {
        return new HyperException("The data engine API library '"
                + new HyperAPISharedLibraryProvider().getSharedLibraryBaseName()
                + "' is not available, so " + call + " cannot run.",
                "The data engine is not part of this installation.", null, new HyperException.ContextId(0));
    }

    static Pointer hyper_rowset_get_table_definition(Pointer rowset)
    {
        throw notAvailable("hyper_rowset_get_table_definition");
    }

    static long hyper_rowset_get_affected_row_count(Pointer rowset)
    {
        throw notAvailable("hyper_rowset_get_affected_row_count");
    }

    static Pointer hyper_rowset_get_next_chunk(Pointer rowset, PointerByReference chunk)
    {
        throw notAvailable("hyper_rowset_get_next_chunk");
    }

    static void hyper_close_rowset(Pointer rowset)
    {
        throw notAvailable("hyper_close_rowset");
    }

    static Pointer hyper_rowset_chunk_field_values(Pointer chunk, LongByReference columnCount, LongByReference rowCount,
            PointerByReference values, PointerByReference valueSizes, PointerByReference nullFlags)
    {
        throw notAvailable("hyper_rowset_chunk_field_values");
    }

    static void hyper_destroy_rowset_chunk(Pointer chunk)
    {
        throw notAvailable("hyper_destroy_rowset_chunk");
    }
}
