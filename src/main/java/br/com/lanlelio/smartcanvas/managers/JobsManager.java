package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob.CardActivityAction;
import br.com.lanlelio.smartcanvas.managers.jobs.CardJob;
import br.com.lanlelio.smartcanvas.managers.jobs.CardJob.CardAction;
import br.com.lanlelio.smartcanvas.managers.jobs.CommentJob;
import br.com.lanlelio.smartcanvas.managers.jobs.CommentJob.CommentAction;
import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob;
import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob.MatchAction;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;

import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Controlador das 'threads' em segundo plano e suas respectivas execucoes.
 * 
 */
public class JobsManager extends BaseManager {

	/**
	 * Every enqueue method submits to this queue. Each callback map below holds at most one
	 * callback per job key. An entry is removed only when its indicator reports SUCCESS or
	 * CANCELED.
	 */
	private final JobManager jobManager;
	// Controle de callbacks por operacao com base em JobManager.
	private final HashMap<String, CardsJobsCallback<CardActivityJobIndicator>> activityCallbacks;
	private final HashMap<String, CardsJobsCallback<CommentJobIndicator>> commentCallbacks;
	private final HashMap<String, CardsJobsCallback<CardJobIndicator>> cardCallbacks;
	private final HashMap<String, CardsJobsCallback<MatchesJobIndicator>> matchCallbacks;
	private static JobsManager instance;

	private JobsManager(Context context, JobManager jobManager) {
		super(context);
		this.jobManager = jobManager;
		activityCallbacks = new HashMap<>();
		commentCallbacks = new HashMap<>();
		cardCallbacks = new HashMap<>();
		matchCallbacks = new HashMap<>();
		EventBus.getDefault().register(this);
	}

	/**
	 * Retorna uma instancia 'singleton' deste controlador associado ao contexto da aplicacao.
	 * 
	 * @param context O contexto da aplicacao atual.
	 * @return A instancia 'singleton'.
	 */
	public static JobsManager getInstance(Context context, JobManager jobManager) {
		// context and jobManager are used only when the instance is first created. Later calls
		// ignore both and return the existing instance.
		if (instance == null) {
			instance = new JobsManager(context, jobManager);
		}
		return instance;
	}

	/**
	 * Retorna a instancia 'singleton' deste controlador, criando-a com a aplicacao atual se necessario.
	 * 
	 * @return A instancia 'singleton'.
	 */
	public static JobsManager getInstance() {
		if (instance == null) {
			// Needs AppHelper to supply both the application and a job manager on first use.
			instance = JobsManager.getInstance(AppHelper.getApplication(), AppHelper.getJobManager());
		}
		return instance;
	}

	/**
	 * Recebe o status atualizado de um job do 'card activity'.
	 * 
	 * @param jobManagerIndicator Indicador do status do job.
	 */
	public void onEventMainThread(CardActivityJobIndicator jobManagerIndicator) {
		CardActivityJob jobManager = jobManagerIndicator.getJob();
		// Looked up by the same job key that enqueueCardActivity returned to the caller.
		CardsJobsCallback<CardActivityJobIndicator> callback = activityCallbacks.get(jobManager.getJobKey());

		// Indicators with no stored callback skip the dispatch but still go through the cleanup
		// below.
		if (callback != null) {
			try {
				// CREATED, PERSISTED and ERROR are progress updates, and SUCCESS and CANCELED are
				// terminal. A null status makes the switch throw NullPointerException, which the
				// catch below absorbs.
				switch (jobManagerIndicator.getStatus()) {
					case CREATED:
					case PERSISTED:
					case ERROR:
						callback.onJobStatusUpdated(jobManagerIndicator);
						break;
					case SUCCESS:
					case CANCELED:
						callback.onJobTerminated(jobManagerIndicator);
						break;
				}
			} catch (Exception e) {
				// A failing callback is only printed, so the cleanup below still runs.
				e.printStackTrace();
			}
		}

		// Removal comes after dispatch, so onJobTerminated runs while the entry is still present.
		// ERROR is not finished, so the callback stays registered for later updates.
		if (jobManagerIndicator.isFinished()) {
			activityCallbacks.remove(jobManager.getJobKey());
		}
	}

	/**
	 * Recebe o status atualizado de um job de 'comment'.
	 * 
	 * @param jobManagerIndicator Indicador do status do job.
	 */
	public void onEventMainThread(CommentJobIndicator jobManagerIndicator) {
		CommentJob jobManager = jobManagerIndicator.getJob();
		// Same dispatch and cleanup as the card activity handler, but keyed into commentCallbacks.
		CardsJobsCallback<CommentJobIndicator> callback = this.commentCallbacks.get(jobManager.getJobKey());

		if (callback != null) {
			try {
				switch (jobManagerIndicator.getStatus()) {
					case CREATED:
					case PERSISTED:
					case ERROR:
						callback.onJobStatusUpdated(jobManagerIndicator);
						break;
					case SUCCESS:
					case CANCELED:
						callback.onJobTerminated(jobManagerIndicator);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (jobManagerIndicator.isFinished()) {
			commentCallbacks.remove(jobManager.getJobKey());
		}
	}

	/**
	 * Recebe o status atualizado de um job de 'card'.
	 * 
	 * @param jobManagerIndicator Indicador do status do job.
	 */
	public void onEventMainThread(CardJobIndicator jobManagerIndicator) {
		CardJob jobManager = jobManagerIndicator.getJob();
		// Same dispatch and cleanup as the card activity handler, but keyed into cardCallbacks.
		CardsJobsCallback<CardJobIndicator> callback = cardCallbacks.get(jobManager.getJobKey());

		if (callback != null) {
			try {
				switch (jobManagerIndicator.getStatus()) {
					case CREATED:
					case PERSISTED:
					case ERROR:
						callback.onJobStatusUpdated(jobManagerIndicator);
						break;
					case SUCCESS:
					case CANCELED:
						callback.onJobTerminated(jobManagerIndicator);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (jobManagerIndicator.isFinished()) {
			cardCallbacks.remove(jobManager.getJobKey());
		}
	}

	/**
	 * Recebe o status atualizado de um job de 'match'.
	 * 
	 * @param jobManagerIndicator Indicador do status do job.
	 */
	public void onEventMainThread(MatchesJobIndicator jobManagerIndicator) {
		MatchesJob jobManager = jobManagerIndicator.getJob();
		// Same dispatch and cleanup as the card activity handler, but keyed into matchCallbacks.
		CardsJobsCallback<MatchesJobIndicator> callback = matchCallbacks.get(jobManager.getJobKey());

		if (callback != null) {
			try {
				switch (jobManagerIndicator.getStatus()) {
					case CREATED:
					case PERSISTED:
					case ERROR:
						callback.onJobStatusUpdated(jobManagerIndicator);
						break;
					case SUCCESS:
					case CANCELED:
						callback.onJobTerminated(jobManagerIndicator);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (jobManagerIndicator.isFinished()) {
			matchCallbacks.remove(jobManager.getJobKey());
		}
	}

	/**
	 * Encaminha a 'thread' para o processamento do '{@link CardActivityJob}'.
	 * 
	 * @param cardAction Acao do '{@link CardActivityJob}' a ser processado.
	 * @param card O objeto externo para ser modificado.
	 * @param callback Callback para informar o tempo de vida da operacao.
	 * @return O identificador da 'thread' submetida.
	 */
	public String enqueueCardActivity(CardActivityAction cardAction, Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		// Stays null, and nothing is queued or registered, when card is null.
		String result = null;

		if (card != null) {
			CardActivityJob performCardActivityJob = new CardActivityJob(card, cardAction);
			// Registered before the job is submitted. A null callback is stored as well, and later
			// skipped by the handler. A repeated key replaces the earlier callback.
			activityCallbacks.put(performCardActivityJob.getJobKey(), callback);
			jobManager.addJobInBackground(performCardActivityJob.execute());
			result = performCardActivityJob.getJobKey();
		}

		return result;
	}

	/**
	 * Adiciona um 'like' a um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ser 'likeado'.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String addLike(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		// The like, dislike, pin and delete helpers all go through enqueueCardActivity, so each
		// returns null for a null card.
		return enqueueCardActivity(CardActivityAction.ADD_LIKE, card, callback);
	}

	/**
	 * Remove um 'like' de um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ter o 'like' removido.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String removeLike(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		return enqueueCardActivity(CardActivityAction.REMOVE_LIKE, card, callback);
	}

	/**
	 * Adiciona um 'dislike' a um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ser 'dislikeado'.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String addDislike(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		return enqueueCardActivity(CardActivityAction.ADD_DISLIKE, card, callback);
	}

	/**
	 * Remove um 'dislike' de um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ter o 'dislike' removido.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String removeDislike(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		return enqueueCardActivity(CardActivityAction.REMOVE_DISLIKE, card, callback);
	}

	/**
	 * Adiciona um 'pin' a um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ser 'pinado'.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String pin(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		return enqueueCardActivity(CardActivityAction.PIN, card, callback);
	}

	/**
	 * Remove um 'pin' de um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ter o 'pin' removido.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String unpin(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		return enqueueCardActivity(CardActivityAction.UNPIN, card, callback);
	}

	/**
	 * Submete a exclusao de um card, identificado pelo id desse mesmo card.
	 * 
	 * @param card Card a ser excluido.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String delete(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
		return enqueueCardActivity(CardActivityAction.DELETE, card, callback);
	}

	/**
	 * Submete a 'thread' para processamento do '{@link CommentJob}'.
	 * 
	 * @param commentAction Acao a ser executada pelo processamento do job.
	 * @param comment A referencia objeto externo comentario.
	 * @param callback Callback de retorno do processamento do job.
	 * @return O identificador da 'thread' submetida.
	 */
	public String enqueueComment(CommentAction commentAction, Comment comment, CardsJobsCallback<CommentJobIndicator> callback) {
		String result = null;

		if (comment != null) {
			CommentJob editCommentJob = new CommentJob(comment, commentAction);
			// Registered before submission, keyed like the card activity jobs. A null comment
			// queues nothing and returns null.
			commentCallbacks.put(editCommentJob.getJobKey(), callback);
			jobManager.addJobInBackground(editCommentJob.execute());
			result = editCommentJob.getJobKey();
		}

		return result;
	}

	/**
	 * Processa um job de criacao de comentario.
	 * 
	 * @param comment Comentario a ser criado.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String createComment(Comment comment, CardsJobsCallback<CommentJobIndicator> callback) {
		// Both comment helpers share enqueueComment, so a null comment returns null for either
		// action.
		return enqueueComment(CommentAction.CREATE_COMMENT, comment, callback);
	}

	/**
	 * Submete um '{@link CommentJob}' para exclusao do comentario do card.
	 * 
	 * @param comment Comentario a ser excluido.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String deleteComment(Comment comment, CardsJobsCallback<CommentJobIndicator> callback) {
		return enqueueComment(CommentAction.DELETE_COMMENT, comment, callback);
	}

	/**
	 * Submete um '{@link CardJob}' para manipulacao de um '{@link PostCardHelper}'.
	 * 
	 * @param postCardAction Acao para ser executada no '{@link CardJob}'.
	 * @param postCard Objeto sobre o qual a acao sera executada.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String enqueueCard(CardAction postCardAction, PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
		String result = null;

		if (postCard != null) {
			CardJob postCardJob = new CardJob(postCard, postCardAction);
			// Registered before submission. A null postCard queues nothing and returns null.
			cardCallbacks.put(postCardJob.getJobKey(), callback);
			jobManager.addJobInBackground(postCardJob.execute());
			result = postCardJob.getJobKey();
		}

		return result;
	}

	/**
	 * Redireciona a submissao de card para o metodo correto, com base no tipo do cartao e seu estado.
	 * 
	 * @param postCard Objeto sobre o qual a acao sera executada.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String postCard(PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
		String result = null;

		if (postCard != null) {
			// A helper with no card defined is posted as a new card. Otherwise the existing card
			// is edited.
			if (!postCard.hasCardDefined()) {
				result = createCard(postCard, callback);
			} else {
				result = editCard(postCard, callback);
			}
		}

		return result;
	}

	/**
	 * Submete um '{@link CardJob}' para a criacao de um card.
	 * 
	 * @param postCard Objeto sobre o qual a acao sera executada.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String createCard(PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
		return enqueueCard(CardAction.CREATE, postCard, callback);
	}

	/**
	 * Submete um '{@link CardJob}' para a edicao de um card.
	 * 
	 * @param postCard Objeto sobre o qual a acao sera executada.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String editCard(PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
		return enqueueCard(CardAction.EDIT, postCard, callback);
	}

	/**
	 * Submete um '{@link MatchesJob}' para processamento.
	 * 
	 * @param matchAction Acao de match.
	 * @param cardHelper Referencia de objeto externo.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String enqueueMatch(MatchAction matchAction, MatchCardHelper cardHelper, CardsJobsCallback<MatchesJobIndicator> callback) {
		String result = null;

		if (cardHelper != null) {
			MatchesJob matchesJob = new MatchesJob(cardHelper, matchAction);
			// Registered before submission. A null cardHelper queues nothing and returns null.
			matchCallbacks.put(matchesJob.getJobKey(), callback);
			jobManager.addJobInBackground(matchesJob.execute());
			result = matchesJob.getJobKey();
		}

		return result;
	}

	/**
	 * Submete um '{@link MatchesJob}' para acao 'like'.
	 * 
	 * @param cardHelper Referencia do card do 'match'.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String likeMatch(MatchCardHelper cardHelper, CardsJobsCallback<MatchesJobIndicator> callback) {
		return enqueueMatch(MatchAction.LIKE, cardHelper, callback);
	}

	/**
	 * Submete um '{@link MatchesJob}' para acao 'dislike'.
	 * 
	 * @param cardHelper Referencia do card do 'match'.
	 * @param callback Callback para registrar em internamente para receber os eventos.
	 * @return O identificador da 'thread' submetida.
	 */
	public String dislikeMatch(MatchCardHelper cardHelper, CardsJobsCallback<MatchesJobIndicator> callback) {
		return enqueueMatch(MatchAction.DISLIKE, cardHelper, callback);
	}

	/**
	 * Callback para informar o progresso de uma operacao quando realizada de forma assincrona.
	 * 
	 * @param <J> Um das classes internas de '{@link JobStatusIndicator}'.
	 */
	public interface CardsJobsCallback<J extends JobStatusIndicator> {

		/**
		 * Evento que indica a mudanca de um estado no job de execucao de segundo plano e propagado nesse evento.
		 * 
		 * @param jobManagerIndicator Indicador de mudana de estado.
		 * @throws Exception Caso ocorra algum erro.
		 */
		void onJobStatusUpdated(J jobManagerIndicator) throws Exception;

		/**
		 * Evento ativado apos o termino da tarefa.
		 * 
		 * @param jobManagerIndicator Indicador de mudana de estado.
		 * @throws Exception Caso ocorra algum erro.
		 */
		void onJobTerminated(J jobManagerIndicator) throws Exception;

	}

	/**
	 * Listener base para receber pelo bus de eventos as mudancas de estado dos jobs.
	 */
	public static abstract class JobsEventBusListener<J extends JobStatusIndicator> {

		/**
		 * Registra este listener no bus de eventos.
		 */
		public void startListen() {
			EventBus.getDefault().register(this);
		}

		/**
		 * Remove este listener do bus de eventos.
		 */
		public void stopListen() {
			EventBus.getDefault().unregister(this);
		}

		/**
		 * Uses the same status split as the JobsManager handlers, but an exception from the
		 * subclass goes to onError instead of being printed.
		 */
		public void onEventMainThread(J jobStatusIndicator) {
			try {
				switch (jobStatusIndicator.getStatus()) {
					case CREATED:
					case PERSISTED:
					case ERROR:
						onJobStatusUpdatedMessage(jobStatusIndicator);
						break;
					case SUCCESS:
					case CANCELED:
						onJobTerminatedMessage(jobStatusIndicator);
						break;
				}
			} catch (Exception e) {
				// onError runs outside the try, so an exception it throws is not caught here.
				onError(jobStatusIndicator, e);
			}
		}

		public abstract void onError(J elem, Exception e);

		public abstract void onJobStatusUpdatedMessage(J jobStatusIndicator) throws Exception;

		public abstract void onJobTerminatedMessage(J jobStatusIndicator) throws Exception;

	}

	/**
	 * Classe base para os indicadores de status de modificao da fila de um card.
	 * 
	 */
	public static abstract class JobStatusIndicator<J extends BaseJob> implements Serializable {

		/**
		 * Serializing an indicator also serializes job and error, so the job's runtime type must
		 * be serializable too.
		 */
		protected J job;
		protected Exception error;
		protected JobStatus status;

		public static <I extends JobStatusIndicator, J extends BaseJob> I createIndicator(Class<I> clazz, J job) throws Exception {
			// Needs a public constructor whose single parameter type is exactly the job's runtime
			// class. getConstructor does no subtype matching, so any other signature throws
			// NoSuchMethodException.
			return clazz.getConstructor(job.getClass()).newInstance(job);
		}

		public static <I extends JobStatusIndicator, J extends BaseJob> I createIndicator(Class<I> clazz, J job, Exception error) throws Exception {
			// Needs a public constructor taking exactly (job runtime class, Exception). error may
			// be null.
			return clazz.getConstructor(job.getClass(), Exception.class).newInstance(job, error);
		}

		public boolean isFinished() {
			// ERROR counts as unfinished, and an indicator without a job is never finished.
			return job != null && (status == JobStatus.SUCCESS || status == JobStatus.CANCELED);
		}

		public JobStatus getStatus() {
			return status;
		}

		/**
		 * Returns this for chaining, typed as the raw base class.
		 */
		public JobStatusIndicator setStatus(JobStatus status) {
			this.status = status;
			return this;
		}

		public Exception getError() {
			return error;
		}

		public J getJob() {
			return job;
		}

		/**
		 * Every switch here treats the first three values as updates and the last two as terminal.
		 * A new value would match no case and be ignored.
		 */
		public enum JobStatus {
			CREATED, PERSISTED, ERROR, SUCCESS, CANCELED
		}

	}

	/**
	 * Indicador para mudancas de estado na 'thread' que manipula um '{@link Card}'.
	 * 
	 */
	public static class CardJobIndicator extends JobStatusIndicator<CardJob> {

		public CardJobIndicator(CardJob job) {
			this(job, null);
		}

		public CardJobIndicator(CardJob job, Exception error) {
			this.job = job;
			this.error = error;
		}

	}

	/**
	 * Indicador para mudancas de estado na 'thread' que realiza a troca de mensagens de um '{@link Card}'.
	 * 
	 */
	public static class CommentJobIndicator extends JobStatusIndicator<CommentJob> {

		public CommentJobIndicator(CommentJob job) {
			this(job, null);
		}

		public CommentJobIndicator(CommentJob job, Exception error) {
			this.job = job;
			this.error = error;
		}

		/**
		 * Reads through the job, so an indicator without a job throws NullPointerException here.
		 */
		public CommentJob.CommentAction getCommentAction() {
			return getJob().getCommentAction();
		}

	}

	/**
	 * Indicador para mudancas de estado na 'thread' que processa um 'match' de um '{@link Card}'.
	 * 
	 */
	public static class MatchesJobIndicator extends JobStatusIndicator<MatchesJob> {

		public MatchesJobIndicator(MatchesJob job) {
			this(job, null);
		}

		public MatchesJobIndicator(MatchesJob job, Exception error) {
			this.job = job;
			this.error = error;
		}

		/**
		 * Reads through the job, so an indicator without a job throws NullPointerException here.
		 */
		public MatchesJob.MatchAction getMatchAction() {
			return getJob().getMatchAction();
		}

	}

	/**
	 * Indicador para interacoes com o card que se espera atualizar o estado atual.
	 * 
	 */
	public static class CardActivityJobIndicator extends JobStatusIndicator<CardActivityJob> {

		public CardActivityJobIndicator(CardActivityJob job) {
			this(job, null);
		}

		public CardActivityJobIndicator(CardActivityJob job, Exception error) {
			this.job = job;
			this.error = error;
		}

	}

}
