package com.elverel.service;

/**
 * Returns the service manager with no platform specific implementation
 */
public final class NoOpServiceManager implements IServiceManager
{
	/**
	 * Every operation here is a no-op, so callers must not rely on any side effect.
	 */
	@Override
	public void enable()
	{
	}

	@Override
	public void disable()
	{
	}

	@Override
	public void restart()
	{
	}

	@Override
	public void install()
	{
	}

	@Override
	public void install(String username, String password, boolean enableService)
	{		
	}
	
	@Override
	public Runnable getRollbackInstallAction(String username, String password, boolean enableService)
	{
		return new Runnable() {
			@Override
			public void run() {}
		};
	}
	
	public void install(String username, String password, boolean productionLevelServiceReliability, boolean startServiceAfterInstall)
	{
	}

	@Override
	public void uninstall()
	{
	}

	/**
	 * Reports the service as never running but always installed, so install steps are skipped
	 * while start and stop checks see it as down.
	 */
	@Override
	public boolean isRunning()
	{
		// The server will never be available as managed service
		return false;
	}

	@Override
	public boolean isInstalled()
	{
		return true;
	}
}
