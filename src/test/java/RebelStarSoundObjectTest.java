import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.Test;

// Runs on the sound device stand-in: stubs/sound-device must have started PulseAudio.
class RebelStarSoundObjectTest
{
	// SoundData[0]: 41 letter pairs, 884 samples in all.
	static final String SOUND_0 = "EABAEADAGAFAJAHALAJANALAPAOARAQAUASAWAUAYAWAABYACBBBEBDBHBFBJBHBLBJBNBMBPBOBSBQBBA";
	// Sound 14 is 49,092 samples, 2226 ms at 22050 Hz.
	static final long SOUND_14_MS = 49092 * 1000L / 22050;

	static byte[] samples(RebelStarSoundObject s) throws Exception
	{
		return AudioSystem.getAudioInputStream(s).readAllBytes();
	}

	static TreeSet<Integer> levels(byte[] data)
	{
		// TreeSet keeps each level once, in ascending order, for the list comparisons.
		TreeSet<Integer> set = new TreeSet<>();
		for (byte b : data)
			set.add(b & 0xFF);
		return set;
	}

	static Clip clipOf(RebelStarSoundObject s) throws Exception
	{
		// The clip field is private, so the tests read it through reflection.
		Field f = RebelStarSoundObject.class.getDeclaredField("clip");
		f.setAccessible(true);
		return (Clip)f.get(s);
	}

	@Test
	void streamIsWavDataOfTheSumOfThePairs() throws Exception
	{
		AudioInputStream in = AudioSystem.getAudioInputStream(new RebelStarSoundObject(0, 1f));
		AudioFormat f = in.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_UNSIGNED, f.getEncoding());
		assertEquals(22050f, f.getSampleRate());
		assertEquals(8, f.getSampleSizeInBits());
		assertEquals(1, f.getChannels());
		assertEquals(884, in.getFrameLength());
		assertEquals(884, in.readAllBytes().length);
	}

	@Test
	void headerHoldsTotalAndDataLengthsLeastSignificantByteFirst() throws Exception
	{
		// These 58 bytes end with the data-length field, and the samples follow directly.
		byte[] h = new RebelStarSoundObject(0, 1f).readNBytes(58);
		// 884 data bytes = 0x374, 942 in all = 0x3AE.
		assertArrayEquals(new byte[] {(byte)0xAE, 0x03, 0, 0}, new byte[] {h[4], h[5], h[6], h[7]});
		assertArrayEquals(new byte[] {0x74, 0x03, 0, 0}, new byte[] {h[54], h[55], h[56], h[57]});
	}

	@Test
	void eachLevelLastsExactlyItsPair() throws Exception
	{
		List<Integer> pairs = new ArrayList<>();
		for (int i = 0; i < SOUND_0.length(); i += 2)
			pairs.add((SOUND_0.charAt(i) - 'A') + (SOUND_0.charAt(i + 1) - 'A') * 26);

		List<Integer> runs = new ArrayList<>();
		byte[] data = samples(new RebelStarSoundObject(0, 1f));
		// A run ends at the last byte or where the next byte differs, so neighbouring levels must
		// differ for runs to match pairs.
		for (int i = 0, start = 0; i < data.length; i++)
			if (i == data.length - 1 || data[i + 1] != data[i])
			{
				runs.add(i + 1 - start);
				start = i + 1;
			}
		assertEquals(pairs, runs);
	}

	@Test
	void volumeSetsTheTwoLevelsOfLaterSounds() throws Exception
	{
		RebelStarSoundObject s = new RebelStarSoundObject(0, 1f);
		assertEquals(List.of(0, 255), List.copyOf(levels(samples(s))));

		// This is a fresh object, since the first stream was read to its end.
		s = new RebelStarSoundObject(0, 1f);
		s.SetVolume(0.5f);
		assertEquals(List.of(64, 191), List.copyOf(levels(samples(s))));
	}

	@Test
	void readSkipAvailableAndResetFollowTheStream() throws Exception
	{
		InputStream s = new RebelStarSoundObject(0, 1f);
		// 942 bytes are a 58-byte header plus 884 samples.
		assertEquals(942, s.available());
		// A zero-length read returns 0, not -1, while bytes remain.
		assertEquals(0, s.read(new byte[0]));
		assertEquals(100, s.skip(100));
		assertEquals(842, s.available());

		// A mark in the middle of a level must bring back the same wave, not just the position.
		s.mark(0);
		byte[] first = s.readNBytes(300);
		s.reset();
		assertArrayEquals(first, s.readNBytes(300));

		// After the reset and 300 bytes the position is 400, so only 942 − 400 = 542 remain to
		// skip.
		assertEquals(542, s.skip(1000));
		assertEquals(0, s.available());
		assertEquals(-1, s.read());
		assertEquals(-1, s.read(new byte[10]));
	}

	@Test
	void soundNumberOutsideTheDataThrows()
	{
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new RebelStarSoundObject(-1, 1f));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new RebelStarSoundObject(20, 1f));
	}

	@Test
	void playReturnsAtOnceAndWaitAtTheEnd()
	{
		RebelStarSoundObject s = new RebelStarSoundObject(14, 1f);
		long t = System.currentTimeMillis();
		s.Play();
		// Play must return before the 2226 ms sound could have ended.
		assertTrue(System.currentTimeMillis() - t < SOUND_14_MS);
		s.Wait();
		assertTrue(System.currentTimeMillis() - t >= SOUND_14_MS);
	}

	@Test
	void playWaitLastsTheSoundAfterAnEarlierSound()
	{
		// The first sound in a JVM hides a Wait that returns before the clip has started.
		new RebelStarSoundObject(0, 1f).PlayWait();
		long t = System.currentTimeMillis();
		new RebelStarSoundObject(14, 1f).PlayWait();
		assertTrue(System.currentTimeMillis() - t >= SOUND_14_MS);
	}

	@Test
	void everyClipIsClosedSoPlayNeverRunsOutOfLines() throws Exception
	{
		RebelStarSoundObject s = new RebelStarSoundObject(0, 1f);
		for (int i = 0; i < 70; i++)
		{
			s.Play();
			// Wait starts while the 40 ms sound is still playing.
			Thread.sleep(5);
			s.Wait();
		}
	}

	@Test
	void waitAndStopWithNoClipReturn()
	{
		RebelStarSoundObject s = new RebelStarSoundObject(0, 1f);
		s.Stop();
		s.Wait();
		s.PlayWait();
		s.Wait();

		s.SetMute(true);
		s.Play();
		s.SetMute(false);
		s.Wait();
	}

	@Test
	void loopPlaysUntilStop() throws Exception
	{
		// Sound 0 lasts 40 ms, so a Wait still running after half a second is on a loop.
		RebelStarSoundObject s = new RebelStarSoundObject(0, 1f);
		s.Loop();
		Thread waiter = new Thread(s::Wait);
		waiter.start();
		// The join times out while Wait is still held by the loop.
		waiter.join(500);
		assertTrue(waiter.isAlive());

		// The clip is taken before Stop so its state can be checked afterwards.
		Clip clip = clipOf(s);
		s.Stop();
		waiter.join(2000);
		assertFalse(waiter.isAlive());
		assertFalse(clip.isOpen());

		// A later Play closes the loop, which Stop could no longer reach.
		s.Loop();
		clip = clipOf(s);
		s.Play();
		assertFalse(clip.isOpen());
		s.Wait();

		// A Stop at once after Loop, before the clip reports running, stops it too. That moment is
		// hit only now and then, hence the rounds.
		for (int i = 0; i < 100; i++)
		{
			s.Loop();
			clip = clipOf(s);
			s.Stop();
			assertFalse(clip.isOpen());
		}
	}

	@Test
	void mutedPlayOpensNoClipButWaitTakesTheSoundsLength() throws Exception
	{
		RebelStarSoundObject s = new RebelStarSoundObject(0, 1f);
		s.SetMute(true);
		long t = System.currentTimeMillis();
		s.Play();
		assertNull(clipOf(s));
		s.Wait();
		// 942 bytes at 22050 a second.
		assertTrue(System.currentTimeMillis() - t >= 42);
	}

	@Test
	void mutingAPlayingSoundSetsItsClipsMuteControl() throws Exception
	{
		RebelStarSoundObject s = new RebelStarSoundObject(0, 1f);
		s.Loop();
		// This lets the loop start, so the mute reaches a playing clip.
		Thread.sleep(200);
		s.SetMute(true);
		assertTrue(((BooleanControl)clipOf(s).getControl(BooleanControl.Type.MUTE)).getValue());
		s.SetMute(false);
		s.Stop();
	}
}
