/*
 * Owns one native Windows handle for use in try-with-resources. The constructor rejects null,
 * getHandle fails once the handle is closed, and close releases the handle at most once.
 */
package com.elverel.security.windows;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCloseableHandle implements AutoCloseable
{
	private static Logger s_logger = LoggerFactory.getLogger(AutoCloseableHandle.class);
	private WinNT.HANDLE m_handle;
	
	public AutoCloseableHandle(WinNT.HANDLE handle)
	{
		if (null == handle)
		{
			throw new NullArgumentException("handle");
		}
		this.m_handle = handle;
	}
	
	public WinNT.HANDLE getHandle()
	{
		if(null == m_handle)
		{
			throw new IllegalStateException("handle already closed");
		}
		
		return this.m_handle;
	}

	@Override
	public void close()
	{
		// The handle is cleared even when CloseHandle fails, so repeated close calls do nothing;
		// an invalid-handle failure is not logged.
		if(null != m_handle)
		{
			if (!Kernel32.INSTANCE.CloseHandle(m_handle))
			{
				if (Native.getLastError() != WinError.ERROR_INVALID_HANDLE)
				{
					s_logger.warn("Failed to close handle with error " + Kernel32.INSTANCE.GetLastError());
				}
			}
			
			m_handle = null;
		}
	}
}
