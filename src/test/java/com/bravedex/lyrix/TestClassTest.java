/*
 * Captures what TestClass.main prints to System.out and checks that it is 404927, restoring the
 * real stream in finally even if main throws.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestClassTest {
    @Test
    public void mainPrintsSampleActivationCode() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestClass.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("404927", printed.toString().trim());
    }
}
