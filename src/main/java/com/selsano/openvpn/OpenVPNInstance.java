package com.selsano.openvpn;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages the OpenVPN process
 */
public class OpenVPNInstance {
    /**
     * Exit statuses that prevent an automatic restart even when the process exits with code 0.
     */
    private static final Set<String> FAILED_STATES = new HashSet<>(Arrays.asList(new String[] {"auth-failure", "init_instance"}));
    /**
     * OpenVPN device application
     */
    private String appPath;
    /**
     * application context
     */
    private Context context;
    /**
     * Process running managed lifecycle of the application
     */
    private Process process;
    /**
     * True if the instance should run
     */
    private boolean isRunning;

    private OpenVPNService service;

    public OpenVPNInstance(Context context, OpenVPNService service) {
        this.context = context;
        // Select correct binary
        String arch = System.getProperty("os.arch");
        // Hyphens are not allowed in resource names, so they are swapped before building
        // "openvpn_" + arch. For example, "i686" on API levels below 24 becomes "i686_old".
        arch = arch.replaceAll("-", "_");
        if (arch.startsWith("arm") && arch.contains("l")) {
            arch = "armv7l";
        } else if (arch.startsWith("armv8")) {
            arch = "aarch64";
        }
        if ("i686".equals(arch) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            arch += "_old";
        }
        String appName = "openvpn_" + arch;
        // Returns 0 when no raw resource matches. openRawResource then throws NotFoundException,
        // which is caught below.
        int resource = this.context.getResources().getIdentifier(appName, "raw", this.context.getPackageName());
        // The binary is copied to the same cache path on every construction, replacing the earlier
        // copy.
        File outputFile = new File(this.context.getCacheDir(), "openvpn");
        appPath = null;
        isRunning = false;
        this.service = service;
        // Copy binary to cache
        try {
            InputStream inputStream = this.context.getResources().openRawResource(resource);
            OutputStream outputStream = null;
            boolean copied = false;
            try {
                outputStream = new FileOutputStream(outputFile);
                byte[] buf = new byte[4096];
                int num = 0;
                while ((num = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, num);
                }
                outputStream.flush();
                copied = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                    // The stream is null when the output file could not be opened
                    if (outputStream != null) {
                        outputStream.close();
                        // appPath is set only when the binary was copied whole and the stream closed
                        // without error; otherwise it stays null and initialized() returns false.
                        if (copied) {
                            outputFile.setExecutable(true);
                            appPath = outputFile.getPath();
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        } catch (Resources.NotFoundException e) {
            Log.e("OpenVPN", "Unsupported architecture: " + arch);
            return;
        }
    }

    /**
     * @return true if the OpenVPN executable and folder was created
     */
    public boolean initialized() {
        return appPath != null;
    }

    /**
     * Create a new OpenVPN Process with the provided management interface socket and configuration
     * the config must have the specified management directions
     * @param config                    Configuration for file
     * @param socketLocation            Management Interface Socket Location
     */
    public void start(OpenVPNConfig config, String socketLocation) throws IOException {
        // Create config file
        File configFile = new File(context.getCacheDir() + "/config.ovpn");
        config.writeToFile(configFile, socketLocation, context);
        // Set state to running
        isRunning = true;
        // Create the process controlling thread
        run(configFile.getAbsolutePath());
    }

    private void run(final String configFilePath) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // exec splits this command on whitespace, so neither path may contain spaces.
                    process = Runtime.getRuntime().exec(appPath + " --config " + configFilePath);

                    BufferedReader input = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    String line;
                    // Reading until end of stream logs the output and keeps the pipe drained. The
                    // loop ends when the process closes its output.
                    while ((line = input.readLine()) != null) {
                        Log.d("OpenVPN", line);
                    }


                    // Wait for exit, and for the management connection to read its last state
                    process.waitFor();
                    service.awaitManagementEnd();
                    synchronized (OpenVPNInstance.this) {
                        if (isRunning) {
                            // If service didn't close it we need to try again
                            if (process.exitValue() == 0 && !FAILED_STATES.contains(service.getLastExitStatus())) {
                                OpenVPNInstance.this.run(configFilePath);
                            } else {
                                // If service closed it we need to reset it's connected status
                                service.stopVPN();
                                service.sendStatusBroadcast("EXITING", service.getLastExitStatus());
                                service.sendServiceStatusBroadcast(OpenVPNService.SERVICE_STATUS_FAILED);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Set the running process to stop
     */
    public synchronized void stop() {
        // Only clears the flag; the process is not killed. When it exits, the watching thread sees
        // the flag and does not restart it.
        isRunning = false;
    }

    /**
     * @return true if the process is supposed to be running
     */
    public synchronized boolean isRunning() {
        return isRunning;
    }
}
