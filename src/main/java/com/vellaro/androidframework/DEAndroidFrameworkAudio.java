/*
 * Plays PCM mixed by the native side through a streaming AudioTrack. initAudio sizes the transfer
 * buffer and the track. startPlayback runs a thread that pulls a buffer from
 * deAndroidAudioPullData and writes it to the track until mRunning clears. pause clears the flag
 * and pauses the track, and resume starts a fresh thread. startPlayback therefore needs initAudio
 * to have made the buffer and track.
 */
package com.vellaro.androidframework;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;

public class DEAndroidFrameworkAudio 
{
	private AudioTrack mAudioTrack;
	/**
	 * Volatile so the puller thread sees pause clearing it.
	 */
	private volatile boolean mRunning = false;
	/**
	 * Filled by the native pull and written to the track by the same thread.
	 */
	byte[] mAudioData = null;
	private Thread mAudioPullerThread = null;
	
	public DEAndroidFrameworkAudio()
	{
		deAndroidAudioInit( this );
	}

	public void initAudio( int primaryBufferSize, int frequency, int bitsPerSample, int channels  )
	{
		mAudioData = new byte[primaryBufferSize];
	
		// The stereo 16-bit minimum is doubled, then halved for mono; for example, a 4096-byte
		// minimum gives 8192 for stereo or 4096 for mono.
		int bufferSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		if( channels == 1 )
		{
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			bufferSize /= 2;
		}
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		// Only 8 selects 8-bit; any other value plays 16-bit.
		if( bitsPerSample == 8 )
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		
		deAndroidAudioEnable( true );
		mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, frequency, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM );
		
		startPlayback();
	}
	
	// External calls
	public void startPlayback()
	{
		Arrays.fill(mAudioData, (byte)0);
		
		// Stops an earlier puller first so that two threads never share the buffer; join waits for
		// its current write to end.
		if( mAudioPullerThread != null && mAudioPullerThread.isAlive() )
		{
			mRunning = false;
			try 
			{
				mAudioPullerThread.join();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		
		mRunning = true;
		mAudioTrack.play();
		mAudioPullerThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				while( mRunning )
				{
					// Pull the data from our MIX buffer.
					deAndroidAudioPullData(mAudioData, mAudioData.length );
					// A stream-mode write blocks until queued, which paces the loop to playback.
					mAudioTrack.write(mAudioData, 0, mAudioData.length );
				}
			}
		});
		mAudioPullerThread.start();
	}
	
	public void pause()
	{
		mRunning = false;
		deAndroidAudioEnable(false);
		if( mAudioTrack != null )
		{
			mAudioTrack.pause();
		}
	}
	
	public void resume()
	{
		if( mAudioTrack != null )
		{
			deAndroidAudioEnable(true);
			startPlayback();
		}
	}
	
	// Native calls
	public native static void deAndroidAudioInit( DEAndroidFrameworkAudio audioObject );
	public native static void deAndroidAudioEnable(boolean enable);
	public native static void deAndroidAudioPullData( byte[] target, int sizeInBytes );
	
	
};
