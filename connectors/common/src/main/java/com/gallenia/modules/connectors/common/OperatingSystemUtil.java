/*
 * Picks platform-specific names and paths for connectors from the os.name system property after
 * lowercasing it. Only a name exactly equal to "linux" or one starting with "windows" is accepted.
 * Any other name throws RuntimeException, and a missing property throws IllegalStateException.
 * Each method repeats this check on its own.
 */
package com.gallenia.modules.connectors.common;

import java.io.File;

public class OperatingSystemUtil
{
	/**
	 * Both supported systems get the same working-directory name, so the OS check only rejects
	 * unsupported platforms.
	 */
	public static String getKafkaPreInstalledInvocationGridWorkingDirectory()
	{
		String os = System.getProperty( "os.name" );
		if(null != os)
		{
			os = os.toLowerCase();
			// Linux must match exactly, while Windows is matched by prefix because its os.name
			// values carry a version, as in "windows 10".
			if(os.equals("linux"))
			{
				return "Scaleout.Modules.KafkaConnector";
			}
			else if(os.startsWith("windows"))
			{
				return "Scaleout.Modules.KafkaConnector";
			}
			else
			{
				throw new RuntimeException("Unsupported OS: " + os);
			}
		}
		else
		{
			throw new IllegalStateException(
					"OS not found. (System.getProperty(os.name) returned null. Expected Windows<extra> or Linux<extra>)" );
		}
	}

    /**
     * Same scheme as the Kafka method: one directory name for both systems, with the check only
     * rejecting other platforms.
     */
    public static String getSqsPreInstalledInvocationGridWorkingDirectory() {
        String os = System.getProperty( "os.name" );
        if(null != os) {
            os = os.toLowerCase();
            if(os.equals("linux")) {
                return "Scaleout.Modules.SqsConnector";
            } else if(os.startsWith("windows")) {
                return "Scaleout.Modules.SqsConnector";
            } else {
                throw new RuntimeException("Unsupported OS: " + os);
            }
        } else {
            throw new IllegalStateException(
                    "OS not found. (System.getProperty(os.name) returned null. Expected Windows<extra> or Linux<extra>)" );
        }
    }

	/**
	 * Gives the Java launcher's file name, which carries the .exe suffix only on Windows.
	 */
	public static String getRuntimeBinary()
	{
		String os = System.getProperty( "os.name" );
		if (null != os)
		{
			os = os.toLowerCase();
			if (os.equals("linux"))
			{
				return "java";
			}
			else if (os.startsWith("windows"))
			{
				return "java.exe";
			}
			else
			{
				throw new RuntimeException( "Unsupported OS: " + os );
			}
		}
		else
		{
			throw new IllegalStateException( "OS not found. (System.getProperty(os.name) returned null. Expected Windows<extra> or Linux<extra>)" );
		}
	}

	/**
	 * Inserts the given directory unchecked between a fixed base folder and log4j2.xml, using the
	 * platform's separator. For example, "X" on Linux gives
	 * /usr/share/scaleout/preinstalled-ig/X/log4j2.xml.
	 */
	public static String getLog4jConfigurationFilePath(String connectorWorkingDirectory)
	{
		String os = System.getProperty("os.name");
		if (os != null)
		{
			os = os.toLowerCase();
			if (os.equals("linux"))
			{
				return "/usr/share/scaleout/preinstalled-ig/" + connectorWorkingDirectory + "/log4j2.xml";
			}
			else if (os.startsWith("windows"))
			{
				return "C:\\ProgramData\\ScaleOut Software\\PreinstalledIG\\" + connectorWorkingDirectory + "\\log4j2.xml";
			}
			else
			{
				throw new RuntimeException("Unsupported OS: " + os);
			}
		}
		else
		{
			throw new IllegalStateException("OS not found. (System.getProperty(os.name) returned null. Expected Windows<extra> or Linux<extra>)");
		}
	}

    /**
     * Joins java.io.tmpdir and jaas.config with the platform file separator; both branches build
     * the same path.
     */
    public static String getJaasFileLocation() {
        String os = System.getProperty("os.name");
        if(os != null) {
            os = os.toLowerCase();
            if(os.equals("linux")) {
                return System.getProperty("java.io.tmpdir") + File.separator + "jaas.config";
            } else if(os.startsWith("windows")) {
                return System.getProperty("java.io.tmpdir") + File.separator + "jaas.config";
            } else {
                throw new RuntimeException("Unsupported OS: " + os);
            }
        } else {
            throw new IllegalStateException("OS not found. (System.getProperty(os.name) returned null. Expected Windows<extra> or Linux<extra>)");
        }
    }

}
