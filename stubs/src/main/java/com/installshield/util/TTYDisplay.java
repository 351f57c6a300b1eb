/*
 * Stand-in for the installer host: the console, printing to standard output and reading the
 * user's lines from standard input.
 */
package com.installshield.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class TTYDisplay
{
    /* One reader for every prompt, so that lines it has already buffered from piped input are
       not lost. */
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    private final PrintStream output = System.out;

    public void printLine()
    {
	output.println();
    }

    public void printLine(String text)
    {
	output.println(text);
    }

    /* Gives the line typed, or null at the end of the input. */
    public String prompt(String text) throws IOException
    {
	output.print(text);
	output.flush();
	return input.readLine();
    }
}
