/*
 * Example host, a stand-in for the installer program that loads InstallScript. It does the
 * host's part and no more: builds one context, creates the real InstallScript, calls the named
 * handlers with that context in the order given, prints the variables and the system properties
 * the handlers set, and exits with the code set through ExitCodeService.
 *
 *   java -cp target/classes InstallerHost [--ui gui|console|silent] [--product NAME] [name=value ...] handler ...
 */
import com.installshield.cnut.event.InstallScript;
import com.installshield.event.HostContext;
import com.installshield.event.VariableTable;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.installshield.wizard.service.exitcode.ExitCodeService;

import java.lang.reflect.Method;
import java.util.Map;

public class InstallerHost
{
    public static void main(String[] args) throws Exception
    {
	System.exit(run(args));
    }

    /* The whole run; it gives the exit code instead of exiting, so that tests can run it too. */
    public static int run(String[] args) throws Exception
    {
	String ui = "console";
	String product = "";
	int i = 0;

	for (; i + 1 < args.length && args[i].startsWith("--"); i += 2)
	{
	    if (args[i].equals("--ui"))
		ui = args[i + 1];
	    else if (args[i].equals("--product"))
		product = args[i + 1];
	    else
		return usage("unknown option " + args[i]);
	}

	WizardUI wizardUI = null;

	// Silent mode has no UI.
	if (ui.equals("gui"))
	    wizardUI = new AWTWizardUI();
	else if (ui.equals("console"))
	    wizardUI = new ConsoleWizardUI();
	else if (!ui.equals("silent"))
	    return usage("unknown UI " + ui);

	HostContext context = new HostContext(wizardUI, product);
	VariableTable variables = context.getServices().getISDatabase();

	for (; i < args.length && args[i].indexOf('=') > 0; i++)
	{
	    int equals = args[i].indexOf('=');

	    variables.setVariableValue(args[i].substring(0, equals), args[i].substring(equals + 1));
	}

	InstallScript script = new InstallScript();

	for (; i < args.length; i++)
	{
	    Method handler = findHandler(args[i]);

	    if (handler == null)
		return usage("InstallScript has no handler " + args[i]);
	    handler.invoke(script, context);
	}

	for (Map.Entry<String, String> variable : variables.getValues().entrySet())
	    System.out.println(variable.getKey() + "=" + variable.getValue());
	for (String name : new String[] { "install.mode", "install.java", "errorsLogged" })
	    System.out.println(name + "=" + System.getProperty(name, ""));

	// A shell sees only the low eight bits of the exit status (2002 shows as 210), so print it.
	int exitCode = ((ExitCodeService)context.getService("exitCodeService")).getExitCode();

	System.out.println("exit code=" + exitCode);
	return exitCode;
    }

    /* A handler is a public method of InstallScript that takes the context alone. */
    private static Method findHandler(String name)
    {
	for (Method method : InstallScript.class.getMethods())
	{
	    if (method.getName().equals(name) && method.getParameterCount() == 1)
		return method;
	}
	return null;
    }

    private static int usage(String problem)
    {
	System.err.println(problem);
	System.err.println("usage: InstallerHost [--ui gui|console|silent] [--product NAME] [name=value ...] handler ...");
	return 1;
    }
}
