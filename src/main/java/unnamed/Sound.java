package unnamed;

// The music player. The game ships no music files, so it only keeps the track, loops, volume and
// paused state of what would play, and plays nothing.
public class Sound
{
	/**
	 * -1 means no track.
	 */
	public int track = -1;
	public int loops;
	public int volume = 127;
	public boolean paused;
	
	public void play(int track, int loops)
	{
		this.track = track;
		this.loops = loops;
		paused = false;
	}
	
	public void pause()
	{
		paused = true;
	}
	
	public void stop()
	{
		// loops and paused are left as they were.
		track = -1;
	}
	
	public void setVolume(int volume)
	{
		// Any value is kept as given.
		this.volume = volume;
	}
}
