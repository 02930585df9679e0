/*
 * Keeps one looping MediaPlayer for background music across screens; callers get the shared
 * instance from newIntance and pass playSound a raw resource id, or -1 to stop. Each call rereads
 * the music preference, so turning music off stops the track on the next call.
 */
package net.elvonex.myojiYayoi;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * BGM管理。画面をまたいで同じ曲を流し続けるためのシングルトン。
 */
public class BgmManager {

	public enum BgmManagerState {
		PLAYING,
		STOP_REQUESTED,
		STOPPED
	}

	private static BgmManager instance;

	private final Context context;
	private MediaPlayer mediaPlayer;
	private int playingId = -1;
	private BgmManagerState mode = BgmManagerState.STOPPED;

	private BgmManager(Context context) {
		// Keeps the application context, so the singleton holds no reference to the activity that
		// first asked for it.
		this.context = context.getApplicationContext();
	}

	public static synchronized BgmManager newIntance(Context context) {
		if (instance == null) {
			instance = new BgmManager(context);
		}
		return instance;
	}

	/**
	 * 曲を再生する。-1 で停止。同じ曲が再生中ならそのまま流す。
	 */
	public void playSound(int id) {
		// 音楽OFFの設定なら鳴らさない
		String music = context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).getString("music", "1");
		if (id == -1 || !music.equals("1")) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playingId = -1;
			mode = BgmManagerState.STOPPED;
			return;
		}

		mode = BgmManagerState.PLAYING;
		// The same track is already loaded, so it returns without restarting the music.
		if (mediaPlayer != null && playingId == id) {
			return;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(context, id);
		// MediaPlayer.create returns null when it fails; the player then stays null, and the next
		// call loads the track again because the same-id check needs a player.
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			playingId = id;
		}
	}

	public void setMode(BgmManagerState mode) {
		this.mode = mode;
	}

	public BgmManagerState getMode() {
		return mode;
	}
}
