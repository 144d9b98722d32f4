/*
 * Looks for signs of a rooted device: a build signed with test keys, the Superuser app under
 * /system/app, or a su command that can be started.
 */
package unnamed;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootDetector {

    private static Logger logger = LoggerFactory.getLogger(RootDetector.class);

    /**
     * Stops at the first check that reports root, so su is started only when the build tags and
     * the Superuser file show nothing.
     */
    public static boolean isRooted() {
        if (hasTestKeys()) {
            return true;
        }

        if (hasSuperuserApk()) {
            return true;
        }

        if (hasSuBinary()) {
            return true;
        }

        return false;
    }

    public static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    public static boolean hasSuperuserApk() {
        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    public static boolean hasSuBinary() {
        Process process = null;
        List<String> processResult = new ArrayList<String>();

        try {
            // When no su can be started, exec throws IOException and the method returns false.
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            return false;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(process
                .getInputStream()));

        // An IOException while closing input or reading output only stops the collection of lines.
        try {
            String line;

            // Closing su's input ends an interactive su shell, so its output reaches its end.
            process.getOutputStream().close();
            while ((line = reader.readLine()) != null) {
                processResult.add(line);
            }
        } catch (IOException e) {
        }
        // The process is destroyed whether or not reading failed, so no su shell is left running.
        process.destroy();

        if (processResult != null) {
            return true;
        } else {
            return false;
        }
    }

}
