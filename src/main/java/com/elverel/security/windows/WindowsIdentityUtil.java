/*
 * Splits a Windows account string into domain and user name, preferring the backslash form over
 * the at-sign form and otherwise using the given default domain.
 */
package com.elverel.security.windows;

import com.google.common.base.Preconditions;
import com.elverel.domain.user.UserIdentity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WindowsIdentityUtil
{
	private static Logger s_logger = LoggerFactory.getLogger(WindowsIdentityUtil.class);
	
	private WindowsIdentityUtil()
	{		
	}
	
	public static UserIdentity splitUsernameDomainString(String possiblyQualifiedUsername, String defaultDomainName)
	{
		Preconditions.checkNotNull(possiblyQualifiedUsername, "Username is required");

		String userName = possiblyQualifiedUsername;
		String domainName = defaultDomainName;
		int index = 0;
		
		if((index = possiblyQualifiedUsername.indexOf('\\')) >= 0)
		{
			userName = possiblyQualifiedUsername.substring(index+1);
			domainName = possiblyQualifiedUsername.substring(0, index);
		} else if ((index = possiblyQualifiedUsername.lastIndexOf('@')) >= 0)
		{
			userName = possiblyQualifiedUsername.substring(0, index);
			domainName = possiblyQualifiedUsername.substring(index+1);
		}
		
		return new UserIdentity("", domainName, userName);
	}
}
