package com.homework.amby;

/**
 * One ambient sound: its raw resource id (also the track id), icon, title, and whether it is
 * active (chosen by the user) and playing.
 */
public class Track
{
    private final int id;
    private final int iconId;
    private final String title;
    private boolean active;
    private boolean playing;

    public Track(int soundId, int iconId, String title)
    {
        this.id = soundId;
        this.iconId = iconId;
        this.title = title;
    }

    public int getId()
    {
        return id;
    }

    public int getIconId()
    {
        return iconId;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }
}
