/*
 * Retries a request while the reply message, or the message of a thrown exception, is listed in
 * ERROR_MESSAGES, for at most three attempts (i runs from 0 to 2). Setting request to null ends
 * the loop early. The last reply received is returned. If no attempt produced a reply, the last
 * exception is rethrown wrapped in an IOException.
 */
package br.com.lanlelio.smartcanvas.helpers.interceptors;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;

import com.google.common.collect.Lists;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

/**
 * Interceptor responsavel por tratar com problemas de conexao na camada de rede.
 */
public class NetworkErrorInterceptorHelper implements Interceptor {

    private static final List<String> ERROR_MESSAGES = Lists.newArrayList("unexpected end of stream on Connection");
    /**
     * Empty as shown, so only ERROR_MESSAGES can trigger a retry.
     */
    private static final List<Integer> ERROR_CODES = Lists.newArrayList();

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        Exception error = null;
        // realiza ate 3 tentativas para contornar erros genericos de conexao.
        for (int i = 0; request != null && i <= 2; i++) {
            try {
                response = chain.proceed(request);
                Log.d(getClass().getSimpleName(), String.format("%d | %s -> (%d - %s)", i, request.urlString(), response.code(), response.message()));
                if (ERROR_CODES.contains(response.code()) || ERROR_MESSAGES.contains(response.message())) {
                    // A non-null clone keeps the loop going for another attempt.
                    request = HttpHelper.cloneRequest(request);
                } else {
                    request = null;
                }
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), String.format("%d | %s -> (%s)", i, request.urlString(), e.getMessage()), e);
                if (ERROR_MESSAGES.contains(e.getMessage())) {
                    request = HttpHelper.cloneRequest(request);
                } else {
                    request = null;
                }
                error = e; // atualiza o ultimo erro ocorrido
            }
        }

        // repassa o erro mais recente da requisicao.
        if (response == null) {
            // Reached only when every attempt threw: for example, three failures with the listed
            // message, or any other exception on the first try.
            throw new IOException(error);
        } else {
            return response;
        }
    }
}
