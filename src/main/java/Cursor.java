import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * An animated sprite instance: plays one animation of a sprite, stepping by the durations of its
 * steps (milliseconds), and draws the current step at its position.
 *
 * The static part is the sound side: slots of clips loaded from a pack, played on channels with
 * javax.microedition.media at the volume level. Sound slot i is entry i of the
 * pack it comes from (raw, tag 0): init loads every non-empty entry of the open pack, loadSound
 * one entry of a named pack. A clip that starts with "RIFF" is played as audio/x-wav, anything
 * else as audio/midi.
 */
final class Cursor {
    static int level = 100;
    private static byte[][] clips;
    private static Player[] players;
    private static Player[] channels;

    private PngSpriteFont sprite;
    private int x;
    private int y;
    private int anim;
    int frame;
    private int time;
    private int loops;
    private boolean done;

    Cursor(PngSpriteFont sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    // Starts animation anim from its first step; loops -1 repeats it for ever, n plays it n times.
    void setAnimation(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
        frame = 0;
        time = 0;
        done = false;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Advances the animation by delta milliseconds. A step of duration 0 holds.
    void update(int delta) {
        if (done)
            return;
        time += delta;
        int duration;
        while ((duration = sprite.getAnimDuration(anim, frame)) > 0 && time >= duration) {
            time -= duration;
            if (frame + 1 < sprite.getAnimFrameCount(anim)) {
                frame++;
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
            } else {
                done = true;
                return;
            }
        }
    }

    void draw() {
        sprite.drawAnimFrame(ScreenFlusher.graphics, anim, frame, x, y, 0);
    }

    // True once an animation played a limited number of times has shown its last step.
    boolean isDone() {
        return done;
    }

    // ---- sound ----

    // Makes the given number of sound slots (and channels) and loads the open pack's clips.
    static void init(int slots) {
        clips = new byte[slots][];
        players = new Player[slots];
        channels = new Player[slots];
        for (int i = 0; i < slots; i++) {
            byte[] clip = ScreenFlusher.packEntry(null, i);
            if (clip != null && clip.length > 0)
                clips[i] = clip;
        }
    }

    // The volume, 0..100, applied to the sounds started from now on.
    static void setLevel(int volume) {
        level = volume;
    }

    // Called every frame; the players run by themselves, so nothing is left to do here.
    static void update() {
    }

    // Loads entry id of the pack into sound slot id.
    static void loadSound(String pack, int id) {
        freeSound(id);
        clips[id] = ScreenFlusher.packEntry(pack, id);
    }

    // Frees sound slot id.
    static void freeSound(int id) {
        if (players[id] != null) {
            for (int i = 0; i < channels.length; i++)
                if (channels[i] == players[id])
                    channels[i] = null;
            players[id].close();
            players[id] = null;
        }
        clips[id] = null;
    }

    private static Player player(int id) throws Exception {
        if (players[id] == null) {
            byte[] clip = clips[id];
            boolean wav = clip.length > 3 && clip[0] == 'R' && clip[1] == 'I' && clip[2] == 'F' && clip[3] == 'F';
            Player p = Manager.createPlayer(new ByteArrayInputStream(clip), wav ? "audio/x-wav" : "audio/midi");
            p.realize();
            p.prefetch();
            players[id] = p;
        }
        return players[id];
    }

    private static void setVolume(Player p, int volume) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null)
            control.setLevel(volume * level / 100);
    }

    // Plays sound id on the channel, stopping what the channel played. times is how often it
    // plays, 0 for until stopped; volume is a percentage of the level. The last argument (0 in
    // the game) is unused.
    static void playSound(int channel, int id, int times, int volume, int unused) throws Exception {
        if (channels[channel] != null)
            channels[channel].stop();
        Player p = player(id);
        p.stop();
        p.setMediaTime(0);
        p.setLoopCount(times == 0 ? -1 : times);
        setVolume(p, volume);
        p.start();
        channels[channel] = p;
    }

    // Plays sound id once on channel 0.
    static void startTrack(int id) throws Exception {
        playSound(0, id, 1, 100, 0);
    }

    static void stopAll() {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] != null) {
                try {
                    channels[i].stop();
                } catch (Exception e) {
                }
                channels[i] = null;
            }
        }
    }

    // The length of sound id in milliseconds.
    static int getLength(int id) {
        try {
            return (int) (player(id).getDuration() / 1000);
        } catch (Exception e) {
            return -1;
        }
    }

    // True while the channel plays a sound.
    static boolean isPlaying(int channel) {
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }
}
