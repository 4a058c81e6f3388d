package name.eltebex.podster.Activity;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/*
 * Экран настроек. Ни одна настройка пока не читается кодом, поэтому экран пуст.
 */
public class Preference extends SherlockPreferenceActivity {
}
