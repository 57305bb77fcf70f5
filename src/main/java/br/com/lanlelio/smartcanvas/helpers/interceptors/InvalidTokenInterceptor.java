/*
 * Sends each request down the chain and, when the reply is 401 while a user is logged in, renews
 * the access token once and replays the request. Requests to the token, refresh and revoke URLs
 * are excluded, so their 401 replies pass through unchanged. A 200 from the refresh call stores
 * the new token through the shared static userManager. The original request is then rebuilt with
 * new auth headers and the second reply is returned. Any other refresh code ends the session, and
 * every exception is logged and rethrown as an IOException.
 */
package br.com.lanlelio.smartcanvas.helpers.interceptors;

import android.util.Log;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Interceptor para reconexao e atualizacao do token de acesso, para transacoes que precisam de autenticacao.
 */
public class InvalidTokenInterceptor implements Interceptor {

	private static final int AUTH_TOKEN_EXPIRED_CODE = 401;
	private static final int REFRESH_TOKEN_SUCCESS_CODE = 200;
	/**
	 * Resolved once when the class loads, so AppHelper.getApplication() must already return the
	 * application the first time this class is used.
	 */
	private static UserManager userManager = UserManager.getInstance(AppHelper.getApplication());

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();
		try {
			Response response = chain.proceed(originalRequest);
			Log.d(getClass().getSimpleName(), String.format("%s -> (%d - %s)", originalRequest.urlString(), response.code(), response.message()));
			if (response.code() == AUTH_TOKEN_EXPIRED_CODE && userManager.isLogged()) {
				// se a requisicao nao for referente a operacoes de autenticacao.
				if (!isAuthRelatedRequest(response)) {
					Response refreshTokenResponse = HttpHelper.executeCall(HttpHelper.refreshTokenCall(userManager.getUser()));
					Log.d(getClass().getSimpleName(), String.format("REFRESH_TOKEN -> (%d - %s)", refreshTokenResponse.code(), refreshTokenResponse.message()));
					if (refreshTokenResponse.code() == REFRESH_TOKEN_SUCCESS_CODE) {
						// atualiza o token de acesso e repete a requisicao anterior.
						userManager.updateAuthToken(HttpHelper.readJsonObject(refreshTokenResponse));
						
						// Must run after updateAuthToken so the rebuilt headers carry the renewed
						// token of the current user.
						Request request = originalRequest.newBuilder().headers(HttpHelper.addAuthHeaders(originalRequest.headers(), userManager.getUser())).build();
						// Releases the first reply's body before the same chain is used again.
						response.body().close();
						response = chain.proceed(request);
						Log.i(getClass().getSimpleName(), String.format("%s -> (%d - %s)", request.urlString(), response.code(), response.message()));
					} else {
						// o token de refresh nao e mais valido: encerra a sessao.
						refreshTokenResponse.body().close();
						// The original 401 reply is still returned to the caller after the session
						// is cleared.
						userManager.removeObjectFromCache(AppHelper.getResources().getString(R.string.general_session_expired));
					}
				}
			}

			return response;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), String.format("%s -> (%s)", originalRequest.urlString(), e.getMessage()), e);
			// Because of the wrapping, callers see an IOException even for runtime failures.
			throw new IOException(e);
		}
	}

	private boolean isAuthRelatedRequest(Response response) {
		return isAuthRelatedRequest(response.request());
	}

	private boolean isAuthRelatedRequest(Request request) {
		return request.httpUrl().equals(HttpHelper.buildAuthTokenUrlV2())
		|| request.httpUrl().equals(HttpHelper.buildRefreshTokenUrl())
		|| request.httpUrl().equals(HttpHelper.buildRevokeTokenUrl());
	}

}
