/*
 * A test for each job of InstallScript, then the error paths those jobs rest on. Each runs the
 * real InstallScript with the context built as InstallerHost builds it, mostly through
 * InstallerHost itself, and reads what a user would see: the console text, files, the printed
 * variables and the exit code. It lies in the default package beside InstallerHost.
 */
import com.installshield.cnut.event.InstallScript;
import com.installshield.event.HostContext;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.installshield.wizard.service.exitcode.ExitCodeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class InstallScriptTest
{
    /**
     * Expected text is built with the platform line separator, because the println calls whose
     * output is captured write that separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * The preference file is looked up under pref/ in the install folder, and its backup has the
     * same name with ".backup" added.
     */
    private static final String PREF = "canopy_swupdater_pref.txt";
    private static final String JRE = "jre-1_5_0_01-linux-i586-rpm.bin";
    /**
     * A shell command that prints one prompt, reads one line and prints that line back, so "got
     * yes" shows that the answer reached the child's standard input.
     */
    private static final String[] ASK = { "sh", "-c", "echo Ready?; read a; echo got $a" };

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /* A console command that is never answered waits for ever: fail the test instead. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * JUnit builds a new instance for each test, so this object is fresh each time, but the queue
     * and console it uses are static and outlive it.
     */
    private final InstallScript script = new InstallScript();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream savedOut = System.out;
    private final InputStream savedIn = System.in;

    @Before
    public void captureOutput()
    {
	// Auto-flush is on so that text printed with println reaches the buffer at once. The
	// properties are cleared because InstallerHost prints them, and a value left by an earlier
	// test would show up in this test's printout.
	System.setOut(new PrintStream(out, true));
	for (String name : new String[] { "install.mode", "install.java", "errorsLogged" })
	    System.clearProperty(name);
    }

    /* The deferred queue and the console are static in InstallScript: each test leaves both as
       the class's own handlers put them, the queue empty and the console on standard input. */
    @After
    public void restore()
    {
	// The replay runs while output is still captured, so errors queued by a failing test print
	// into the buffer and not onto the real console.
	script.onExecutingDisplayDeferredErrors(new HostContext(null, ""));
	System.setOut(savedOut);
	System.setIn(savedIn);
	// This must come after System.setIn, because the TTYDisplay inside the new ConsoleWizardUI
	// wraps whatever System.in is when it is built.
	script.onExecutingSetTTYDisplay(new HostContext(new ConsoleWizardUI(), ""));
    }

    private int host(String... args) throws Exception
    {
	// run gives back the code that main would pass to System.exit, so the test JVM keeps running.
	return InstallerHost.run(args);
    }

    /* A console context reading the given answers, hooked up as the console of later commands. */
    private HostContext console(String answers)
    {
	// Standard input is replaced before the ConsoleWizardUI is created; the other way round, its
	// reader would wrap the previous stream and never see these answers.
	System.setIn(new ByteArrayInputStream(answers.getBytes()));
	HostContext context = new HostContext(new ConsoleWizardUI(), "");

	script.onExecutingSetTTYDisplay(context);
	return context;
    }

    private String output()
    {
	String text = out.toString();

	// Resetting makes each call return only the text printed since the last call, so a later
	// assertEquals("", output()) means nothing new was printed.
	out.reset();
	return text;
    }

    private File write(File file, String text) throws Exception
    {
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), text.getBytes());
	return file;
    }

    /* Files this JVM holds open, to show that a step which fails half way closes what it opened. */
    private int openFiles()
    {
	// One entry per open descriptor of this process, so equal counts before and after a step mean
	// the step closed what it opened; this works only where /proc exists.
	return new File("/proc/self/fd").list().length;
    }

    private Properties load(File file) throws Exception
    {
	Properties properties = new Properties();

	try (FileInputStream in = new FileInputStream(file))
	{
	    // The stream is closed before returning, so loading never leaves a descriptor open.
	    properties.load(in);
	}
	return properties;
    }

    @Test
    public void privilegeErrorIsShownOnTheConsoleOnlyAndAlwaysLoggedWithExitCode2002() throws Exception
    {
	// With the console UI the message appears twice: once on the console, after a blank line, and
	// once as the log line.
	assertEquals(2002, host("--ui", "console", "error=1", "onExecutingLinuxInstallRootCheck"));
	String text = output();

	assertTrue(text.startsWith(NL + "Insufficient system privileges: You must be root"));
	assertTrue(text.contains("try again." + NL + NL + "[log] Insufficient system privileges: You must be root"));
	assertTrue(text.contains("errorsLogged=1"));

	// In silent mode there is no console, so the log line is the first text printed.
	assertEquals(2002, host("--ui", "silent", "error=1", "onExecutingWindowsUninstallAdminCheck"));
	text = output();
	assertTrue(text.startsWith("[log] Insufficient system privileges: You must be an Administrator"));
	assertTrue(text.contains("errorsLogged=1"));
    }

    @Test
    public void deferredErrorsAreReplayedInOrderOnlyOnce()
    {
	script.deferFatalError("First", "one");
	// With a null context the error is queued, just like the deferred one; nothing is printed
	// until the replay, which is what assertEquals("", output()) checks.
	script.displayFatalError("Second", "two", null);
	HostContext context = console("");

	assertEquals("", output());
	script.onExecutingDisplayDeferredErrors(context);
	String text = output();

	assertTrue(text.indexOf("First: one") >= 0);
	assertTrue(text.indexOf("First: one") < text.indexOf("Second: two"));
	// The first replay emptied the queue, so a second one prints nothing.
	script.onExecutingDisplayDeferredErrors(context);
	assertEquals("", output());
    }

    @Test
    public void uiModeIsRecordedForEachUI() throws Exception
    {
	// The property lives in the JVM across host runs, so each run overwrites the value left by the
	// one before.
	host("--ui", "gui", "onExecutingCheckUIModeInstall");
	assertEquals("GUI", System.getProperty("install.mode"));
	host("--ui", "console", "onExecutingCheckUIModeUninstall");
	assertEquals("console", System.getProperty("install.mode"));
	host("--ui", "silent", "onExecutingCheckUIModeInstall");
	assertEquals("silent", System.getProperty("install.mode"));
    }

    @Test
    public void consoleHookupEchoesOutputAndSendsTheAnswer()
    {
	HostContext context = console("yes" + NL);

	// The prompts and answers arrays go in pairs: when the child prints "Ready?", only an answer
	// from { "yes", "no" } is passed on. The command's exit code, 0 here, is returned.
	assertEquals(0, script.runInteractiveConsoleCommand(ASK, temp.getRoot(), context, new String[] { "Ready?" }, new String[][] { { "yes", "no" } }));
	assertTrue(output().contains("Ready?" + NL + "got yes"));

	// Error output beyond the pipe's buffer, written before standard output ends.
	context = console("yes" + NL);
	// 20000 lines of "err\n" make 80000 bytes, more than the 64 KiB a Linux pipe holds by default;
	// error output that was not drained would block the child until the timeout failed the test.
	assertEquals(0, script.runInteractiveConsoleCommand(new String[] { "sh", "-c", "echo Ready?; read a; yes err | head -n 20000 >&2; echo got $a" }, temp.getRoot(), context, new String[] { "Ready?" }, new String[][] { { "yes", "no" } }));
	assertTrue(output().contains("got yes"));
    }

    @Test
    public void interactiveCommandAsksAgainUntilTheAnswerIsAccepted()
    {
	HostContext context = console("maybe" + NL + "no" + NL);

	script.runInteractiveConsoleCommand(ASK, temp.getRoot(), context, new String[] { "Ready?" }, new String[][] { { "yes", "no" } });
	// "maybe" is not an accepted answer, so the prompt is shown again; "no" is accepted and sent
	// to the child.
	assertTrue(output().contains("Ready?" + NL + "Ready?" + NL + "got no"));
    }

    @Test
    public void perlLibraryIsBuiltWithMakefilePlThenMakeInstall() throws Exception
    {
	File perlLib = temp.newFolder("PerlLib");
	// The generated Makefile's install target only marks the library folder.
	write(new File(perlLib, "Lib/Makefile.PL"), "open(F, '>Makefile') or die; print F \"install:\\n\\ttouch installed\\n\";\n");
	HostContext context = new HostContext(null, "");

	// installPerlLib reads the library folder from $V(PerlLib), so the path must be in the
	// variable table before the call.
	context.getServices().getISDatabase().setVariableValue("PerlLib", perlLib.getPath());
	// With noMake false the library is built with make install, and the Makefile's install target
	// creates the marker file.
	assertEquals(0, script.installPerlLib("Lib", false, context));
	assertTrue(new File(perlLib, "Lib/installed").exists());

	// With noMake the install step runs $V(PerlLib)/nmake, which is missing here.
	assertEquals(-1, script.installPerlLib("Lib", true, context));
	// The failure was queued, not printed, so it becomes visible only when the queue is replayed.
	script.onExecutingDisplayDeferredErrors(context);
	assertTrue(output().contains("Unexpected command execution error: An error occurred while trying to execute the following command:" + NL + new File(perlLib, "nmake") + " install"));
    }

    @Test
    public void simpleCommandGivesItsExitCode()
    {
	// Both output streams are read, and the child's exit status, 3 here, is returned unchanged.
	assertEquals(3, script.runSimpleCommand(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" }, temp.getRoot(), null));
	// Error output beyond the pipe's buffer, written while standard output is still open.
	assertEquals(0, script.runSimpleCommand(new String[] { "sh", "-c", "echo out; yes err | head -n 20000 >&2; echo end" }, temp.getRoot(), null));
    }

    @Test
    public void commandThatCannotStartGivesMinusOneAndAFatalError() throws Exception
    {
	HostContext context = new HostContext(null, "");

	// A program that cannot be started gives -1 and is logged, and the context's exit code is set
	// to 2002.
	assertEquals(-1, script.runCommand(new String[] { "no-such-program" }, temp.getRoot(), context));
	assertTrue(output().startsWith("[log] Unexpected command execution error"));
	assertEquals(2002, ((ExitCodeService)context.getService("exitCodeService")).getExitCode());
    }

    @Test
    public void javaRuntimeInstallerIsAnsweredThroughTheConsole() throws Exception
    {
	File install = temp.getRoot();
	// COPY_ATTRIBUTES keeps the execute permission, so the copied installer can still be run.
	Files.copy(Paths.get("stubs", JRE), install.toPath().resolve(JRE), StandardCopyOption.COPY_ATTRIBUTES);
	System.setIn(new ByteArrayInputStream(("yes" + NL).getBytes()));

	// The ConsoleWizardUI is built inside host, after setIn, and onExecutingSetTTYDisplay hooks it
	// up so the installer's license prompt gets "yes".
	host("install=" + install, "onExecutingSetTTYDisplay", "onExecutingLinuxJavaConsoleInstallation");
	assertTrue(output().contains("Do you agree to the above license terms? [yes or no]" + NL + "Installing"));
	assertTrue(new File(install, "jre-installed").exists());
    }

    @Test
    public void javaNewEnoughForVersioncheckerIsNotFlagged() throws Exception
    {
	// target/classes holds the compiled versionchecker, and the running JVM passes the minimum, so
	// neither flag is set.
	host("--ui", "silent", "commonfiles=target/classes", "onInstallingComputeJavaInstallability");
	String text = output();

	assertFalse(text.contains("installJava="));
	// An unset property prints as an empty value, "install.java=" followed by the line separator.
	assertTrue(text.contains("install.java=" + NL));
    }

    @Test
    public void javaIsFlaggedWhenVersioncheckerIsMissingOrTheInstallIsCustom() throws Exception
    {
	// The temporary folder has no versionchecker, so the check cannot run and both the variable
	// and the property are set to T.
	host("--ui", "silent", "commonfiles=" + temp.getRoot(), "onReplacingComputeJavaInstallability");
	String text = output();

	assertTrue(text.contains("installJava=T"));
	assertTrue(text.contains("install.java=T"));

	// The property is cleared so that the custom run's empty value can be seen.
	System.clearProperty("install.java");
	// A custom install sets the variable but leaves the property empty, even when the version
	// check passes.
	host("--ui", "silent", "commonfiles=target/classes", "installtype=custom", "onInstallingComputeJavaInstallability");
	text = output();
	assertTrue(text.contains("installJava=T"));
	assertTrue(text.contains("install.java=" + NL));
    }

    @Test
    public void preferenceBackupIsMergedIntoTheNewFile() throws Exception
    {
	File dir = temp.getRoot();
	File pref = write(new File(dir, "pref/" + PREF), "script_count=1\nscript_name_0=Reboot Unit\n");
	File backup = write(new File(dir, "pref/" + PREF + ".backup"), "script_count=3\nscript_name_0=Reboot Unit\nscript_name_1=Mine\n"
			    + "script_cmd_1=c\nscript_target_1=t\nscript_hasHelp_1=true\nscript_help_cmd_1=h\nscript_name_2=Set SNMP Accessibility\n");

	host("--ui", "silent", "absoluteInstallLocation=" + dir, "onInstalledUpgradePrefs");
	Properties merged = load(pref);

	// The new file's one entry plus the one imported entry, "Mine", make 2; "Reboot Unit" and "Set
	// SNMP Accessibility" from the backup are not added.
	assertEquals("2", merged.getProperty("script_count"));
	assertEquals("Mine (Imported)", merged.getProperty("script_name_1"));
	assertEquals("h", merged.getProperty("script_help_cmd_1"));
	// After a successful merge the backup is deleted.
	assertFalse(backup.exists());
    }

    @Test
    public void failedPreferenceUpgradeGivesOneDeferredErrorKeepsTheBackupAndClosesIt() throws Exception
    {
	File dir = temp.getRoot();
	write(new File(dir, "pref/" + PREF), "other=1\n");
	File backup = write(new File(dir, "pref/" + PREF + ".backup"), "script_count=0\n");

	// The backup lists no scripts and the new file has no script_count. The handler fails, and the
	// two replays check that its error is queued once and shown once.
	assertEquals(2002, host("--ui", "silent", "absoluteInstallLocation=" + dir, "onReplacedUpgradePrefs", "onExecutingDisplayDeferredErrors", "onExecutingDisplayDeferredErrors"));
	String text = output();

	assertEquals(text.indexOf("Preference File Upgrade Error"), text.lastIndexOf("Preference File Upgrade Error"));
	assertTrue(backup.exists());

	// With the current file missing, the backup opened before it is closed again.
	new File(dir, "pref/" + PREF).delete();
	// The count is taken before the run; an equal count after it shows the backup's stream was
	// closed.
	int open = openFiles();
	host("--ui", "silent", "absoluteInstallLocation=" + dir, "onReplacedUpgradePrefs");
	assertEquals(open, openFiles());
    }

    @Test
    public void preferenceFileIsBackedUp() throws Exception
    {
	File dir = temp.getRoot();
	write(new File(dir, "pref/" + PREF), "script_count=0\n");

	host("--ui", "silent", "install=" + dir, "onExecuting_backupPrefFile715ec484cba96703e3835c50413d297b");
	// The backup is a byte-for-byte copy of the preference file.
	assertEquals("script_count=0\n", new String(Files.readAllBytes(new File(dir, "pref/" + PREF + ".backup").toPath())));
    }

    @Test
    public void failedPreferenceBackupIsLoggedAndClosesThePrefFile() throws Exception
    {
	File dir = temp.getRoot();

	// With no preference file at all, the backup fails and an error line is logged.
	host("--ui", "silent", "install=" + dir, "onExecuting_backupPrefFile715ec484cba96703e3835c50413d297b");
	assertTrue(output().startsWith("[log err] Could not backup pref file."));

	// A backup that cannot be opened for writing, here a folder with a file in it.
	write(new File(dir, "pref/" + PREF), "script_count=0\n");
	// A folder at the backup's path, holding a file, cannot be opened as a file for writing.
	write(new File(dir, "pref/" + PREF + ".backup/keep"), "");
	int open = openFiles();
	host("--ui", "silent", "install=" + dir, "onExecuting_backupPrefFile715ec484cba96703e3835c50413d297b");
	assertTrue(output().contains("[log err] Could not backup pref file."));
	assertEquals(open, openFiles());
    }

    @Test
    public void displayNameIsTakenFromTheProduct() throws Exception
    {
	// The product name given with --product ends up in the displayName variable, which the host
	// prints.
	host("--ui", "silent", "--product", "Demo", "onInstallingbean5");
	assertTrue(output().contains("displayName=Demo"));
	host("--ui", "silent", "--product", "New", "onReplacingbean5");
	assertTrue(output().contains("displayName=New"));
    }

    @Test
    public void bundledJvmIsRemovedWithAllItHolds() throws Exception
    {
	// The two getParentFile calls step from _jvm/bin/java back up to the _jvm folder.
	File jvm = write(new File(temp.getRoot(), "_jvm/bin/java"), "").getParentFile().getParentFile();

	host("--ui", "silent", "absoluteInstallLocation=" + temp.getRoot(), "onExecutingRemoveJVM");
	assertFalse(jvm.exists());
    }

    @Test
    public void directoryTreeIsDeleted() throws Exception
    {
	File tree = temp.newFolder("tree");
	write(new File(tree, "a/b/c.txt"), "c");
	write(new File(tree, "d.txt"), "d");

	// True means the whole tree, nested folders included, was deleted.
	assertTrue(script.deleteDirectory(tree));
	assertFalse(tree.exists());
    }
}
