/*
 * Wraps an Android MediaRecorder that records the microphone into an AAC-in-MPEG-4 file and
 * reports its level. A status field, read and written under a lock, lets another thread cancel a
 * start in progress: stopBeforeStating marks a not-yet-started recorder IS_STOPPED, and start
 * checks the status after prepare and after start, stopping instead of recording. Status updates
 * are ignored while no recorder exists.
 */
package app.utils;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SoundMeter {
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private SoundMeterStatus status=SoundMeterStatus.FREE;
	private Lock stateLock = new ReentrantLock();
	
	public static enum SoundMeterStatus{ 
		FREE,BEFORE_PREPARE,IS_STARTING,IS_STOPPED
	}

	//start recording sound into the given file
	public int start(String name) {
		// Result codes: 0 success, 1 IOException with card capacity available, 2 IOException
		// otherwise, 3 other exceptions, 4 IllegalStateException.
		int startStatus = 2;
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		try{
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(name);
			
			//status is checked after prepare and start, since it may have been changed meanwhile
			setStatus(SoundMeterStatus.BEFORE_PREPARE);
			
			mRecorder.prepare();
			
			// A cancel during prepare leaves the status other than IS_STARTING, so stop only
			// releases the recorder.
			if(isStatus(SoundMeterStatus.BEFORE_PREPARE)){
				MediaRecorder tempRecorder=mRecorder;
				mRecorder.start();
				// A cancel during start lands here; the status is set to IS_STARTING so that stop
				// calls MediaRecorder.stop before release.
				if(!isStatus(SoundMeterStatus.BEFORE_PREPARE)){
					Logger.d("SoundMeter","oldstatus changed to free because of touch up");
					mRecorder=tempRecorder;
					
					setStatus(SoundMeterStatus.IS_STARTING);
					stop();
				}else{
					setStatus(SoundMeterStatus.IS_STARTING);				
				}
			}else{
				Logger.d("SoundMeter","status changed to free because of touch up");
				stop();	
			}
			
			// Cancelled starts also return 0.
			mEMA = 0.0;
			startStatus = 0;
		}catch(IllegalStateException e){
			Logger.e("SoundMeter", "encounter  illegal state exception in SoundMeter.start"+e.getMessage());
			startStatus= 4;
		}catch (IOException ioe) {
			Logger.e("SoundMeter", "encounter  io exception in SoundMeter.start,"+ioe.getMessage());
			stop();
			if(FileUtils.checkSdcardCapability()){
				startStatus= 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("SoundMeter", "encounter recorder excp in recorder.start"+e.getMessage());
			startStatus =3;
		}
		return startStatus;
	}
	
	//finish recording sound
	public void stop() {
		if (mRecorder != null) {//release,destroy and set null
			try {
				// Only a started recorder is stopped; a RuntimeException from stop is swallowed so
				// release still runs.
				if(isStatus(SoundMeterStatus.IS_STARTING)){
					try {
						mRecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					setStatus(SoundMeterStatus.IS_STOPPED);
				}
				mRecorder.release();
				setStatus(SoundMeterStatus.FREE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set before mRecorder is nulled, because setStatus ignores calls while no recorder
			// exists.
			setStatus(SoundMeterStatus.FREE);
			mRecorder = null;
		}
	}
 
	public double getAmplitude() {
		double amplitude = 0.0;
		try {
			if (mRecorder != null) {
				// getMaxAmplitude peaks at 32767, so this ranges from 0 to about 12.1; a reading
				// of 5400 gives 2.0.
				amplitude = (mRecorder.getMaxAmplitude()) / 2700.0;
				Logger.d("SoundMeter","getAmplitude()= --- "+amplitude);
				return amplitude;
			} else{
				amplitude = 0.0;
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
			Logger.e("SoundMeter","IllegalStateException");
			amplitude = 0.0;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("SoundMeter","Exception");
		}
		return amplitude;
	}
 
	public double getAmplitudeEMA() {
		double amp = 0.0;
		// Weights the new reading 0.6 and the previous average 0.4: a reading of 2.0 after an
		// average of 1.0 gives 1.6. start resets the average to 0.
		amp = getAmplitude() * 0.6 + mEMA * (0.4);
		mEMA = amp;
		return amp;
	}
	
	private void setStatus(SoundMeterStatus status){
		if(mRecorder!=null){
			stateLock.lock();
			this.status=status;
			stateLock.unlock();
		}
	}
	
	private boolean isStatus(SoundMeterStatus status){
		boolean isStatus=false;
		if(mRecorder!=null){
			stateLock.lock();
			if(this.status==status){
				isStatus=true;
			}
			stateLock.unlock();
		}
		return isStatus;
	}
	/**
	 * whether recording has started; checked under the state lock
	 */
	public boolean isRecordStarting(){
		return isStatus(SoundMeterStatus.IS_STARTING);
	}
	/**
	 * marks the recorder as stopped if it has not started yet; checked under the state lock
	 */
	public boolean stopBeforeStating(){
		boolean noStarting=false;
		if(mRecorder!=null){
			stateLock.lock();
			// Returns true and sets IS_STOPPED only when recording has not started, which start
			// then treats as a cancel; false means recording is already running.
			if(SoundMeterStatus.IS_STARTING!=this.status){
				noStarting=true;
				this.status=SoundMeterStatus.IS_STOPPED;
			}
			stateLock.unlock();
		}
	
		return noStarting;
	}
	
}
