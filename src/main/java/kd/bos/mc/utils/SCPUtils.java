/*
 * Runs shell commands and SFTP uploads on a remote Machine over JSch. openSession connects with
 * either the machine password or a key file. execShell runs one command on an exec channel and
 * gathers the output, exit code and command text into a ShellResult. upload copies a local file
 * tree through put and mkdirs on one SFTP channel. The Session-taking methods leave the session
 * open for the caller, while the Machine-taking execShell opens and closes its own.
 */
package kd.bos.mc.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * SSH 命令与 SFTP 上传。机器无密码时用密钥登录，密钥文件取系统属性 mc.ssh.key（默认 ~/.ssh/id_rsa）。
 */
public class SCPUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(SCPUtils.class);
    /**
     * Milliseconds allowed for each session and channel connect.
     */
    private static final int TIMEOUT = 30000;

    /** 命令执行结果 */
    public static class ShellResult {
        private final String std_in;
        private final String std_out;
        private final String std_err;
        private final int exitCode;

        public ShellResult(String stdIn, String stdOut, String stdErr, int exitCode) {
            this.std_in = stdIn;
            this.std_out = stdOut;
            this.std_err = stdErr;
            this.exitCode = exitCode;
        }

        public String getStd_in() {
            return std_in;
        }

        public String getStd_out() {
            return std_out;
        }

        public String getStd_err() {
            return std_err;
        }

        public int getExitCode() {
            return exitCode;
        }
    }

    public static Session openSession(Machine machine) throws JSchException {
        if (Objects.isNull(machine) || StringUtils.isEmpty(machine.getIp())) {
            throw new JSchException("machine is not configured");
        }
        JSch jsch = new JSch();
        if (StringUtils.isEmpty(machine.getPassword())) {
            jsch.addIdentity(System.getProperty("mc.ssh.key",
                    System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "id_rsa"));
        }
        Session session = jsch.getSession(machine.getUser(), machine.getIp(), machine.getPort());
        if (StringUtils.isNotEmpty(machine.getPassword())) {
            session.setPassword(machine.getPassword());
        }
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.connect(TIMEOUT);
        return session;
    }

    /** 在机器上执行命令 */
    public static ShellResult execShell(Machine machine, String command) throws JSchException, IOException {
        // The session is disconnected in finally whether the command succeeds or throws.
        Session session = openSession(machine);
        try {
            return execShell(session, command);
        } finally {
            session.disconnect();
        }
    }

    public static ShellResult execShell(Session session, String command) throws JSchException, IOException {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        channel.setCommand(command);
        // The error stream and the stdout stream are attached before connect so that no early
        // output is missed; both are buffered fully in memory.
        channel.setErrStream(err);
        InputStream in = channel.getInputStream();
        channel.connect(TIMEOUT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
        // End of stdout can arrive before the exit status, so the channel is polled every 20 ms
        // until it closes. On interrupt the flag is restored and the loop stops, and the exit
        // status may then not be set yet.
        while (!channel.isClosed()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        channel.disconnect();
        ShellResult result = new ShellResult(command, new String(out.toByteArray(), StandardCharsets.UTF_8),
                new String(err.toByteArray(), StandardCharsets.UTF_8), channel.getExitStatus());
        LOGGER.info("ssh {}@{}: {} -> {}", session.getUserName(), session.getHost(), command, result.getExitCode());
        return result;
    }

    /**
     * A null result or any non-zero exit code counts as failure.
     */
    public static boolean isResultOk(ShellResult result) {
        return Objects.nonNull(result) && result.getExitCode() == 0;
    }

    /** 单引号包裹路径，避免被 shell 解释 */
    public static String quote(String path) {
        // Each single quote is closed, escaped and reopened, so a's becomes 'a'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /** 递归上传本地文件或目录下的内容到远程目录 */
    public static void upload(Session session, File local, String remoteDir) throws JSchException, SftpException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(TIMEOUT);
        try {
            mkdirs(sftp, remoteDir);
            // For a directory, its children go into remoteDir, so the directory's own name is not
            // recreated remotely; a single file lands directly in remoteDir.
            if (local.isDirectory()) {
                File[] children = local.listFiles();
                for (File child : children == null ? new File[0] : children) {
                    put(sftp, child, remoteDir);
                }
            } else {
                put(sftp, local, remoteDir);
            }
        } finally {
            sftp.disconnect();
        }
    }

    private static void put(ChannelSftp sftp, File file, String remoteDir) throws SftpException {
        // Adds a slash only when remoteDir lacks one, recurses into subdirectories, and overwrites
        // any existing remote file.
        String target = remoteDir.endsWith("/") ? remoteDir + file.getName() : remoteDir + "/" + file.getName();
        if (file.isDirectory()) {
            mkdirs(sftp, target);
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                put(sftp, child, target);
            }
        } else {
            sftp.put(file.getPath(), target, ChannelSftp.OVERWRITE);
        }
    }

    private static void mkdirs(ChannelSftp sftp, String dir) throws SftpException {
        // Builds the path one segment at a time, so /opt/a/b is checked as /opt/, /opt/a/ and
        // /opt/a/b/. Empty segments from doubled slashes are skipped, and a relative dir resolves
        // against the SFTP working directory.
        StringBuilder path = new StringBuilder(dir.startsWith("/") ? "/" : "");
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            path.append(part).append('/');
            try {
                sftp.stat(path.toString());
            } catch (SftpException e) {
                sftp.mkdir(path.toString());
            }
        }
    }
}
