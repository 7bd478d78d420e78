package com.velvivia.kamcord;

import com.kamcord.android.AudioSource;
import com.velvivia.cLib.VelviviaLib;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class KamcordLibAudioSource implements AudioSource
{
    /**
     * These values are static, so setConfig changes them for every instance.
     */
    private static int SAMPLE_RATE = 44100;
    private static int NUM_CHANNELS = 1;
    private static int NUM_BYTES_PER_CHANNEL = 2;

	/**
	 * Time in seconds up to which samples have been handed to Kamcord.
	 */
	double timeMarker;
	int totalSamples;

	// The number of audio samples ready to be consumed by Kamcord
	@Override
	public int getNumAudioSamplesReady() {
		// Real time elapsed past timeMarker, in samples. For example, 0.5 s at 44100 Hz gives
		// 22050 samples.
		return (int)(((System.nanoTime() * 1.0E-9) - timeMarker) * SAMPLE_RATE);
	}

	// The number of bytes per channel
	@Override
	public int getNumBytesPerChannel()
	{
		return NUM_BYTES_PER_CHANNEL;
	}

	// The number of channels
	@Override
    public int getNumChannels()
    {
        return NUM_CHANNELS;
    }

	// The sample rate (samples per second).
	@Override
	public int getSampleRate()
	{
		return SAMPLE_RATE;
	}

	// Kamcord calls this to get a 'correctly sized buffer of audio data'
	@Override
	public void obtainAudioSamples(ByteBuffer buffer, int numberOfSamples)
	{
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        short buf[] = new short[numberOfSamples * NUM_CHANNELS];
        VelviviaLib.fillAudioForKamcord(buf,numberOfSamples);
		totalSamples = numberOfSamples;
		// Moves the marker forward by the time the delivered samples cover, so the ready count
		// drops by that amount. For example, 4410 samples at 44100 Hz is 0.1 s.
		timeMarker += (1.0 * totalSamples) / SAMPLE_RATE;
        shortBuffer.put(buf);
	}
	
	public void setConfig(int sampleRate,int numChannels,int numBytesPerChannel)
	{
		SAMPLE_RATE = sampleRate;
		NUM_CHANNELS = numChannels;
		NUM_BYTES_PER_CHANNEL = numBytesPerChannel;
	}

	// Skip audio samples
	@Override
	public void skip()
	{
		// Moves the marker to now, so any backlog of unclaimed samples is dropped.
		timeMarker = System.nanoTime() * 1.0E-9;
		totalSamples = 0;
	}
	
	// Start the AudioSource
	@Override
	public void start()
	{
		timeMarker = System.nanoTime() * 1.0E-9;
		totalSamples = 0;
	}

	// Stop the AudioSource
	@Override
	public void stop()
	{
	}
}
