package com.selsano.openvpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes an OpenVPN configuration file with the management options this library needs
 */
public class OpenVPNConfig {
    private String config;

    public OpenVPNConfig(String config) {
        this.config = config;
    }

    public void writeToFile(File file, String socketPath, Context context) {
        // Any existing file is replaced.
        try (FileOutputStream os = new FileOutputStream(file)) {

            StringBuilder sb = new StringBuilder();
            // Append necessary values to work with library
            sb.append(config)
                    // Management interface
                    .append("\nmanagement ")
                        .append(socketPath)
                        .append(" unix")
                    .append("\nmanagement-client")
                    // Normal library api's
                    .append("\nmanagement-query-passwords")
                    .append("\nmanagement-hold")
                    .append("\nallow-recursive-routing")
                    // Temp dir for writing files
                    .append("\ntmp-dir ")
                        .append(context.getCacheDir())
                        .append("\n");

            // getBytes uses the platform default charset.
            os.write(sb.toString().getBytes());
        } catch (Exception e) {
            // Failures are only printed; the caller is not told and goes on to start the process.
            e.printStackTrace();
        }
    }
}
