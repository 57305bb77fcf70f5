package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;

/**
 * Controlador dos eventos com a API: GCM e demais configuracoes
 * 
 */
public class ConfigManager extends BaseManager {

	private static final String LOG_TAG = ConfigManager.class.getSimpleName();
	private static ConfigManager instance;

	private ConfigManager(Context context) {
		super(context);
		// The cache and the preferences are both set up here, so every accessor can use them once
		// the instance exists.
		initCache(32, 4096L);
		// The class simple name is passed to initPreferences, so renaming the class changes that
		// name.
		initPreferences(LOG_TAG);
	}

	/**
	 * Retorna uma instancia 'singleton' deste controlador associado ao contexto da aplicacao.
	 * 
	 * @param context O contexto da aplicacao atual.
	 * @return A instancia 'singleton'.
	 */
	public static ConfigManager getInstance(Context context) {
		// The context is used only on first creation. Later calls ignore it.
		if (instance == null) {
			instance = new ConfigManager(context);
		}
		return instance;
	}

	/**
	 * Retorna a instancia 'singleton' deste controlador, criando-a com a aplicacao atual se necessario.
	 * 
	 * @return A instancia 'singleton'.
	 */
	public static ConfigManager getInstance() {
		if (instance == null) {
			// Relies on AppHelper already returning the application on first use.
			instance = ConfigManager.getInstance(AppHelper.getApplication());
		}
		return instance;
	}

	/**
	 * Remove todas as configuracoes do cache e do armazenamento persistente.
	 */
	public void removeAllObjectsInPersistentStorage() {
		// Both the cache and the persistent store are cleared, so no value survives in either.
		this.clearCache();
		this.clearAll();
	}

	/**
	 * Verifica se ha um novo card para este usuario.
	 * 
	 * @return true se houver uma notificacao nova
	 */
	public Boolean getNewCardNotification() {
		// false is passed as the default for when this key has no stored value.
		return this.getObject("new_card_notification", Boolean.class, false);
	}

	/**
	 * Altera o valor da notificacao para um card novo.
	 * 
	 * @param newNotification Novo valor da notificacao para um card novo.
	 */
	public void setNewCardNotification(Boolean newNotification) {
		this.putObject("new_card_notification", newNotification);
	}

	/**
	 * Altera o valor da notificacao para um novo 'match' do usuario.
	 * 
	 * @param newNotification Novo valor da notificacao para um 'match' do usuario.
	 */
	public void setNewMatchNotification(Boolean newNotification) {
		this.putObject("new_match_notification", newNotification);
	}

	/**
	 * Verifica se o token GCM foi atualizado no servidor.
	 * 
	 * @return true se o GCM foi atualizado
	 */
	public Boolean getGcmTokenUploaded() {
		// false is passed as the default, so an unset key reads as not uploaded.
		return this.getObject("gcm_token_uploaded", Boolean.class, false);
	}

	/**
	 * Altera o valor do status de atualizacao do token.
	 * 
	 * @param uploaded Novo valor para atualizacao do token.
	 */
	public void setGcmTokenUploaded(Boolean uploaded) {
		this.putObject("gcm_token_uploaded", uploaded);
	}

}
