package name.eltebex.podster.Media;

import name.eltebex.podster.Data.Podcast;

/*
 * Интерфейс клиента MediaPlayerService'а;
 * объект, реализующий данный интерфейс, и Service должны быть 'сцеплены'
 *
 */

public interface IMediaPlayerServiceClient {
	public void onError();
	
	/**
	 * Also called with a null podcast, which MediaPlayerClientActivity takes to mean nothing is
	 * playing.
	 */
	public void onProgressUpdate(Podcast podcast, int time);
	
	public void onInitializePlayerStart(String message);
	
	public void onBufferingProgress(int percent);
    
	public void onInitializePlayerSuccess();
}
