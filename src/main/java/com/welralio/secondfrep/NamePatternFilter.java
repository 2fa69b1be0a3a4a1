/*
 * Accepts file names that start with a given prefix and whose remaining text matches a pattern in
 * full.
 */
package com.welralio.secondfrep;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public final class NamePatternFilter implements FilenameFilter
{
	public final String prefix;
	public final Pattern pattern;

	public NamePatternFilter(String prefix, Pattern pattern)
	{
		this.prefix = prefix;
		this.pattern = pattern;
	}

	@Override
	public final boolean accept(File parent, String name)
	{
		boolean matches = false;
		if (name != null && name.startsWith(prefix))
		{
			// A name equal to the prefix leaves nothing to match, so it is rejected.
			if (name.length() == prefix.length())
			{
				return false;
			}

			name = name.substring(prefix.length());
			// matches() needs the whole rest to match; with prefix "img", the name "img12" tests
			// "12".
			matches = pattern.matcher(name).matches();
		}

		return matches;
	}
}
