/*
 * Wraps one MIDP media Player that loads the resource "music/<name><extension>", realizes and
 * prefetches it, sets its loop count and volume level, and then starts it. The volume levels,
 * soundEnabled and useMusicVolume are static and shared by every instance. Each instance keeps the
 * last name, type, loop count and mode, so that playBass and setVolume can rebuild the same clip
 * later. The playing flag, together with a check for the PREFETCHED state, tells apart a clip that
 * is still running from one that has ended. release closes the player and clears that flag.
 */
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

    public static String[] soundNames = {
        "tm_shouqiang", "tm_jiqiang", "tm_sandan", "tm_huojiandan", "tm_jiguang", "tm_shouliudan", "waixingrenjiguang", "boss5jiguang", "tm_daokan", "tm_Death", 
        "Thanks", "disiwang", "waixingrensiwang", "tm_munaiyisiwang", "baozha"
    };
    public static String[] jingleNames = {
        "meizhangshengli", "GameOver"
    };
    public static String consumableNames[] = {
        "tm_chijiqiang", "tm_chisandan", "tm_chihuojian", "tm_chijiguang", "tm_chidaoju", "tm_chidanyao"
    };
    private Player player;
    private VolumeControl musicVolumeControl;
    private VolumeControl effectVolumeControl;
    /**
     * Shared music level; setVolume keeps it within 0 to 100, and start plays nothing in mode 0
     * while it is 0 or below.
     */
    public static int musicVolume = 0;
    public static int effectVolume = 0;
    /**
     * While false, load, playBass and release skip all Player work and only record the name (and,
     * in load, the loop count).
     */
    private static boolean soundEnabled = true;
    private String mediaType;
    private String soundName;
    private boolean playing;
    private byte loopCount;
    /**
     * 1 selects the effect volume control and level; any other value selects the music ones.
     */
    private byte volumeMode;
    /**
     * Decides whether setVolume changes the music level or the effect level.
     */
    public static boolean useMusicVolume = true;
    /**
     * Set before load runs so the equals call in load has a receiver; it changes only after
     * createPlayer succeeds.
     */
    private String currentName;

    /**
     * Creates players for three content types from a null stream and discards them; an exception
     * on any call skips the calls after it and is swallowed.
     */
    public static void initPlayers()
    {
        try
        {
            javax.microedition.media.Manager.createPlayer(null, "audio/midi");
            javax.microedition.media.Manager.createPlayer(null, "audio/x-wav");
            javax.microedition.media.Manager.createPlayer(null, "audio/mpeg");
        }
        catch(Exception _ex) { }
    }

    public final void load(String name, String type, byte loops, boolean autoStart, byte mode)
    {
        // When disabled, mediaType and volumeMode keep their earlier values, while name and loops
        // are recorded for later reloads.
        if(!soundEnabled)
        {
            soundName = name;
            loopCount = loops;
            return;
        }
        mediaType = type;
        volumeMode = mode;
        soundName = name;
        loopCount = loops;
        // An unknown type leaves the extension empty. For example, "midi" gives the path
        // music/<name>.mid with content type audio/midi, and "ogg" would give music/<name> with
        // content type audio/ogg.
        String extension = "";
        if(type.equals("midi"))
            extension = ".mid";
        else
        if(type.equals("x-wav"))
            extension = ".wav";
        else
        if(type.equals("mpeg"))
            extension = ".mp3";
        try
        {
            // Reloading the clip that is already playing is skipped so it does not restart from
            // the beginning; one that has ended (PREFETCHED) is loaded again.
            if(playing && player.getState() == Player.PREFETCHED)
                playing = false;
            if(currentName.equals(name) && playing)
                return;
            // The previous player is closed before a new one replaces it, so each instance holds
            // at most one open player.
            release();
            System.out.println(new StringBuffer().append("============init>>>>").append("music/").append(name).append(extension).toString());
            player = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("music/").append(name).append(extension).toString()), new StringBuffer().append("audio/").append(type).toString());
            currentName = name;
            player.realize();
            player.prefetch();
            // Per the MIDP API, -1 loops without end, which is the value the constructor first
            // stores.
            player.setLoopCount(loopCount);
            switch(volumeMode)
            {
            case 1:
                effectVolumeControl = (VolumeControl)player.getControl("VolumeControl");
                effectVolumeControl.setLevel(effectVolume);
                break;

            default:
                musicVolumeControl = (VolumeControl)player.getControl("VolumeControl");
                musicVolumeControl.setLevel(musicVolume);
                break;
            }
            // start may still leave the clip silent if the chosen volume level is 0 or below.
            if(autoStart)
                start();
        }
        catch(Throwable throwable)
        {
            // Any failure is printed and swallowed, so callers learn of it only through the
            // playing flag.
            throwable.printStackTrace();
        }
    }

    /**
     * loopCount and currentName are set first because load reads currentName before it assigns it.
     */
    public MusicPlayer(String name, String type, byte loops, boolean autoStart, byte mode)
    {
        loopCount = -1;
        currentName = "";
        load(name, type, loops, autoStart, mode);
    }

    /**
     * Rebuilds and restarts the last recorded clip when it is not playing, using the stored name,
     * type, loop count and mode.
     */
    public final void playBass()
    {
        // A clip that has ended (PREFETCHED) is no longer playing.
        if(playing && player.getState() == Player.PREFETCHED)
            playing = false;
        if(playing)
            return;
        String name = soundName;
        String type = mediaType;
        byte loops = loopCount;
        String extension = "";
        System.out.println(new StringBuffer().append("bass_play-------->>>").append(name).toString());
        if(!soundEnabled)
        {
            soundName = name;
            return;
        }
        // Since name equals soundName, only the playing flag decides whether to reload.
        if(!name.equals(soundName) || !playing)
        {
            mediaType = type;
            soundName = name;
            loopCount = loops;
            if(type.equals("midi"))
                extension = ".mid";
            else
            if(type.equals("x-wav"))
                extension = ".wav";
            else
            if(type.equals("mpeg"))
                extension = ".mp3";
            try
            {
                release();
                player = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("music/").append(name).append(extension).toString()), new StringBuffer().append("audio/").append(mediaType).toString());
                player.realize();
                player.prefetch();
                player.setLoopCount(loops);
                // As in load, mode 1 uses the effect volume control and every other mode the music
                // control.
                switch(volumeMode)
                {
                case 1:
                    System.out.println(new StringBuffer().append("effectVol ------------ ").append(effectVolume).toString());
                    effectVolumeControl = (VolumeControl)player.getControl("VolumeControl");
                    effectVolumeControl.setLevel(effectVolume);
                    break;

                default:
                    musicVolumeControl = (VolumeControl)player.getControl("VolumeControl");
                    musicVolumeControl.setLevel(musicVolume);
                    break;
                }
                // Unlike load, this starts without an autoStart flag, although start still checks
                // the volume level.
                start();
            }
            catch(Throwable throwable) { }
        }
    }

    /**
     * The player is deallocated and then closed, and is set to null so a second call does nothing.
     */
    public final void release()
    {
        // playing is cleared even while sound is disabled.
        playing = false;
        if(!soundEnabled)
            return;
        try
        {
            if(player != null)
            {
                player.deallocate();
                player.close();
                player = null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void setVolume(int level, boolean flag)
    {
        // Levels outside 0 to 100, the VolumeControl range, are ignored.
        if(level < 0 || level > 100)
            return;
        if(useMusicVolume)
        {
            musicVolume = level;
            // For a stopped clip, a positive level reloads and starts it; for example,
            // setVolume(50, ...) with nothing playing calls load with autoStart true.
            if(!playing)
            {
                if(level <= 0)
                    return;
                load(soundName, mediaType, loopCount, true, volumeMode);
            } else
            if(level == 0)
            {
                release();
                return;
            }
            // Only a music player that is playing has its own current control; after a failed
            // reload nothing plays, and the next load applies musicVolume.
            if(playing && volumeMode != 1)
                musicVolumeControl.setLevel(level);
            System.out.println(new StringBuffer().append("--------bass_volumControl>>>>setLevel : ").append(level).toString());
        } else
        {
            // Only the stored effect level changes; it is applied at the next load or start in
            // mode 1.
            effectVolume = level;
        }
    }

    public final void start()
    {
        switch(volumeMode)
        {
        // Modes other than 0 and 1 start without any volume check.
        default:
            break;

        case 0:
            if(musicVolume <= 0)
                return;
            // Reapplies the level, since the shared value may have changed after load.
            musicVolumeControl.setLevel(musicVolume);
            break;

        case 1:
            if(effectVolume <= 0)
                return;
            effectVolumeControl.setLevel(effectVolume);
            break;
        }
        try
        {
            // PREFETCHED: playback has ended, so it may be started again
            if(playing && player.getState() == Player.PREFETCHED)
                playing = false;
            if(playing)
                return;
            player.start();
            // playing is set only after start returns without throwing.
            playing = true;
        }
        catch(IllegalStateException illegalstateexception)
        {
            illegalstateexception.printStackTrace();
        }
        catch(MediaException mediaexception)
        {
            mediaexception.printStackTrace();
        }
    }

}
