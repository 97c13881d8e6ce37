/*
 * Tags console output and the SLF4J MDC with the tool ID, module ID and tool name read from
 * application properties. Once Spring has injected the three fields, init stores them in the MDC
 * of the thread that runs it. It then replaces System.out and System.err with wrappers that put
 * one fixed prefix before each println line. Any code that prints after init, including the
 * license activation in the application class, gets this prefix.
 */
package com.example.EmlReader.Config;

import jakarta.annotation.PostConstruct;

import java.io.PrintStream;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LogConfig {
    /**
     * Each field must resolve from its property at startup; a missing key, or a non-numeric value
     * for the two int fields, stops the context from being created.
     */
    @Value("${app.tool.id}")
    private int toolId;
    @Value("${app.tool.module.id}")
    private int moduleId;
    @Value("${app.tool.name}")
    private String toolName;

    @PostConstruct
    public void init() {
        // Printed before the streams are wrapped, so this line has no prefix.
        System.out.println("[DEBUG] LogConfig initializing with ToolID: " + toolId + ", ModuleID: " + moduleId + ", ToolName: " + toolName);
        // Built once from the injected values. For example, toolId 7, moduleId 3 and toolName
        // "Eml" give "[ToolID:7, ModuleID:3, ToolName:Eml] ".
        String prefix = "[ToolID:" + toolId + ", ModuleID:" + moduleId + ", ToolName:" + toolName + "] ";
        java.util.function.Function<String, String> addPrefix = x -> prefix + x;

        // MDC is thread-local, so these keys reach only log calls made on the thread running init.
        MDC.put("tool_id", String.valueOf(toolId));
        MDC.put("module_id", String.valueOf(moduleId));
        MDC.put("tool_name", toolName);

        // The wrapper writes to this captured stream rather than to System.out, so a prefixed line
        // does not pass through the wrapper a second time.
        PrintStream originalOut = System.out;
        System.setOut(new PrintStream(originalOut) {
            // Only the println overloads that take an argument are overridden; print, printf,
            // write and the no-argument println reach the original stream without a prefix.
            @Override
            public void println(String x) {
                originalOut.println(addPrefix.apply(x));
            }

            @Override
            public void println(Object x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(boolean x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(char x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(int x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(long x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(float x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(double x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }

            // String.valueOf(char[]) yields the characters themselves, not the array's identity
            // string.
            @Override
            public void println(char[] x) {
                originalOut.println(addPrefix.apply(String.valueOf(x)));
            }
        });

        // Same wrapping for the error stream, with the same prefix.
        PrintStream originalErr = System.err;
        System.setErr(new PrintStream(originalErr) {
            @Override
            public void println(String x) {
                originalErr.println(addPrefix.apply(x));
            }

            @Override
            public void println(Object x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(boolean x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(char x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(int x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(long x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(float x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(double x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }

            @Override
            public void println(char[] x) {
                originalErr.println(addPrefix.apply(String.valueOf(x)));
            }
        });

        // Goes through the new wrapper, so with the example values it prints "[ToolID:7,
        // ModuleID:3, ToolName:Eml] Logging initialized with tool metadata."
        System.out.println("Logging initialized with tool metadata.");
    }
}
