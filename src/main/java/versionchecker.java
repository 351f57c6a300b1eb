/*
 * Prints the running Java's version as its last line. InstallScript.ComputeJavaInstallability
 * runs it as 'java versionchecker' in $V(commonfiles) and compares that line with its minimum.
 */
public class versionchecker
{
    public static void main(String[] args)
    {
	System.out.println(System.getProperty("java.version"));
    }
}
