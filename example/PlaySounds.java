// Plays the sound numbers given on the command line (0 to 19) one after another, each to its end.
public class PlaySounds
{
	public static void main (String[] args)
	{
		for (String arg : args)
		{
			System.out.println("Playing sound " + arg);
			// A non-number argument throws NumberFormatException and ends the run.
			new RebelStarSoundObject(Integer.parseInt(arg), 1.0f).PlayWait();
		}
	}
}
