/*
 * Holds an id and the shell lines to run. Both callbacks are empty here; subclasses override them
 * to receive output, and Shell calls them from its reader thread.
 */
package com.xl.xlota.utils.roots.rootshell.execution;

/**
 * 说明：交给 Shell 执行的命令；输出逐行回调 commandOutput，结束时回调 commandCompleted(退出码)
 */
public class Command {

    final int id;
    /**
     * Each element is written as its own shell line, and the end marker follows the last one.
     */
    final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandCompleted(int id, int exitcode) {
    }
}
