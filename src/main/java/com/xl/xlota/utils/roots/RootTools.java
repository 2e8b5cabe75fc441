package com.xl.xlota.utils.roots;

import com.xl.xlota.utils.roots.rootshell.execution.Shell;

import java.io.File;
import java.io.IOException;

/**
 * 说明：root 检测与 shell 获取
 */
public class RootTools {

    /** PATH 中任一目录下有 su 即视为可以获取 root */
    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(":")) {
                if (new File(dir, "su").exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** root 为 true 时启动 su，否则启动 sh */
    public static Shell getShell(boolean root) throws IOException {
        return new Shell(root ? "su" : "sh");
    }
}
