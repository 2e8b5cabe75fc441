/*
 * The constructor starts the process with stderr merged into stdout, plus a daemon reader thread.
 * add writes a command's lines and a marker echo, then queues the command. The reader gives each
 * output line to the command at the head of the queue. The queue is the only state that callers
 * and the reader share, and both sides lock on it. The pairing holds because the shell runs
 * commands in the order they were written.
 */
package com.xl.xlota.utils.roots.rootshell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * 说明：一个 shell 进程(sh 或 su)，按加入顺序执行命令。每条命令后输出带 $? 的结束标记，
 * 读取线程据此把输出行(含错误输出)交给当前命令，并在标记处回调退出码。
 */
public class Shell {

    private static final String END_MARK = "__XLOTA_CMD_END__";

    /**
     * Set by close, or when the reader reaches end of stream or an I/O error. It is volatile so
     * caller threads see the reader's write.
     */
    public volatile boolean isClosed;
    private final Process process;
    private final OutputStream stdin;
    private final LinkedList<Command> commands = new LinkedList<>();

    public Shell(String shell) throws IOException {
        process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        stdin = process.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readOutput();
            }
        });
        // A daemon thread, so a shell left open does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    public Command add(Command command) throws IOException {
        if (isClosed) {
            throw new IOException("Shell is closed");
        }
        StringBuilder script = new StringBuilder();
        for (String line : command.command) {
            script.append(line).append('\n');
        }
        // The shell expands $? to the exit status of the command's last line, e.g. 0 for success
        // and nonzero for failure.
        script.append("echo \"").append(END_MARK).append(" $?\"\n");
        // The command is queued before its text is written, so its first output line never finds
        // an empty queue.
        synchronized (commands) {
            commands.add(command);
        }
        stdin.write(script.toString().getBytes());
        stdin.flush();
        return command;
    }

    private void readOutput() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Command command;
                synchronized (commands) {
                    command = commands.peek();
                }
                if (command == null) {
                    // Output that arrives with no pending command is dropped.
                    continue;
                }
                int mark = line.indexOf(END_MARK);
                if (mark >= 0) {
                    // 命令输出末尾没有换行时，标记与最后一段输出在同一行
                    if (mark > 0) {
                        command.commandOutput(command.id, line.substring(0, mark));
                    }
                    synchronized (commands) {
                        // The command leaves the queue before commandCompleted runs, so lines from
                        // a command added inside that callback go to the right command.
                        commands.poll();
                    }
                    // The status is the text after the marker, trimmed, e.g. " 0" parses to 0.
                    command.commandCompleted(command.id, Integer.parseInt(line.substring(mark + END_MARK.length()).trim()));
                } else {
                    command.commandOutput(command.id, line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Set whenever the reader stops, so later add calls throw instead of writing to a
            // process that has ended.
            isClosed = true;
        }
    }

    /** 结束输入并让 shell 在执行完已加入的命令后退出 */
    public void close() throws IOException {
        if (isClosed) {
            return;
        }
        // Marked closed first so that later add calls throw. The exit line goes after the pending
        // commands, so they still run and report.
        isClosed = true;
        stdin.write("exit\n".getBytes());
        stdin.flush();
        stdin.close();
    }
}
