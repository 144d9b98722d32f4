package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * Keeps two clipboards apart: what is copied while suspended and what is copied otherwise,
 * swapping them on each suspend and resume.
 */
public class ClipboardGuard {

    private ClipboardManager clipboard;
    private ClipData savedClip = null;
    private ClipData pendingClip = null;
    private boolean suspended = false;

    public ClipboardGuard(Context context) {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // Saves the current clip and puts back the clip kept from the last resume
    public void suspend() {
        synchronized (this) {
            // Repeated suspend or resume calls do nothing, so a saved clip is never overwritten by
            // the swapped-in one.
            if (suspended) return;

            savedClip = clipboard.getPrimaryClip();

            applyClip(pendingClip);

            suspended = true;
        }
    }

    // Keeps the current clip and puts back the clip saved on suspend
    public void resume() {
        synchronized (this) {
            if (!suspended) return;

            pendingClip = clipboard.getPrimaryClip();

            applyClip(savedClip);

            suspended = false;
        }
    }

    private synchronized void applyClip(ClipData clip) {
        // on Samsung devices the clipboard is first filled with zero-width spaces
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            String zeroWidthSpaces = "";
            // Writes 20 clips of growing length, from one to twenty characters.
            for (int i = 0; i < 20; i++) {
                zeroWidthSpaces+="\u200B";
                clipboard.setPrimaryClip(ClipData.newPlainText("", zeroWidthSpaces));
            }
        }

        // A null clip leaves empty plain text on the clipboard rather than the previous content.
        if (clip != null) {
            clipboard.setPrimaryClip(clip);
        } else {
            ClipData zeroData = ClipData.newPlainText("", null);
            clipboard.setPrimaryClip(zeroData);
        }
    }
}
