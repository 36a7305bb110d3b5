/*
 * Runs one allow-listed external program directly through ProcessBuilder, passing argument tokens
 * and optional stdin text, and returns its captured stdout and stderr along with exit metadata.
 * call checks the executable and arguments, takes one snapshot of the allow list from the
 * supplier, and accepts the command only if some entry's whitespace-split tokens are a prefix of
 * the executable plus arguments. runProcess starts the process and drains stdout and stderr on two
 * daemon threads into StreamCollector buffers, each capped at a fixed size. A third daemon thread
 * writes stdin. The method then waits up to the timeout, stops the process on timeout or
 * interrupt, and waits up to one second for each reader before building the result map. By default
 * the allow list is read again from the current configuration each time the supplier is asked.
 */
package com.inet.plugin.ai.tools;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.ai.structure.tools.AiSkillsStructureProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Executes allowed CLI commands through {@link ProcessBuilder} without a shell.
 */
public class CLIAITool implements AITool {

    /**
     * runProcess waits this many seconds for the process before stopping it and reporting
     * timedOut.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 120L;
    /**
     * Per-stream character cap, used when the parameters carry no positive MAX_CONTENT_SIZE_KEY
     * number.
     */
    private static final int DEFAULT_MAX_OUTPUT_SIZE = 20_000;

    /**
     * Asked on every call and every getDescription, so the prefixes checked and the prefixes
     * advertised are both current at that moment.
     */
    @Nonnull
    private final Supplier<@Nonnull List<@Nonnull String>> allowedCommands;
    private final long timeoutSeconds;
    private final int maxOutputSize;

    /**
     * Loads the persisted command allow list and default runtime limits.
     */
    public CLIAITool() {
        // loadAllowList reads the configuration on each supplier get, so edits to the allow list
        // apply without creating a new tool.
        this(CLIAITool::loadAllowList, DEFAULT_TIMEOUT_SECONDS, DEFAULT_MAX_OUTPUT_SIZE);
    }

    /**
     * Creates the tool with injectable runtime settings.
     *
     * @param allowedCommands supplier for the current command allow list, never null
     * @param timeoutSeconds timeout for command execution in seconds
     * @param maxOutputSize max captured characters per stream
     */
    CLIAITool(@Nonnull Supplier<@Nonnull List<@Nonnull String>> allowedCommands,
              long timeoutSeconds,
              int maxOutputSize) {
        this.allowedCommands = allowedCommands;
        this.timeoutSeconds = timeoutSeconds;
        this.maxOutputSize = maxOutputSize;
    }

    @Nonnull
    @Override
    public String getName() {
        return "CLIAITool";
    }

    @Nonnull
    @Override
    public String getDescription() {
        // Lists the allow list as read at this moment, so the model sees the same prefixes that
        // call will check.
        return "Executes an allowed CLI command directly, without a shell, using structured arguments and optional stdin, then returns stdout/stderr. "
                + "Use 'executable' for the binary name/path, 'args' as a string array (one array entry per argument, no shell quoting), and 'stdin' for large multiline payloads "
                + "(for example stack traces). Allowed command prefixes are matched against the executable plus leading arguments: "
                + Arrays.toString(allowedCommands.get().toArray(new String[0]));
    }

    @Nonnull
    @Override
    public String getDisplayName(@Nonnull Locale locale) {
        return AIServerPlugin.MSG.getMsg(locale, "ai.tool.cli.displayName");
    }

    @Nonnull
    @Override
    public String getDisplayDescription(@Nonnull Locale locale) {
        return AIServerPlugin.MSG.getMsg(locale, "ai.tool.cli.displayDescription");
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(new ParameterDescription("executable", "Executable to run (binary name or full path).", ParameterType.string));
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of(
                new ParameterDescription("args", "Command arguments as a string array. Each entry is one argument token; do not shell-quote.", ParameterType.stringarray),
                new ParameterDescription("stdin", "Optional text sent to process stdin (supports multiline input).", ParameterType.string)
        );
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map<@Nonnull String, @Nullable Object> parameters) throws AIToolException {
        Object executableValue = parameters.get("executable");
        if (executableValue == null) {
            throw new AIToolException("Missing required parameter: executable");
        }

        // Trimmed, so " git " matches an allowed "git". The trimmed value is also what gets
        // executed and reported.
        String executable = executableValue.toString().trim();
        if (executable.isEmpty()) {
            throw new AIToolException("Executable must not be empty.");
        }

        // One snapshot per call, so the empty check and the prefix check see the same list.
        List<@Nonnull String> allowedCommands = this.allowedCommands.get();
        // An empty or unreadable configured list rejects every command before args are looked at.
        if (allowedCommands.isEmpty()) {
            throw new AIToolException("No CLI commands are allowed. Configure the allow list first.");
        }

        // Args are parsed before the allow check because they take part in prefix matching. A
        // non-list value or a null entry fails here.
        List<@Nonnull String> args = parseArgs(parameters.get("args"));
        if (!isAllowed(executable, args, allowedCommands)) {
            throw new AIToolException("Command is not allowed by the current allow list.");
        }

        // stdin is type-checked only after the command is allowed. The output limit may be raised
        // or lowered by the caller's content size.
        return runProcess(executable, args, toStdinText(parameters.get("stdin")), resolveOutputLimit(parameters));
    }

    @Nonnull
    private static List<@Nonnull String> loadAllowList() {
        // The configured value is a JSON string stored under the CLI allow list key.
        return parseAllowList(ConfigurationManager.getInstance().getCurrent().get(AiSkillsStructureProvider.cliAllowlistKey.getKey()));
    }

    @Nonnull
    private static List<@Nonnull String> parseAllowList(@Nullable String json) {
        // A missing or blank value yields an empty list, which makes call refuse everything.
        if (json == null || json.isBlank()) {
            return List.of();
        }

        @SuppressWarnings("unchecked")
        List<Object> values = new Json().fromJson(json, List.class);
        if (values == null) {
            return List.of();
        }

        // Entries keep their configured order, and duplicates are kept.
        List<String> result = new ArrayList<>();
        for (Object item : values) {
            // For rows stored as lists, only the first cell is used as the command text, and other
            // cells are ignored. A row with a null or empty first cell is skipped.
            if (item instanceof List<?> value) {
                if (!value.isEmpty() && value.get(0) != null) {
                    String command = value.get(0).toString().trim();
                    if (!command.isEmpty()) {
                        result.add(command);
                    }
                }
            } else if (item != null) {
                // Non-list entries such as plain strings are used through toString, and blank
                // results are dropped.
                String command = item.toString().trim();
                if (!command.isEmpty()) {
                    result.add(command);
                }
            }
        }
        return result;
    }

    private static boolean isAllowed(@Nonnull String executable,
                                     @Nonnull List<@Nonnull String> args,
                                     @Nonnull List<@Nonnull String> allowedCommands) {
        // The candidate token list is the executable followed by each argument exactly as given.
        List<String> executionTokens = new ArrayList<>(args.size() + 1);
        executionTokens.add(executable.trim());
        executionTokens.addAll(args);

        // Any matching entry is enough, so entry order does not change the outcome.
        for (String allowedCommand : allowedCommands) {
            List<String> allowedTokens = splitCommand(allowedCommand);
            // An entry with more tokens than the candidate cannot match, and this size check also
            // keeps matchesPrefix inside bounds. Example: entry "git log" gives [git, log], and
            // executable "git" with args [log, --oneline] gives [git, log, --oneline], which
            // matches. Trailing extra arguments are allowed. "git" with no args has one token, so
            // it does not match.
            if (!allowedTokens.isEmpty()
                    && allowedTokens.size() <= executionTokens.size()
                    && matchesPrefix(executionTokens, allowedTokens)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static List<@Nonnull String> splitCommand(@Nullable String command) {
        if (command == null || command.isBlank()) {
            return List.of();
        }

        // Splits on runs of whitespace, so an entry cannot describe one argument that contains
        // spaces.
        String[] split = command.trim().split("\\s+");
        List<String> tokens = new ArrayList<>(split.length);
        for (String token : split) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    private static boolean matchesPrefix(@Nonnull List<@Nonnull String> executionTokens,
                                         @Nonnull List<@Nonnull String> allowedTokens) {
        // Precondition: executionTokens has at least as many entries as allowedTokens, which
        // isAllowed guarantees.
        for (int i = 0; i < allowedTokens.size(); i++) {
            String actual = executionTokens.get(i);
            String expected = allowedTokens.get(i);
            // Only the executable token ignores case, so "GIT" matches "git", while "Status" does
            // not match "status". Comparison is textual, so "/usr/bin/git" does not match an entry
            // "git".
            boolean executableToken = i == 0;
            boolean matches = executableToken
                    ? actual.equalsIgnoreCase(expected)
                    : actual.equals(expected);
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    @Nonnull
    private static List<@Nonnull String> parseArgs(@Nullable Object value) throws AIToolException {
        // A missing args value means the executable runs with no arguments.
        if (value == null) {
            return List.of();
        }
        // Each entry is converted with toString, so a number 5 becomes "5". A single string is
        // rejected rather than split into words.
        if (value instanceof List<?> values) {
            List<String> args = new ArrayList<>(values.size());
            for (Object item : values) {
                if (item == null) {
                    throw new AIToolException("Optional parameter 'args' must not contain null entries.");
                }
                args.add(item.toString());
            }
            return args;
        }
        throw new AIToolException("Optional parameter 'args' must be a string array.");
    }

    @Nullable
    private static String toStdinText(@Nullable Object value) throws AIToolException {
        // Null means no input is sent, but writeStdin still closes the process's stdin.
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        throw new AIToolException("Optional parameter 'stdin' must be a string.");
    }

    private int resolveOutputLimit(@Nonnull Map<@Nonnull String, @Nullable Object> parameters) {
        // A positive number is multiplied by 4 and capped at Integer.MAX_VALUE. For example, 5000
        // gives 20000 characters per stream. Zero, negatives and non-numbers fall back to
        // maxOutputSize. The cap applies to each stream separately.
        Object contentLimit = parameters.get(AITool.MAX_CONTENT_SIZE_KEY);
        if (contentLimit instanceof Number number) {
            long charactersFromParameter = number.longValue();
            if (charactersFromParameter > 0L) {
                long bytesAsCharacterBudget = charactersFromParameter * 4L;
                return bytesAsCharacterBudget > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bytesAsCharacterBudget;
            }
        }
        return maxOutputSize;
    }

    @SuppressFBWarnings(
            value = "COMMAND_INJECTION",
            justification = "Intentional admin-only command execution tool; access is restricted to administrators and command execution is governed by configured allowlist entries."
    )
    @Nonnull
    private Map<String, Object> runProcess(@Nonnull String executable,
                                           @Nonnull List<@Nonnull String> args,
                                           @Nullable String stdin,
                                           int outputLimit) throws AIToolException {
        // Executable first, then args, each as one token. With no shell involved, quotes, globs
        // and pipes are passed literally.
        List<String> command = new ArrayList<>(args.size() + 1);
        command.add(executable);
        command.addAll(args);

        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            // A start failure, such as an executable that cannot be found, is reported as an
            // AIToolException with the I/O message.
            throw new AIToolException("Failed to start process: " + e.getMessage());
        }

        // Both streams are drained concurrently while the process runs, and each collector stops
        // reading once it has stored outputLimit characters.
        StreamCollector stdout = new StreamCollector(process.getInputStream(), outputLimit);
        StreamCollector stderr = new StreamCollector(process.getErrorStream(), outputLimit);
        Thread stdoutThread = new Thread(stdout, "CLIAITool-stdout");
        Thread stderrThread = new Thread(stderr, "CLIAITool-stderr");
        // Daemon threads, so a reader still blocked after the bounded join does not keep the JVM
        // alive.
        stdoutThread.setDaemon(true);
        stderrThread.setDaemon(true);
        stdoutThread.start();
        stderrThread.start();

        // stdin is written off the calling thread, so a large payload does not delay the timed
        // wait. If writing fails, writeStdin stops the process before its exception is dropped
        // here.
        Thread stdinThread = new Thread(() -> {
            try {
                writeStdin(process, stdin);
            } catch (AIToolException ignored) {
                // The command may exit or stop reading before all input is written.
            }
        }, "CLIAITool-stdin");
        stdinThread.setDaemon(true);
        stdinThread.start();

        boolean finished;
        try {
            // Returns false when the timeout passes with the process still running.
            finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, stops the process, and reports the interruption instead
            // of returning partial output.
            Thread.currentThread().interrupt();
            stopProcess(process);
            throw new AIToolException("Command execution was interrupted.");
        }

        // After a timeout the process is stopped, but a result with the output collected so far is
        // still returned.
        if (!finished) {
            stopProcess(process);
        }

        // Each join waits at most one second. If a reader has not finished by then, its text is
        // read as it stands at that moment.
        joinQuietly(stdoutThread);
        joinQuietly(stderrThread);

        Map<String, Object> result = new LinkedHashMap<>();
        // The space-joined string is for display only. Execution used the token list.
        result.put("command", String.join(" ", command));
        result.put("executable", executable);
        result.put("args", List.copyOf(args));
        result.put("stdinProvided", stdin != null);
        // exitValue is read only when the process finished in time, and is null after a timeout.
        result.put("exitCode", finished ? process.exitValue() : null);
        result.put("stdout", stdout.getText());
        result.put("stderr", stderr.getText());
        result.put("timedOut", !finished);
        // True if either stream hit its cap.
        result.put("truncated", stdout.isTruncated() || stderr.isTruncated());
        return result;
    }

    private static void writeStdin(@Nonnull Process process, @Nullable String stdin) throws AIToolException {
        // try-with-resources closes stdin even when there is no input, so the process sees end of
        // input instead of waiting for more.
        try (OutputStream outputStream = process.getOutputStream()) {
            if (stdin != null) {
                outputStream.write(stdin.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
        } catch (IOException e) {
            // A write failure stops the process before reporting. The stdin thread in runProcess
            // then drops that exception.
            stopProcess(process);
            throw new AIToolException("Failed to write stdin: " + e.getMessage());
        }
    }

    private static void stopProcess(@Nonnull Process process) {
        // Asks the process to end first, allows two seconds, then forces termination.
        process.destroy();
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            // If interrupted while waiting, it keeps the interrupt flag and forces termination at
            // once.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    private static void joinQuietly(@Nonnull Thread thread) {
        try {
            thread.join(1_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads one process stream as UTF-8 text into a buffer of at most limit characters on its own
     * thread. runProcess reads the text and the truncation flag after joining that thread.
     */
    private static final class StreamCollector implements Runnable {

        private final InputStream stream;
        private final int limit;
        private final StringBuilder buffer = new StringBuilder();
        /**
         * volatile because it is set on the reader thread and read by runProcess.
         */
        private volatile boolean truncated;

        private StreamCollector(@Nonnull InputStream stream, int limit) {
            this.stream = stream;
            this.limit = limit;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                char[] chunk = new char[4096];
                int read;
                while ((read = reader.read(chunk)) != -1) {
                    // Room is computed per 4096-character chunk. Example: with limit 10000 and
                    // 8000 buffered, a read of 4096 leaves room for 2000, so 2000 are appended,
                    // truncated is set, and reading stops. Output of exactly the limit ends with
                    // read returning -1 and is not marked truncated.
                    int capacity = limit - buffer.length();
                    if (capacity <= 0) {
                        truncated = true;
                        return;
                    }
                    if (read > capacity) {
                        buffer.append(chunk, 0, capacity);
                        truncated = true;
                        return;
                    }
                    buffer.append(chunk, 0, read);
                }
            } catch (IOException ignored) {
                // The output collected so far is kept. Ignore stream read issues.
            }
        }

        @Nonnull
        private String getText() {
            return buffer.toString();
        }

        private boolean isTruncated() {
            return truncated;
        }
    }
}
