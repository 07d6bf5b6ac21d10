// Stand-in for the PLM platform: answers the one MQL form the project sends,
// "print prog NAME select property[P].value ... dump", from programs held in memory.
package com.matrixone.apps.domain.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class MqlUtil
{
	/** Program name to its properties; the example and the tests put their programs here. */
	public static final Map<String, Map<String, String>> PROGRAMS = new ConcurrentHashMap<>();

	private static final Pattern PROPERTY_VALUE = Pattern.compile("property\\[(.+)\\]\\.value");

	/**
	 * Any other command throws here, where the platform would run it against its database.
	 */
	public static String mqlCommand(final Context context, final String command, final boolean history, final String[] args) throws FrameworkException
	{
		String myCommand = command;
		for (int i = args.length; i >= 1; --i)
			myCommand = myCommand.replace("$" + i, args[i - 1]);
		final String[] myWords = myCommand.trim().split("\\s+");
		if (myWords.length < 5 || !"print".equals(myWords[0]) || !"prog".equals(myWords[1]) || !"select".equals(myWords[3]) || !"dump".equals(myWords[myWords.length - 1]))
			throw new FrameworkException("Unsupported command: " + myCommand);
		final Map<String, String> myProperties = PROGRAMS.get(myWords[2]);
		if (myProperties == null)
			throw new FrameworkException("Program '" + myWords[2] + "' does not exist");
		final StringBuilder myResult = new StringBuilder();
		for (int i = 4; i < myWords.length - 1; ++i)
		{
			final Matcher mySelect = PROPERTY_VALUE.matcher(myWords[i]);
			if (!mySelect.matches())
				throw new FrameworkException("Unsupported selectable: " + myWords[i]);
			if (i > 4)
				myResult.append(',');
			myResult.append(myProperties.getOrDefault(mySelect.group(1), ""));
		}
		return myResult.toString();
	}
}
