/*
 * Shared playback engine for music and effects. startPlay builds a subclass loader, play decides
 * whether the sound should play, and an AsyncTask resolves in the background whether it is
 * downloaded, embedded in assets or remote, then on the UI thread creates, configures and starts a
 * MediaPlayer. Subclasses supply the asset list, loader, looping mode and the SoundStatus that
 * gates playback on the foreground activity. resourceName is the requested sound,
 * playingResourceName the one sounding and previousResourceName the last one started; pause, stop
 * and completion clear playingResourceName so the same name can be requested again.
 */
package com.renralia.joshige.makai.bgm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.download.DownloadResourceStatus;
import com.renralia.joshige.makai.download.ResourceLoader;
import com.renralia.joshige.makai.task.TaskExecutor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public abstract class SoundPlayer {

	/**
	 * Tied to the looper of the thread that constructs this player; fade-out steps run there.
	 */
	private Handler mHandler = new Handler();

	private String resourceName = "";
	
	private String previousResourceName = "";

	/**
	 * shouldPlay refuses a name equal to this, which keeps a request for the sound already playing
	 * from restarting it.
	 */
	protected String playingResourceName = "";
	
	protected abstract List<String> getHasResourceList();
	
	protected abstract ResourceLoader getLoader( final String res ) throws Exception;
	
	protected abstract SoundStatus getSoundStatus();

	protected abstract void setLooping();
	/**音量 */
	protected float volume = 1.0f;
	/** 現在の音量保持　fadeOutに使用*/
	protected float nowVolume = 1.0f;

	protected MediaPlayer player = null;
	
	/**
	 * Set true once a player has been prepared and started; subclasses read it in
	 * checkPlayResource.
	 */
	protected boolean isSeek = false;
	
	/**
	 * When false, stopPlay clears the names but leaves the player running and allocated.
	 */
	protected boolean isStopPlayingSound = true;
	
	protected VolumeController volumeController = new VolumeController();
	
	public String getSoundResource() {
		return resourceName;
	}	
	
	public float getVolume() {
		return volume;
	}
	
	/**
	 * BgmVolumeを変更する
	 * @param volume 音量
	 */
	public void setVolume(final float volume) {
		// Out-of-range values or no player make this a no-op; unlike rewriteVolume it changes the
		// live player, not the stored volume.
		if( player == null || volume > 1.0f || volume < 0.0f) return ;
		player.setVolume(volume, volume);
		nowVolume = volume;
	}

	/**
	 * 指定されたリソースを再生する
	 *
	 * @param res リソース名
	 */
	public void startPlay(final String res){
		try {
			// Loader construction errors are printed and the request is dropped.
			play(getLoader( res ));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 指定されたリソースを再生する
	 *
	 * @param r ResourceLoader SoundPlayer用のResourceLoader
	 */
	private void play(final ResourceLoader r)
	{

		// An empty file name ends here without changing any state.
		if (r.getFileName().equals("")) {
			return;
		}
		// A new request cancels a pending fade-out.
		volumeController.setNeedsFadeOut( false );
			
		resourceName = r.getFileName();

		if ( ! shouldPlay( resourceName ) )
		{
			// When playback is refused, a sound already playing under this name keeps going;
			// otherwise, such as for an empty name or a background app, the current sound is
			// stopped.
			if (resourceName.equals(playingResourceName)) {
				return;
			}
			stopPlay();
			return;
		}
		// Resolving the source may involve file checks or downloads, so it runs off the UI thread.
		TaskExecutor.execute(getSoundPlayTask(), r);
	}

	/**
	 * 再開
	 */
	public void resume()
	{
		// Uses the last requested name; after stopPlay that name is "", so resume does nothing.
		if ( shouldPlay( resourceName ) )
		{
	
			if (player == null) {
				startPlay(getSoundResource());
			} else {
				// Restarts from the beginning rather than the paused position.
				player.seekTo(0);
				player.start();
				playingResourceName = getSoundResource();
			}
		}
	}
	
	/**
	 * poseする
	 */
	public void pause()
	{
		// Clearing the playing name while keeping resourceName lets resume or a new request for
		// the same sound pass shouldPlay.
		playingResourceName = "";
		if ( player != null ) {
			player.pause();
		}
	}
    /**
	 * Bgm停止
	 */
	public void stopPlay() {
		playingResourceName = "";
		resourceName = "";
		// Releasing frees the player's native resources; nulling it makes later calls see no
		// player.
		if ( isStopPlayingSound && player != null){
			player.stop();
			player.release();
			player = null;
		}
	}

	public void seekTo( final int i ) {
		if ( player != null) {
			player.seekTo(i);
		}
	}
	
	/**
	 * 新SoundPlay用ローダ
	 */
	private AsyncTask<ResourceLoader, Integer, DownloadResourceStatus> getSoundPlayTask() {
		
		return new AsyncTask<ResourceLoader, Integer, DownloadResourceStatus>() {
			
			// Kept so onPostExecute can read the loader's name and paths.
			ResourceLoader l;
			@Override
			protected DownloadResourceStatus doInBackground(ResourceLoader... params) {
				this.l = params[0];
				try {
					// Exceptions are logged and turned into null, which onPostExecute treats as
					// nothing to play.
					return l.getDownloadResourceStatus( getHasResourceList() ); 
				} catch (Exception e) {
					Log.d("Test", String.valueOf(e.getMessage()));
				}
				return null;
			}
			@Override
			protected void onPostExecute(DownloadResourceStatus result) {
				
				
				if ( result == null ||
						result == DownloadResourceStatus.NOT_FOUND){
					return;
				}
				boolean needsClose = false;
				AssetFileDescriptor afd = null;
				FileInputStream fis = null;
				try {
					// Checked again because the app may have left the foreground, or the same
					// sound may have started, while loading.
					if ( ! shouldPlay( SoundPlayer.this.resourceName ) ) return;
					
					stopPlay();
					
					if (checkPlayResource()) {
						pause();
						resume();
					} else {
						// stopPlay cleared resourceName, so it is restored from the loader.
						SoundPlayer.this.resourceName = l.getFileName();
						// stopPlay keeps the old player when isStopPlayingSound is false.
						if (SoundPlayer.this.player != null) {
							SoundPlayer.this.player.release();
						}
						
						// From here the descriptors opened below are closed in finally.
						needsClose = true;
			        	SoundPlayer.this.player = new MediaPlayer();
			        	
						// DOWNLOADED reads the saved file, EMBEDDED opens
						// resourceType/fileName.m4a from assets (type "bgm" and name "title" give
						// "bgm/title.m4a"), and NONE uses the download path directly.
						if ( result.equals(DownloadResourceStatus.DOWNLOADED) ){
							fis = new FileInputStream(new File(l.getSavePath()));
							FileDescriptor fd = fis.getFD();
							SoundPlayer.this.player.setDataSource(fd);
						}else if ( result.equals(DownloadResourceStatus.EMBEDDED) ){
							afd = App.getInstance().getAssets().openFd( l.getResourceType() + "/" + l.getFileName() + ".m4a" ); //FileDescriptor
							SoundPlayer.this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						}else if ( result.equals(DownloadResourceStatus.NONE) ) {
							SoundPlayer.this.player.setDataSource( l.getDownloadPath() );

						}
						setLooping();
						// Applies the stored volume and records it as nowVolume, the starting
						// point for fades.
						setVolume(volume);
						// prepare blocks this thread until the source is ready, and start must
						// follow it.
						SoundPlayer.this.player.prepare();
						SoundPlayer.this.player.start();
						SoundPlayer.this.isSeek = true;
					}
		        	
		        	// A non-looping sound stops and releases its player when it ends; a looping
		        	// one never completes.
		        	SoundPlayer.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(final MediaPlayer mp) {
							if (mp != null) {
								if ( ! SoundPlayer.this.player.isLooping() ) {
									stopPlay();
								}
							}
						}
					});
		        	// Recorded only after a start or a reuse gets this far without an exception.
		        	SoundPlayer.this.playingResourceName = l.getFileName();
		        	SoundPlayer.this.previousResourceName = SoundPlayer.this.resourceName;
				} catch (Exception e) {
					Log.d("Test", String.valueOf(e.getMessage()));
					// A player that failed to load is dropped, so resume loads the sound again.
					if (SoundPlayer.this.player != null) {
						SoundPlayer.this.player.release();
						SoundPlayer.this.player = null;
					}
				} finally {
			        // Closing right after setDataSource and prepare is allowed, as MediaPlayer
			        // keeps its own handle to the descriptor.
			        if(needsClose){
						try {
							if (afd != null) {
								afd.close();
							}
							if (fis != null) {
								fis.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
			        }
				}
			}
			
		};
	}
	
	public void fadeOutStop() {
		// Starts the fade from the live volume; play clears this flag, so a new request stops the
		// fade.
		volumeController.setNeedsFadeOut( true );
		volumeController.setFVolume( nowVolume );
		Runnable runnable = volumeController.getFadeOutTask( this, mHandler );
		// The first fade step runs STEP_MILLIS later on mHandler.
		mHandler.postDelayed(runnable, VolumeController.STEP_MILLIS);		
	}
	
	protected boolean shouldPlay( final String resourceName ) {
		// Example: requesting "title" while "title" plays returns false, so play leaves it alone.
		return ( ! resourceName.equals("")) && getSoundStatus().isPlayable() && ! resourceName.equals(playingResourceName);
	}

	public void rewriteVolume( final float v ) {
		// Out-of-range values are ignored; the new volume reaches the next player created, not the
		// current one.
		if ( 0.0f <= v && 1.0f >= v ) {
			volume = v;
		}
	}
	
	protected boolean checkPlayResource()
	{
		// The base player never reuses its existing player here; SePlayer overrides this.
		return false;
	}
	
	protected String getPreviousResourceName()
	{
		return previousResourceName;
	}
	
	public void setSoundPlayStatus( final boolean isStopPlayingSound )
	{
		this.isStopPlayingSound = isStopPlayingSound; 
	}
}
