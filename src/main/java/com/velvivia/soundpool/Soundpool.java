package com.velvivia.soundpool;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velvivia.game.Interface;

import java.io.IOException;

public class Soundpool

{
		static SoundPool sp				= null;
		static AssetManager aMan 	= null;
		/**
		 * Sound slots: -1 marks a free slot, any other value is a SoundPool sound id. SoundIndex
		 * is one past the highest slot in use.
		 */
		static int Sounds[];
		/**
		 * The stream id from each slot's last play(), which stop() takes.
		 */
		static int Streams[];
		static int SoundIndex = 0;
	
	public static void pauseSound()
	{
		if(sp != null)
		{
			sp.autoPause();
		}
	}
	
	public static void resumeSound()
	{
		if(sp != null)
		{
			sp.autoResume();
		}
	}
	
	/*
	 * 
	 *  soundpool
	 */	
	public void createSoundPool()
	{
		// Up to 16 sounds play at once on the music stream.
		sp = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);

		aMan = Interface.getContext().getAssets();

		Sounds = new int[32];
		Streams = new int[32];
		for(int i = 0; i < 32; i++)
		{
			Sounds[i] = -1;
		}
		SoundIndex = 0;
	}
	
	
	/*
	 * 
	 * 	cleanup soundpool
	 */
	public void destroySoundPool()
	{
		pauseSound();
		if(sp != null)
		{
			sp.release();
		}
		sp = null;
	}
	
	
	/*
	 * 
	 *  load sound
	 */	
	public int loadSound(String filename)
	{
		if(sp == null)
		{
			return -1;
		}


	
		try
		{
			int index = SoundIndex;
			// Free slots below SoundIndex are reused first; otherwise the next slot is taken.
			// With all 32 slots taken, the load fails as an unreadable file does, with -1.
			for(int ii = 0; ii < SoundIndex; ii++)
			{
				if(Sounds[ii] == -1)
				{
					index = ii;
					break;
				}
			}
			if(index == Sounds.length)
			{
				return -1;
			}
			// Marks the slot as taken before load() in case load throws; on IOException the slot
			// keeps 1.
			Sounds[index] = 1;
			try (AssetFileDescriptor fd = aMan.openFd(filename))
			{
				Sounds[index] = sp.load(fd, 1);
			}

			if(index == SoundIndex)
			{
				SoundIndex++;				
			}			
			
			return index;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		return -1;
	}
	
	/*
	 * 
	 *  play sound
	 *
	 *  volume is kept just below 1.0
	 */	
	public int playSound(int index, float volume)
	{		
		// Index is not range-checked. Returns 0 on failure, which is also a valid slot number.
		if(Sounds[index] != -1 && sp != null)
		{
			// Full volume is lowered to 0.99.
			if(volume == 1.0f)
			{
				volume = 0.99f;
			}
			
			Streams[index] = sp.play(Sounds[index], volume, volume, 1, 0, 1.0f);
			return index;
		}
		return 0;
	}	
	
	/*
	 * 
	 *  stop sound
	 */	
	public void stopSound(int index)
	{
		if(Sounds[index] != -1 && sp != null)
		{
			sp.stop(Streams[index]);			
		}		
	}
	
	
	/*
	 * 
	 *  unload sound
	 */	
	public void unloadSound(int index)
	{
		stopSound(index);
		
		if(Sounds[index] != -1 && sp != null)
		{
			sp.unload(Sounds[index]);
			
			Sounds[index] = -1;
			
			// SoundIndex shrinks only when the top slot is freed; freed slots below it are reused
			// by loadSound.
			if(index == SoundIndex - 1)
			{
				SoundIndex--;
			}			
		}		
	}
}
