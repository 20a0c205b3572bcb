/*
 * Plays a sound resource "/<name>.b" whose first byte picks the audio format and whose remaining
 * bytes are the audio. Callers construct, call prepare, then playLoop or playOnce. The player sits
 * in a static field, so release and the end-of-media handler act on whichever player was prepared
 * last. A one-shot play releases the player when its media ends.
 */
package app.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * 0 is WAV, 1 MIDI, 2 AMR, 3 MPEG; other values create no player in prepare.
     */
    private int mediaType = 1;
    public static Player player;
    private byte[] data;
    private boolean looping;

    public SoundPlayer(String name) throws IOException {
        // Load the raw sound data from resources
        InputStream in = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".b").toString());
        // A missing resource yields a null stream, so the constructor throws; an empty one leaves
        // mediaType at -1.
        mediaType = in.read();
        // the data runs to the end of the file, which available() need not report in full
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        data = out.toByteArray();
        in.close();
    }

    public final boolean prepare() {
        try {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);

        switch (mediaType) {
            case 3:
                player = Manager.createPlayer(stream, "audio/mpeg");
                break;

            case 0:
                player = Manager.createPlayer(stream, "audio/x-wav");
                break;

            case 2:
                player = Manager.createPlayer(stream, "audio/amr");
                break;

            case 1:
                player = Manager.createPlayer(stream, "audio/midi");
                break;
        }

        player.addPlayerListener(this);
        // realize must precede prefetch in the MMAPI player lifecycle; any failure here or in
        // volume setup makes prepare return false.
        player.realize();
        player.prefetch();

        // Set the volume using global volume setting
        VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
        if (vol != null) {
            vol.setLevel(DisplayHost.volume);
        }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static void release() {
        if (player == null) {
            return;
        }
        try {
            // stop's MediaException is ignored so deallocate and close still run.
            player.stop();
        } catch (MediaException ignored) {
        }
        player.deallocate();
        player.close();
        player = null;
    }

    public final boolean playLoop() {
        looping = true;
        // 10000 repeats keep the sound going for a long time; playOnce sets 1.
        player.setLoopCount(10000);
        try {
            player.start();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public final boolean playOnce() {
        looping = false;
        player.setLoopCount(1);
        try {
            player.start();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public final void playerUpdate(Player player1, String event, Object data) {
        // Only a one-shot play releases at end of media; a looping player stays open when its
        // repeats run out.
        if (event == PlayerListener.END_OF_MEDIA && !looping) {
            try {
                release();
            } catch (Exception ignored) {
            }
        }
    }
}
