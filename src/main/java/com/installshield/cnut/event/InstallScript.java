/*
 * Supplies the custom event handlers of an installer wizard: privilege-check error reports,
 * UI-mode detection, a Java version check, running external commands such as a Perl build or a
 * console Java installer, backing up and merging a preferences file, and removing a bundled JVM
 * directory. The many on... handlers are thin entry points that pass their context on to shared
 * helpers. Errors go through displayFatalError, which shows and logs them when a wizard context is
 * present and otherwise queues them in static vectors until onExecutingDisplayDeferredErrors
 * replays them. State is shared through static fields and JVM system properties (install.mode,
 * install.java, errorsLogged), so handler order matters: onExecutingSetTTYDisplay must run before
 * a console command can echo output or ask the user, and the preference backup must exist before
 * upgradePrefs can merge it.
 */
package com.installshield.cnut.event;

import com.installshield.event.ISContext;
import com.installshield.event.product.ComponentInstallContext;
import com.installshield.event.product.ComponentReplaceContext;
import com.installshield.event.product.ProductInstallContext;
import com.installshield.event.product.ProductReplaceContext;
import com.installshield.event.wizard.WizardActionContext;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.exitcode.ExitCodeService;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.log.LogService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class InstallScript
{
    /**
     * Encoded as major*10000 + minor*100 + update, the same form ComputeJavaInstallability builds
     * from a version string; e.g. 1.4.2 gives 10000 + 400 + 2 = 10402, and any installed version
     * scoring below this is flagged for Java installation.
     */
    static int minimumSupportedJavaVersion = 10402;
    String szFailedInstalls = "";
    /**
     * Static queue of fatal error titles; deferFatalError appends here and to
     * deferredErrorMessages in the same call, so index i in both vectors forms one title/message
     * pair until onExecutingDisplayDeferredErrors clears them.
     */
    static Vector deferredErrorTitles = new Vector();
    static Vector deferredErrorMessages = new Vector();
    /**
     * Console used to echo command output and read user answers; it stays null until
     * onExecutingSetTTYDisplay runs under a console UI, and while it is null
     * runInteractiveConsoleCommand prints nothing and sends no answers.
     */
    static TTYDisplay ttyDisp = null;
    
    /**
     * Shows a message in the form the current UI supports and, for errors only, also logs it and
     * marks the install as failed. Under a UI that is neither GUI nor console nothing is shown,
     * but an error is still logged and the exit code still set.
     */
    public void displayMessage(String title, String msg, int msgtype, WizardActionContext context)
    {
	WizardUI wizardUI = context.getWizardUI();

	/* If running in GUI mode, show a message dialog. */
	if (wizardUI instanceof AWTWizardUI)
	{
	    // A null parent centers the dialog on screen; msgtype is one of the JOptionPane message
	    // constants and picks the icon.
	    JOptionPane.showMessageDialog(null, msg, title, msgtype);
	}

	/* If running in console mode, just print to the console. */
	else if (wizardUI instanceof ConsoleWizardUI)
	{
	    TTYDisplay tty = ((ConsoleWizardUI)context.getWizardUI()).getTTY();
	    // Blank lines before and after set the message apart from the surrounding console output.
	    tty.printLine();
	    tty.printLine(title + ": " + msg);
	    tty.printLine();
	}

	/* If this is an error message, log it and set the install's exit code to failure. */
	if (msgtype == JOptionPane.ERROR_MESSAGE)
	{
	    // If either service lookup throws a ServiceException, the rest of this block is skipped
	    // without notice, so the error is then neither logged nor reflected in the exit code.
	    try
	    {
		ExitCodeService exitCodeService = (ExitCodeService)context.getService("exitCodeService");
		LogService log = (LogService) context.getService("logService"); 
		log.writeToOutput(title + ": " + msg);
		// Publishes the resolved $V(error) value as a JVM-wide property so later code can see that
		// errors were logged.
		System.setProperty("errorsLogged", context.resolveString("$V(error)"));
		exitCodeService.setExitCode(2002);
	    }
	    catch (ServiceException e)
	    {
	    }
	}
    }

    /**
     * Routes a fatal error either to immediate display or to the deferred queue. Callers without a
     * wizard context, such as installPerlLib, javaConsoleInstallation and upgradePrefs, pass null,
     * so their failures surface only when onExecutingDisplayDeferredErrors is later given a
     * context.
     */
    public void displayFatalError(String title, String msg, WizardActionContext context)
    {
	/* If we have a context, display the given fatal error. */
	if (context != null)
	{
	    displayMessage(title, msg, JOptionPane.ERROR_MESSAGE, context);
	}

	/* If we have no context, simply defer the error report till a later time when we do have a context. */
	else
	{
	    deferFatalError(title, msg);
	}
    }

    public void displayInsufficientWindowsPrivilegesError(WizardActionContext context)
    {
	displayFatalError("Insufficient system privileges", "You must be an Administrator of this system to install or uninstall the software.\nPlease login as an administrator and try again.", context);
    }

    public void displayInsufficientLinuxPrivilegesError(WizardActionContext context)
    {
	displayFatalError("Insufficient system privileges", "You must be root to install or uninstall the software.\nPlease login as root and try again.", context);
    }

    // LINUX INSTALL ROOT CHECK
    public void onExecutingLinuxInstallRootCheck(WizardActionContext context)
    {
	// No privilege test happens here: calling this handler always reports the error, and the same
	// holds for the other three check handlers below.
	displayInsufficientLinuxPrivilegesError(context);
    }

    // WINDOWS INSTALL ADMIN CHECK
    public void onExecutingWindowsInstallAdminCheck(WizardActionContext context)
    {
	displayInsufficientWindowsPrivilegesError(context);
    }

    // LINUX UNINSTALL ROOT CHECK
    public void onExecutingLinuxUninstallRootCheck(WizardActionContext context)
    {
	displayInsufficientLinuxPrivilegesError(context);
    }

    // WINDOWS UNINSTALL ADMIN CHECK
    public void onExecutingWindowsUninstallAdminCheck(WizardActionContext context)
    {
	displayInsufficientWindowsPrivilegesError(context);
    }

    /**
     * Builds and installs the Perl package directory perlLib under $V(PerlLib) in two external
     * steps: generating a Makefile with 'perl Makefile.PL -n', then running an install target.
     * Only the second step's exit code is returned, and a launch failure in either step is queued
     * as a deferred error because no context is passed.
     */
    public int installPerlLib(String perlLib, boolean noMake, ISContext context)
    {
	String cmds[];

	String libDirPath = context.resolveString("$V(PerlLib)") + File.separator + perlLib;
	File libDir = new File(libDirPath);
	context.resolveString("$N(" + libDirPath + ")");
	
	/* Generate the Makefile for the perl package. */
	cmds = new String[3];
	cmds[0] = "perl";
	cmds[1] = "Makefile.PL";
	cmds[2] = "-n";

	runSimpleCommand(cmds, libDir, null);

	/* Run the Makefile. */
	cmds = new String[2];
	// By default the install step runs the nmake program stored in the PerlLib directory; when
	// noMake is false it is replaced by 'make' invoked by bare name.
	cmds[0] = context.resolveString("$V(PerlLib)") + File.separator + "nmake";
	cmds[1] = "install";

	if (!noMake)
	    cmds[0] = "make";
	
	return runSimpleCommand(cmds, libDir, null);
    }

    /**
     * Runs a command to completion without interaction, discarding its output, and returns its
     * exit code, or -1 if it could not be run.
     */
    public int runSimpleCommand(String[] cmds, File workDir, WizardActionContext context)
    {
	return runCommand(cmds, workDir, context);
    }

    /**
     * Runs a native command that may ask questions, echoing its output to ttyDisp and answering
     * from the user. prompts[i] is the prefix of an output line that signals question i, and
     * anwsers[i] lists the replies accepted for it. Returns the exit code, or -1 when launching or
     * reading fails, in which case a fatal error is raised through context.
     */
    public int runInteractiveConsoleCommand(String[] cmds, File workDir, WizardActionContext context, String[] prompts, String[][] anwsers)
    {
	String line;
	int result = -1;
	String answer = null;
	Process process = null;
	OutputStream os = null;
	InputStream is = null;
	OutputStreamWriter osw = null;
	InputStreamReader isr = null;
	BufferedWriter bw = null;
	BufferedReader br = null;

	try
	{
	    /* Fork the Runtime shell and executes the command. */
	    // Error output is merged into standard output, so a command that writes much of it cannot
	    // block on a full pipe while standard output is being read.
	    process = new ProcessBuilder(cmds).directory(workDir).redirectErrorStream(true).start();

	    os  = process.getOutputStream();

	    is  = process.getInputStream();

	    osw = new OutputStreamWriter(os);
	    isr = new InputStreamReader(is);

	    bw  = new BufferedWriter(osw);
	    br  = new BufferedReader(isr);

	    /* Go through the list of expected prompts (from the native command lines). */
	    ALLPROMPTS:
	    for (int i = 0;i < prompts.length;i++)
	    {
		// get line from native output checking for the prompt
		while ((line = br.readLine()) != null)
		{
		    /* Listen and respond to the native output in console mode. */
		    if (ttyDisp != null)
			ttyDisp.printLine(line);

		    // Lines are read until one starts with the expected prompt; if the output ends first,
		    // the loop falls through and the user is still asked for an answer.
		    if (line.startsWith(prompts[i]))
			break;
		}

		/* Get a valid user answer if running in console mode. */
		while (ttyDisp != null)
		{
		    // Repeats until the user types an exact, case-sensitive match from anwsers[i],
		    // printing the prompt text again after each wrong entry. With no console set this loop
		    // is skipped, so nothing is written to the command's input.
		    answer = ttyDisp.prompt("");
		    // answer must match one of the valid answers in this list
		    for (int j = 0;j < anwsers[i].length;j++)
		    {
			if (answer.equals(anwsers[i][j]))
			{
			    bw.write(answer);
			    bw.newLine();
			    bw.flush();
			    // The labeled break ends the whole prompt loop, not just this prompt, so
			    // processing continues by echoing the remaining output below.
			    break ALLPROMPTS;
			}
		    }

		    ttyDisp.printLine(prompts[i]);
		}
	    }

	    // echo subsequent output from the command
	    while ((line = br.readLine()) != null)
	    {
		// The error output comes in this stream too, in the order it was written; waitFor is
		// called only after the stream is exhausted.
		if (ttyDisp != null)
		    ttyDisp.printLine(line);
	    }

	    /* Get the command execution result. */
	    result = process.waitFor();
	}

	/* Catch any thrown exceptions. */
	catch (Exception e)
	{
	    // result is always -1 at this point, since it is assigned only by the last statement of
	    // the try block; the command is rebuilt as one space-separated string for the message.
	    String commandStr = "";
	    for (int i = 0;i < cmds.length;i++)
		commandStr += cmds[i] + " ";

	    displayFatalError("Unexpected command execution error", "An error occurred while trying to execute the following command:\n" + commandStr + "\n" + "working directory: " + workDir.toString() + "\n" + "internal error message: " + e.getMessage() + "\n" + "result: " + result + "\n", context);
	}

	/* Make sure we close all opened streams/readers/writers. */
	try {
	    // Wrappers are closed before the raw streams; the first exception from any close skips the
	    // remaining closes and is ignored.
	    if (bw != null)
		bw.close();

	    if (br != null)
		br.close();

	    if (osw != null)
		osw.close();

	    if (isr != null)
		isr.close();

	    if (os != null)
		os.close();

	    if (is != null)
		is.close();

	} catch (Exception e) { }

	return result;
    }
    
    /**
     * Launches and handles errors the same way as runInteractiveConsoleCommand, but its output,
     * error output included, is read and discarded so the process can finish, and nothing is
     * written to its input. Returns the exit code, or -1 on failure.
     */
    public int runCommand(String[] cmds, File workDir, WizardActionContext context)
    {
	String line;
	int result = -1;
	Process process = null;
	OutputStream os = null;
	InputStream is = null;
	OutputStreamWriter osw = null;
	InputStreamReader isr = null;
	BufferedWriter bw = null;
	BufferedReader br = null;

	try
	{
	    /* Fork the Runtime shell and executes the command. */
	    // Error output is merged into standard output, so a command that writes much of it cannot
	    // block on a full pipe while standard output is being read.
	    process = new ProcessBuilder(cmds).directory(workDir).redirectErrorStream(true).start();

	    os  = process.getOutputStream();

	    is  = process.getInputStream();

	    osw = new OutputStreamWriter(os);
	    isr = new InputStreamReader(is);

	    bw  = new BufferedWriter(osw);
	    br  = new BufferedReader(isr);

	    // drain the command's output
	    while ((line = br.readLine()) != null)
	    {
	    }

	    /* Get the command execution result. */
	    result = process.waitFor();
	}

	/* Catch any thrown exceptions. */
	catch (Exception e)
	{
	    String commandStr = "";
	    for (int i = 0;i < cmds.length;i++)
		commandStr += cmds[i] + " ";

	    displayFatalError("Unexpected command execution error", "An error occurred while trying to execute the following command:\n" + commandStr + "\n" + "working directory: " + workDir.toString() + "\n" + "internal error message: " + e.getMessage() + "\n" + "result: " + result + "\n", context);
	}

	/* Make sure we close all opened streams/readers/writers. */
	try {
	    if (bw != null)
		bw.close();

	    if (br != null)
		br.close();

	    if (osw != null)
		osw.close();

	    if (isr != null)
		isr.close();

	    if (os != null)
		os.close();

	    if (is != null)
		is.close();

	} catch (Exception e) { }

	return result;
    }

    /**
     * Deletes a file or a whole directory tree depth first: subdirectories are emptied by
     * recursion before their own delete. Failures inside the tree are not reported; they show only
     * because the final delete of a non-empty directory returns false.
     */
    public boolean deleteDirectory(File file)
    {
	/* If this is a directory. */
	if (file.isDirectory())
	{
	    /* Get an array of all of its contents. */
	    File[] files = file.listFiles();

	    /* Delete all directories and files in the given directory. */
	    for (int i=0; i<files.length; i++)
	    {
		if (files[i].isDirectory())
		    deleteDirectory(files[i]);
		else
		    files[i].delete();
	    }
	}

	/* Delete the file or directory. */
	return file.delete();
    }
    
    // Use deferFatalError() to queue up a list of fatal error messages to display.
    // onExecutingDisplayDeferredErrors will be called at the last chance possible to display them.
    public void deferFatalError(String title, String msg)
    {
	// Both vectors are appended in one call, which keeps titles and messages index-aligned.
	deferredErrorTitles.add(title);
	deferredErrorMessages.add(msg);
    }

    // Redefine onExecutingDisplayDeferredErrors and put it in the last custom action for any of the custom actions
    // which might try to call deferFatalError() instead of displayFatalError().
    public void onExecutingDisplayDeferredErrors(WizardActionContext context)
    {
	// Replays queued errors in the order they were deferred, each through displayFatalError with
	// the given context.
	for (int i = 0;i < deferredErrorTitles.size();i++)
	    displayFatalError((String)(deferredErrorTitles.elementAt(i)), (String)(deferredErrorMessages.elementAt(i)), context);

	/* Free up the memory being used for the (now useless) error vectors. */
	deferredErrorTitles.clear();
	// Clearing both vectors stops the same errors from being shown again if this handler runs a
	// second time.
	deferredErrorMessages.clear();
    }

    // CHECK UI MODE
    public void onExecutingCheckUIModeInstall(WizardActionContext context)
    {
	checkUIMode(context);
    }

    public void onExecutingCheckUIModeUninstall(WizardActionContext context)
    {
	checkUIMode(context);
    }

    /**
     * Records the active UI kind as the install.mode system property for later steps: GUI for the
     * AWT UI, console for the console UI, and silent for any other UI, including none.
     */
    public void checkUIMode(WizardActionContext context)
    {
	WizardUI wizardUI = context.getWizardUI();

	/* If running in GUI mode. */
	if (wizardUI instanceof AWTWizardUI)
	    System.setProperty("install.mode", "GUI");

	/* If running in console mode. */
	else if (wizardUI instanceof ConsoleWizardUI)
	    System.setProperty("install.mode", "console");

	/* If running in silent mode. */
	else
	    System.setProperty("install.mode", "silent");
    }

    public void onInstalledLinuxJavaConsoleInstallation(ComponentInstallContext context)
    {
	javaConsoleInstallation(context);
    }

    /**
     * Runs the bundled self-extracting Java runtime installer from the install directory and
     * relays its license question to the console user, accepting only yes or no. No context is
     * passed, so a launch failure is deferred, and the user can answer only if
     * onExecutingSetTTYDisplay ran earlier.
     */
    public void javaConsoleInstallation(ISContext context)
    {
	// call the jre's self-extracting rpm
	String installDir = context.resolveString("$V(install)");
	String[] cmds = new String[1];

	cmds[0] = installDir + File.separator + "jre-1_5_0_01-linux-i586-rpm.bin";

	String[] prompts = new String[1];
	prompts[0] = "Do you agree to the above license terms? [yes or no]";

	String[][] answers = new String[1][2];
	answers[0][0] = "yes";
	answers[0][1] = "no";

	runInteractiveConsoleCommand(cmds, new File(installDir), null, prompts, answers);
    }

    public void onExecutingSetTTYDisplay(WizardActionContext context)
    {
	// Only a console UI has a TTY; under any other UI ttyDisp keeps its previous value.
	if (context.getWizardUI() instanceof ConsoleWizardUI)
	    ttyDisp = ((ConsoleWizardUI)context.getWizardUI()).getTTY();
    }

    public void onReplacedLinuxJavaConsoleInstallation(ComponentReplaceContext context)
    {
	javaConsoleInstallation(context);
    }

    /**
     * Decides whether Java must be installed and records a positive outcome as the installJava
     * variable (and, outside custom installs, as the install.java system property). A custom
     * install sets installJava to T without checking. Otherwise it runs the versionchecker class
     * in $V(commonfiles) and compares its output with minimumSupportedJavaVersion; when the
     * installed version is new enough, neither value is set here.
     */
    public void ComputeJavaInstallability(ISContext context)
    {
	//Check to see if this is a custom install, if so skip this
	if (context.resolveString("$V(installtype)").equals("custom")) {
	    try {
		context.getServices().getISDatabase().setVariableValue("installJava","T");
	    } catch (Exception e) {
	    }
	    return;
	}
	String versionStr = null;
	StringTokenizer st;

	InputStream is = null;
	InputStreamReader isr = null;
	BufferedReader br = null;

	InputStream err = null;
	InputStreamReader errR = null;
	BufferedReader bErr = null;

	Process process = null;
	String line = null;

	try {
	    String[] cmds = new String[2];

	    cmds[0] = "java";
	    cmds[1] = "versionchecker";

	    // determine if the currently installed java package meets or exceeds the
	    // minimumSupportedJavaVersion value defined above

	    /* Fork the Runtime shell and executes the command. */
	    process = Runtime.getRuntime().exec(cmds, null, new File(context.resolveString("$V(commonfiles)")));

	    is  = process.getInputStream();
	    err = process.getErrorStream();

	    isr = new InputStreamReader(is);
	    errR = new InputStreamReader(err);

	    br  = new BufferedReader(isr);
	    bErr = new BufferedReader(errR);

	    // keep the last line of output as the version string
	    while ((line = br.readLine()) != null)
	    {
		// Only the last output line is kept; with no output at all versionStr stays null and the
		// StringTokenizer below throws, which flags Java for installation.
		versionStr = line;
	    }

	    // drain the error output
	    while ((line = bErr.readLine()) != null)
	    {
	    }

	    /* Get the command execution result. */
	    process.waitFor();

	    // parse out the major, minor, and maintenance portion of the java version
	    String major, minor, update;
	    int majorInt, minorInt, updateInt;

	    st = new StringTokenizer(versionStr, ".");
	    // The version must have exactly three dot-separated parts; e.g. "1.5" has two, so it
	    // throws and is treated like an unknown version.
	    if (st.countTokens() != 3)
		throw new Exception();

	    major = st.nextToken();
	    minor = st.nextToken();
	    update = st.nextToken();

	    majorInt = (Integer.parseInt(major) * 10000);
	    minorInt = (Integer.parseInt(minor) * 100);

	    // Worked example: "1.5.0_01" splits into 1, 5 and 0_01; the update part is cut at the
	    // underscore to 0, giving 10000 + 500 + 0 = 10500, which is not below 10402, so Java is
	    // not flagged.
	    st = new StringTokenizer(update, "_"); // strip off any '_xx' designation
	    updateInt = Integer.parseInt(st.nextToken());

	    if ((majorInt + minorInt + updateInt) < minimumSupportedJavaVersion)
	    {
		// The currently installed Java package is older than the minimum supported
		// version, so flag Java for installation.
		System.setProperty("install.java", "T");
		context.getServices().getISDatabase().setVariableValue("installJava","T");
	    }
	}
	catch (Exception e) {
	    // If the installed Java version could not be determined, flag Java for installation.
	    try {
		// Any launch or parse failure, including a non-numeric part that makes parseInt throw,
		// ends here with the same result as a too-old version.
		System.setProperty("install.java", "T");
		context.getServices().getISDatabase().setVariableValue("installJava","T");
	    } catch (Exception e1) {
	    }
	}

	/* Make sure we close all opened streams/readers/writers. */
	try {
	    if (br != null)
		br.close();

	    if (bErr != null)
		bErr.close();
		
	    if (isr != null)
		isr.close();

	    if (errR != null)
		errR.close();

	    if (is != null)
		is.close();

	    if (err != null)
		err.close();
		
	} catch (Exception e) { }
    }

    public void onInstallingComputeJavaInstallability(ComponentInstallContext context)
    {
	ComputeJavaInstallability(context);
    }

    public void onExecutingLinuxJavaConsoleInstallation(WizardActionContext context)
    {
	javaConsoleInstallation(context);
    }

    public void onInstalledUpgradePrefs(ComponentInstallContext context)
    {
	upgradePrefs(context);
    }

    public void onReplacedUpgradePrefs(ComponentReplaceContext context)
    {
	upgradePrefs(context);
    }

    /**
     * Merges the user's backed-up preferences into the newly installed preference file. Both are
     * Properties files listing scripts as script_name_N, script_cmd_N, script_target_N,
     * script_hasHelp_N and script_help_cmd_N for N from 0 to script_count - 1. It runs only when a
     * file of the same name with .backup appended exists, the name the backup handler at the end
     * writes.
     */
    public void upgradePrefs(ISContext context)
    {
	// The scripts listed below are part of the default preferences, so they
	// are skipped when importing from the backed-up prefs to keep them from
	// appearing twice.  All other scripts are carried over and marked as
	// "(Imported)".

	String prefLoc = context.getServices().resolveString("$P(absoluteInstallLocation)/pref/" + "canopy_swupdater_pref.txt");
	String backupLoc = context.getServices().resolveString("$P(absoluteInstallLocation)/pref/" + "canopy_swupdater_pref.txt" + ".backup");

	File backupFile = new File(backupLoc);

	if(backupFile.exists())
	{
	    // Both streams are closed however the merge ends, also when opening or loading one fails.
	    try (FileInputStream backupPrefs = new FileInputStream(backupLoc);
		 FileInputStream currentPrefs = new FileInputStream(prefLoc))
	    {
		Properties backupProps = new Properties();
		Properties currentProps = new Properties();

		backupProps.load(backupPrefs);
		currentProps.load(currentPrefs);

		// Starting from a copy of the current properties keeps every newly installed entry,
		// including the default scripts, and only appends to it.
		Properties newProps = (Properties)currentProps.clone();

		backupPrefs.close();
		currentPrefs.close();

		int m;
		// A missing script_count makes parseInt throw, which jumps to the catch block before
		// anything is written.
		int currentScriptCount = Integer.parseInt(currentProps.getProperty("script_count"));
		int backupScriptCount = Integer.parseInt(backupProps.getProperty("script_count"));

		for(m = 0;m < backupScriptCount;m++)
		{
		    // Scripts whose names exactly match one of these default names are skipped; every
		    // other backup script is appended.
		    if((!(backupProps.getProperty("script_name_" + m).equals("Set Autoupdate Address on APs") ||
			  backupProps.getProperty("script_name_" + m).equals("Set SNMP Accessibility") ||
			  backupProps.getProperty("script_name_" + m).equals("Reboot Unit") ||
			  backupProps.getProperty("script_name_" + m).equals("Set Access Point Authentication Mode") ||
			  backupProps.getProperty("script_name_" + m).equals("Configure Advantage Platform Scheduler") ||
			  backupProps.getProperty("script_name_" + m).equals("Gather Customer Support Information"))))
		    {
			// Imported scripts take the next free index after the current ones. Example: with 6
			// current scripts and a backup of 8 holding 2 user-added ones, those two become
			// entries 6 and 7 and script_count ends as 8. A missing field in the backup makes
			// setProperty throw on the null value and aborts the whole merge.
			newProps.setProperty("script_name_" + currentScriptCount, backupProps.getProperty("script_name_" + m) + " " + "(Imported)");
			newProps.setProperty("script_cmd_" + currentScriptCount, backupProps.getProperty("script_cmd_" + m));
			newProps.setProperty("script_target_" + currentScriptCount, backupProps.getProperty("script_target_" + m));
			newProps.setProperty("script_hasHelp_" + currentScriptCount, backupProps.getProperty("script_hasHelp_" + m));
			newProps.setProperty("script_help_cmd_" + currentScriptCount, backupProps.getProperty("script_help_cmd_" + m));
			currentScriptCount++;
		    }

		}

		// Stored as text because Properties holds only strings.
		newProps.setProperty("script_count", "" + currentScriptCount);

		// Overwrite the current prefs with the merged set
		FileOutputStream currentOutput = new FileOutputStream(prefLoc);
		newProps.store(currentOutput, "SWUpdater preference");
		currentOutput.close();

		// The backup is removed only after the merged file is written, so a later run finds no
		// backup and does not import the same scripts again; a failed delete is only logged.
		FileService fs = (FileService)context.getFileService();
		try
		{
		    fs.deleteFile(backupLoc);
		}
		catch(ServiceException se)
		{
		    context.getServices().logEvent(this, "err", "Could not delete backup pref file.");
		}

	    }
	    catch(Exception e)
	    {
		// Passing null as the context queues this error for onExecutingDisplayDeferredErrors
		// instead of showing it now. An exception leaves the backup in place and, if it came
		// before store, the current file unchanged.
		displayFatalError("Preference File Upgrade Error", "An unexpected error occurred which prevented upgrading your CNUT " +
				  "preference file:\n" + e.getMessage() + "\n" + "As a result you will need to manually re-add any previously-added " +
				  "external tools when you launch CNUT.", null);
	    }
	}
    }

    /**
     * Copies the product's display name into the displayName variable; any failure is ignored and
     * leaves the variable as it was.
     */
    public void onInstallingbean5(ProductInstallContext context)
    {
	try {
	    String displayNameVal = context.getProduct().getDisplayName();
	    context.getServices().getISDatabase().setVariableValue("displayName" , displayNameVal);
	} catch (Exception e) {
	}	
    }

    /**
     * Same as onInstallingbean5, but reads the name from the new product that replaces the old one
     * and stores it through that product's services.
     */
    public void onReplacingbean5(ProductReplaceContext context)
    {
	try {
	    String displayNameVal = context.getNewProduct().getDisplayName();
	    context.getNewProduct().getServices().getISDatabase().setVariableValue("displayName" , displayNameVal);
	} catch (Exception e) {
	}
    }

    public void onReplacingComputeJavaInstallability(ComponentReplaceContext context)
    {
	ComputeJavaInstallability(context);
    }

    public void onExecutingRemoveJVM(WizardActionContext context)
    {
	/* Delete the bundled JVM directory from the installation directory. */
	FileService fs = (FileService)context.getFileService();
	String installDir = context.getServices().resolveString("$P(absoluteInstallLocation)/_jvm");

	try
	{
	    // The _jvm directory is deleted only if it exists as a directory; a ServiceException from
	    // the check or the delete is ignored.
	    if (fs.isDirectory(installDir))
		fs.deleteDirectory(installDir, false, true);
	}
	catch (ServiceException e)
	{
	}
    }

    /**
     * Copies the preference file to the same path with .backup appended, giving upgradePrefs the
     * user's scripts to merge back in later.
     */
    public void onExecuting_backupPrefFile715ec484cba96703e3835c50413d297b(WizardActionContext context)
    {
	String installLoc = context.getServices().resolveString("$V(install)");
	String prefLoc = installLoc + File.separator + 
	    "pref"  + File.separator + 
	    "canopy_swupdater_pref.txt";
	String backupPrefLoc = prefLoc + ".backup";

	try
	{
	    File source = new File(prefLoc);
	    File backup = new File(backupPrefLoc);
	    int c;

	    // Delete any old backup first, and then overwrite the backup.
	    if (backup.exists()                    &&
		!backup.delete())
	    {
		// A backup that cannot be deleted is only logged; the FileWriter below then tries to
		// overwrite it anyway.
		context.getServices().logEvent(this, "err", backup.toString() + " could not be deleted.");
	    }

	    // Copy the current preference file into the backup, character by character; both files
	    // are closed also when opening the backup or the copy fails.
	    try (FileReader prefFile = new FileReader(source);
		 FileWriter prefBackupFile = new FileWriter(backup))
	    {
		// Copies one character at a time through FileReader and FileWriter, which use the platform
		// default charset. A missing source file makes the FileReader constructor throw before the
		// backup is opened, so if the old backup was deleted, none is left.
		while ((c = prefFile.read()) != -1)
		{
		    prefBackupFile.write(c);
		}
	    }
	}
	catch(Exception e)
	{
	    context.getServices().logEvent(this, "err", "Could not backup pref file.");
	}
    }
}
