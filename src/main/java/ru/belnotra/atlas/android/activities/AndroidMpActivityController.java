/*
 * Adds multiplayer behaviour for both networked and Bluetooth play to the base activity
 * controller. A MultiPlayerManager is built lazily from the game config's connection technology
 * and rebuilt when that setting changes. Most user actions first check whether a multiplayer game
 * is running; if one is, they show a confirmation dialog instead of acting at once. The button
 * press comes back through onClick, keyed by the dialog id constants, which stops the service and
 * then performs the deferred action. System and peer messages go to the chat fragment, and on the
 * server, messages, profiles and card relocations are also sent to the other players.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.GameHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import ru.belnotra.atlas.android.BluetoothMultiPlayerManager;
import ru.belnotra.atlas.android.GMSMultiPlayerManager;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.chat.ChatFragmentController;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager.Profile;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.game.Form;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.MPGameListener;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Android контролёр активности для игры с мультиплеером.
 * И сетевая игра, и локальная Bluetooth игра.
 */
public abstract class AndroidMpActivityController extends AndroidActivityController
		implements MPGameListener {
	static final String TAG = "AndroidMpActivityController";
	
	/**
	 * Each id selects a branch in onClick when its dialog's button is pressed. Ids not handled
	 * there, such as DIALOG_NEWGAME, fall through to super.onClick.
	 */
	static final int DIALOG_NEWGAMEMP = 100;
	static final int DIALOG_EXIT = 101;
	static final int DIALOG_NEED_UPDATE = 102;
	static final int DIALOG_SWITCH_ANOTHER_GAME = 103;
	static final int DIALOG_DO_DISCONECT_BT = 105;
	static final int DIALOG_DO_DISCONECT_INTERNET = 106;
	
	/**
	 * Сообщение пользователям что игра окончилась, выйти из игры
	 */
	public static final int DIALOG_GAME_OVER_MPCLIENT = 104;
	
	// протокол символ сервера
	public static final String SERVER_SYMBOL = "➜";
	
	/**
	 * Cached manager for the current connection technology; getMultiPlayerManager replaces it when
	 * its getId no longer matches the config.
	 */
	private MultiPlayerManager mMultiPlayerManager;
	
	/**
	 * The same controller given to super, kept here for getGameHelper and isMinVersion.
	 */
	private Controller mController;	
	
	protected long sessionGameDialog;	
	protected boolean hasUniversalAction;
	
	/**
	 * Subclasses supply the text that onSystemMessage shows for each form.
	 */
	public abstract IMessageFactory getMessageFactory();	
	
	public AndroidMpActivityController(Controller controller, Activity activity) {
		super(controller, activity);
		mController = controller;
	}
	
	/**
	 * Получить и инициализировать экземпляр контролёра связи для мультиплеера.
	 */
	@Override
	public MultiPlayerManager getMultiPlayerManager() {
		// Technology 0 builds the GMS manager and 1 the Bluetooth manager. Any other value leaves
		// the field unchanged, so the result can be null or a manager of the old technology.
		// Example: an existing GMS manager with the config switched to 1 fails the id check and is
		// replaced by a Bluetooth one.
		if (mMultiPlayerManager == null
				|| mMultiPlayerManager.getId() != getGameConfig()
						.getConnectionTechnology()) {
			switch (getGameConfig().getConnectionTechnology()) {
			case 0:
				mMultiPlayerManager = new GMSMultiPlayerManager(this);				
				break;
	
			case 1:
				mMultiPlayerManager = new BluetoothMultiPlayerManager(this);				
				break;
			}
		}
		return mMultiPlayerManager;
	}
	
	public ChatFragmentController getChatFragmentController() {
		// indexOfKey is negative when the chat fragment has no controller, so null is returned and
		// every caller must check for it.
		return (fragmenControllers.indexOfKey(getChatFragmentId()) > -1) ? 
				(ChatFragmentController) fragmenControllers.get(getChatFragmentId()) : null;
	}
	
	/**
	 * Системное сообщение для пользователя.
	 */
	@Override
	public void onSystemMessage(Form form)  {
		super.onSystemMessage(form);
		
		// The factory is told whether this device is a client or server. A null or empty result
		// means the form has no visible text, so nothing is logged or sent.
		String message = getMessageFactory().getMessage(form, (isMPClient() || isMPServer()));
		if (Utilites.isEmptyOrNull(message))
			return;
		
		// добавить в лог чата.
		message = SERVER_SYMBOL + message;
		// The prefix marks server text; onTextMessageReceived looks for SERVER_SYMBOL to show
		// forwarded text with the same message type 2 used here.
		String systemName = getActivity().getString(R.string.game_log_system_name);
		ChatFragmentController cfc = getChatFragmentController();
		if (cfc != null) {
			cfc.addMessage(2, systemName, message, true);
			// Chat input stays enabled only while this device takes part in a multiplayer game as
			// client or server.
			cfc.enableInputText(isMPClient() || isMPServer());
		}
		// отослать пользователям сообщение, если мы ведущий
		if (isMPServer())
			getMultiPlayerManager().sendTextMessageToAll(message);
	}
	
	@Override
	public void onSaveSystemMessages() {
		// Saves the chat log under the current game id; nothing is saved when there is no chat
		// fragment.
		ChatFragmentController cfc = getChatFragmentController();
		if (cfc != null)
			cfc.saveMessages(getGameId());
	}
	
	/**
	 * При подготовке клиента разрешается ввод сообщений в чате. <br/>
	 * {@inheritDoc}
	 */
	@Override
	public Profile prepareMPClient(String id, int positionId, int maxPlayers) {
		// Chat input is opened before the base prepares the client profile, so a client can type
		// as soon as it joins.
		ChatFragmentController cfc = getChatFragmentController();
		if (cfc != null)
			cfc.enableInputText(true);
		return super.prepareMPClient(id, positionId, maxPlayers);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result, whatever its request code, reaches the current multiplayer manager after
		// the base has handled it.
		getMultiPlayerManager().onActivityResult(requestCode,
				resultCode, data);
	}	
	
	@Override
	public void connectionError(MultiPlayerManager.Session session) {
		Log.d(TAG, "connectionError");
		MultiPlayerManager mgr = getMultiPlayerManager();
		// Pending game-thread actions are dropped first, so queued remote calls such as those from
		// rmiOnGameThread do not run after the connection is lost.
		GameManager gameManager = getGameManager();
		// отменить отложенные действия игрового потока.
		gameManager.stackActions.clear();		
		// Only a running multiplayer game is torn down. If the activity is destroyed, the game is
		// just marked as stopped; otherwise a new local game starts and an error dialog is shown.
		if (mgr.isMuliplayerGameInProgress()) {			
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager(); 
			mgr.stopService(null);
			if (isDestroyed()) {				
				gameManager.setGameInProgress(false);
			} else {				
				gameManager.startGame(0);
				AlertDialogFragment df = new AlertDialogFragment.Builder()		
						.setNeutralButton(R.string.dialog_ok)
						.setMessage(R.string.mp_dialog_connection_error)
						.create();
				try {
					df.show(fm, "mpDialogConnectionError");
				} catch (Exception e) {
					Log.e(TAG, "connectionError ", e); 
					// If the dialog cannot be shown, for example after the activity saved its
					// state, the game is marked as not in progress instead.
					gameManager.setGameInProgress(false);
				}
			}
		}
	}
	
	@Override
	public void newGameSelected() {		
		GameManager gameManager = getGameManager();
		// True only in multiplayer mode while the manager reports a live game. If neither that nor
		// a local game is running, a new game starts without asking.
		boolean notLocMultiPlayerGameInProgress = (isMultiPlayer() && getMultiPlayerManager()
				.isMuliplayerGameInProgress());
		if (!gameManager.isGameInProgress() && !notLocMultiPlayerGameInProgress) {			
			startGaming(0);
		} else {						
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder()
				.setPositiveButton(R.string.dialog_yes)
				.setNegativeButton(R.string.dialog_no); 
			// Диалог для мультиплеера
			if (notLocMultiPlayerGameInProgress) {
				// The server is asked to disconnect and the client to confirm a new game. Both
				// answers go to DIALOG_NEWGAMEMP, where only a client stops the service before
				// startGaming(0).
				builder.setId(DIALOG_NEWGAMEMP).setMessage((isMPServer()) ? R.string.mp_dialog_do_disconnect
						: R.string.mp_dialog_client_confirm_newgame);
			// Диалог для одиночной игры.
			} else {
				builder.setId(DIALOG_NEWGAME)	
					.setMessage(R.string.dialog_confirm_newgame); 
			}
			builder.create().show(fm, "confirmNewgameDialog");
		}
	}
	
	/**
	 * Разрешать ли редактировать свойства этого игрока
	 */
	@Override
	public boolean allowedEditProfile(int playerId) {
		// Outside a multiplayer game every profile is editable. During one, only the locally
		// controlled player can be edited, or on the server a player whose Smart reports
		// isSmartControl. Example: a client controlling player 2 asking about player 3 gets false.
		// The cast expects getSmartsMap to hold playerId.
		boolean editable = true;
		if (getMultiPlayerManager().isMuliplayerGameInProgress()) {			
			GameManager gameManager = getGameManager();
			if (gameManager.getManualControlSmartId() == playerId ||
					(isMPServer() && ((Smart) gameManager.getSmartsMap().get(playerId)).isSmartControl()))
				editable = true;
			else
				editable = false;
		}
		return editable;
	}	
	
	
	/**
	 * Получить профиль игрока в диалоге
	 */
	@Override
	public Profile getProfile(int playerId) {		
		Profile profile = null;
		// Remote profiles are consulted only during a live multiplayer game. A null map or a
		// missing entry falls back to the local store.
		if ((isMPClient() || isMPServer()) && getMultiPlayerManager()
				.isMuliplayerGameInProgress()) {
			// профили удалённых игроков
			HashMap<Integer, Profile> profiles = getMultiPlayerManager().getRemoteProfiles();
			if (profiles != null)
				profile = profiles.get(playerId);
		}
		
		// иначе загрузить из хранилища
		if (profile == null)
			profile = loadProfileFromStore(playerId);
		return profile;
	}

	
	@Override
	public void setProfile(int playerId, Profile profile) {
		// у клиента профиль своего игрока сохраняется под идентификатором 1
		if (isMPClient() && getGameManager().getManualControlSmartId() == playerId)
			playerId = 1;
		super.setProfile(playerId, profile);
		if (isMPServer())
			getMultiPlayerManager().getRemoteProfiles().put(playerId, profile);
	}
	
	
	/**
	 * Returns true when the caller may exit now. It returns false when a confirmation was shown
	 * instead, and the real exit then happens in onClick under DIALOG_EXIT.
	 */
	public boolean exit() {		
		boolean notLocMultiPlayerGameInProgress = (isMultiPlayer() && getMultiPlayerManager()
				.isMuliplayerGameInProgress());
		if (notLocMultiPlayerGameInProgress) {			
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();			
			new AlertDialogFragment.Builder()			
				.setId(DIALOG_EXIT)
				.setMessage(R.string.mp_dialog_exit)
				.setPositiveButton(R.string.dialog_yes)
				.setNegativeButton(R.string.dialog_no)
				.create().show(fm, "mpExitDialog");
			return false;
		} else 
			return true;
	}
	
	@Override
	public void relocateCardViews(RelocateData relocateData) {
		if (isMPServer()) {			
			// The clone is taken before the local relocation runs, so what is sent with method id
			// 11 does not depend on what super.relocateCardViews does to relocateData.
			RelocateData cloneRelocateData = new RelocateData(relocateData, true);
			super.relocateCardViews(relocateData);
			// вызовем rmi, отошлём пользователям команды
			getMultiPlayerManager().rmiAndWait(null, 11, cloneRelocateData);
		} else {
			super.relocateCardViews(relocateData);
		}
	}
	
	/**
	 * Показать диалог для выбора игрока и начала сетевой игры
	 * <br/>
	 */
	@Override
	public void showMultiPlayerDialog() {	
		// When not signed in, only sign-in starts. The menu is not shown in this call, so the user
		// opens it again after onSignInSucceeded.
		if (!isSignedIn()) {
			GameHelper gameHelper = mController.getGameHelper();
			if (gameHelper != null)
				gameHelper.beginUserInitiatedSignIn();
		} else {						
			showSelectUserMode();
		}
	}
	
	public void showSelectUserMode() {
		// проверить если нуждаемся обновить версию игры.
		if (!mController.isMinVersion()) {			
			showNeedUpdateDialog();
		} else {
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();				
			MultiPlayerManager mgr = getMultiPlayerManager();
			// сервис связи запущен и активен, предложить отключиться
			if (mgr.isSetupBluetoothService(0)
					&& !mgr.isServiceState(0, 0))
				new AlertDialogFragment.Builder()
					.setId(DIALOG_DO_DISCONECT_BT)
					.setMessage(R.string.mp_dialog_do_disconnect)
					.setPositiveButton(R.string.dialog_yes)
					.setNegativeButton(R.string.dialog_no)
					.create().show(fm, "doDisconnectDialog");
			else {
				
				// This tag is what dismissSelectUserMode looks up.
				new MatchesDialog.Builder()
					.setTitle(R.string.menu_multiplayer)
					.setIcon(R.drawable.icon_08_duel_02)
					.setCancelable(true)
					.create().show(fm, "menuMultiplayerDialog");
			}
		}
	}
	
	public void dismissSelectUserMode() {
		Activity activity = getActivity();
		FragmentManager fm = activity.getFragmentManager();	
		Fragment multiPlayerDialog = fm.findFragmentByTag("menuMultiplayerDialog");
		// The instanceof test also skips a null result when the menu is not showing.
		if (multiPlayerDialog instanceof DialogFragment)
			((DialogFragment) multiPlayerDialog).dismiss();
	}	
	
	
	/**
	 * Обновить имя в профиле по имени игрока Google Play Games и уведомить
	 * менеджер мультиплеера.
	 */
	@Override
	public void onSignInSucceeded() {
		super.onSignInSucceeded();
		// Skipped while the activity is restarting. The player's first name comes from the display
		// name, or "???" when no current player is returned.
		if (!restartActivity) {
			GameHelper gameHelper = mController.getGameHelper();
			if (gameHelper != null) {
				GoogleApiClient apiClient = gameHelper.getApiClient();
				String playerName = null;
				Player p = Games.Players.getCurrentPlayer(apiClient);
				if (p == null) {
					Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
					playerName = "???";
				} else {
					playerName = Utilites.getFirstNameFromDisplayName(p.getDisplayName());
				}
				if (playerName != null) {
					// Проверить если имя пользователя профиля совпадает с
					// именем игрока
					Profile profile = getProfile(1);
					String playerName1 = (String) profile.fields.get("first_name");
					if (!playerName.equals(playerName1)) {						
						profile.fields.put("first_name", playerName);
						onProfileChanged();
					}
				}			
				// The manager is notified even when the name was unchanged. It can be null when
				// the technology is neither 0 nor 1.
				MultiPlayerManager mgr = getMultiPlayerManager();
				if (mgr != null) 
					mgr.onSignInSucceeded();
			}
		}
	}	
	/**
	 * Показать требуемый диалог обновления игры.
	 */
	@Override
	public void showNeedUpdateDialog() {		
		// Answering yes opens the update link in onClick under DIALOG_NEED_UPDATE.
		AlertDialogFragment dialog = new AlertDialogFragment.Builder()
			.setId(DIALOG_NEED_UPDATE)
			.setMessage(R.string.mp_dialog_need_update)
			.setPositiveButton(R.string.dialog_update_button)
			.setNegativeButton(R.string.dialog_cancel)
			.create();
		FragmentManager fm = getActivity().getFragmentManager();
		dialog.show(fm, "dialogNeedUpdate");
	}
	
	@Override
	public void switchAnotherGame(Controller controller, int newGameId) {		
		boolean notLocMultiPlayerGameInProgress = (isMultiPlayer() && getMultiPlayerManager()
				.isMuliplayerGameInProgress());
		if (notLocMultiPlayerGameInProgress) {			
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();
			Bundle args = new Bundle();
			// onClick reads this "gameId" back, stops the service and calls
			// super.switchAnotherGame directly, so the in-progress check here is not repeated.
			args.putInt("gameId", newGameId);
			new AlertDialogFragment.Builder()
				.setId(DIALOG_SWITCH_ANOTHER_GAME)
				.setMessage(R.string.mp_dialog_exit)
				.setPositiveButton(R.string.dialog_yes)
				.setNegativeButton(R.string.dialog_no)
				.setData(args)
				.create()
				.show(fm, "mpSwitchAnotherGameDialog");
		} else {
			super.switchAnotherGame(controller, newGameId);
		}
	}
	
	/**
	 * Игроки покинули игру
	 */
	public void onPeerLeft(Collection<String> partipantIds) {
		// Joins the ids with ", ", adding a separator only before the last item. Example: "a",
		// "b", "c" become "a, b, c". An empty collection shows nothing, and more than one id uses
		// the plural string.
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (String uid : partipantIds) {
			sb.append(uid);
			if (++index < partipantIds.size())
				sb.append(", ");
		}
		if (sb.length() > 0) {
			String textMessage;
			if (partipantIds.size() > 1)
				textMessage = getActivity().getString(R.string.gms_peers_left, sb.toString());
			else
				textMessage = getActivity().getString(R.string.gms_peer_left, sb.toString());
			showToast(textMessage);
		}
	}	
	
	public void onTextMessageReceived(String sender, String text) {
		ChatFragmentController cfc = getChatFragmentController();
		if (cfc != null) {
			// contains rather than startsWith is used, so text holding SERVER_SYMBOL anywhere is
			// shown as a system message (type 2). Text is dropped when there is no chat fragment.
			int messageType = (text.contains(SERVER_SYMBOL)) ? 2 
					: 1;
			cfc.addMessage(messageType, sender, text, true);
		}		
	}	
	/**
	 * Обработка нажатий кнопок в диалогах <br/>
	 */
	@Override
	public void onClick(DialogInterface dialog, int whichButton, int id, Bundle extras) {				
		// Each case reacts to one button and ignores the others. The game-over dialog exits on the
		// negative button.
		switch (id) {
		case DIALOG_NEWGAMEMP:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// клиент отключается от сервера.
				if (isMPClient())
					getMultiPlayerManager().stopService(null);
				startGaming(0);
			}
			break;		
		case DIALOG_EXIT:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {				
				// Exit order: stop the connection, mark the game stopped, run the app-exit hook,
				// then finish the activity.
				getMultiPlayerManager().stopService(null);
				getGameManager().setGameInProgress(false);
				onClickExitApp();
				Activity activity = getActivity();
				activity.finish();
			}
			break;
		
		case DIALOG_NEED_UPDATE:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				String mUrl_plusOne = getActivity().getString(R.string.url_plus1);
				// Opens the update link through ACTION_VIEW.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse(mUrl_plusOne));
				getActivity().startActivity(goToMarket);
			}
			break;
		
		case DIALOG_GAME_OVER_MPCLIENT:
			// выйти из игры
			if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
				// The arena is unlocked before the activity finishes.
				onLockGameArena(false);
				Activity activity = getActivity();
				activity.finish();
			}
			break;
		
		case DIALOG_SWITCH_ANOTHER_GAME:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {				
				getMultiPlayerManager().stopService(null);				
				int gameId = extras.getInt("gameId");
				super.switchAnotherGame(getController(), gameId);
			}
			break;
				
		case DIALOG_DO_DISCONECT_BT:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {				
				getMultiPlayerManager().stopService(null);
				// The menu is shown again once the service has stopped, and the Bluetooth check
				// now passes.
				showSelectUserMode();
			}
			break;
		
		case DIALOG_DO_DISCONECT_INTERNET:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {				
				MultiPlayerManager mgr = getMultiPlayerManager();
				mgr.stopService(null);
				// This "position" is the menu item saved by MatchesDialog; the chosen command is
				// replayed once the old connection has stopped.
				int position = extras.getInt("position");
				mgr.onCommandSelected(position);
			}
			break;	
		
		default:
			super.onClick(dialog, whichButton, id, extras);
		}
	}
	
	@Override
	public void invalidateKeepScreenOn() {
		// The screen stays on for the whole multiplayer game, whatever the base rule would decide.
		if (isMultiPlayer() && getMultiPlayerManager().isMuliplayerGameInProgress())
			keepScreenOn(true);
		else
			super.invalidateKeepScreenOn();
	}

	public void rmiOnGameThread(final String participantId, final int mId,
			final Serializable... data) {
		Log.d(TAG, "rmiOnGameThread");
		final MultiPlayerManager multiPlayerManager = getMultiPlayerManager();
		// On a thread named "game_thread" the call runs at once. Otherwise it is wrapped in a
		// Runnable, pushed onto stackActions under that stack's lock and the game thread is woken.
		// The final parameters let the Runnable capture them.
		if ("game_thread".equals(Thread.currentThread().getName())) {
			multiPlayerManager.rmi(participantId, mId, data);
		} else {
			Log.d(TAG, "rmiOnGameThread 2");
			Runnable action = new Runnable() {
				@Override
				public void run() {
					multiPlayerManager.rmi(participantId, mId, data);					
				}
			};
			GameManager gameManager = getGameManager();
			synchronized (gameManager.stackActions) {
				gameManager.stackActions.push(action);
				gameManager.notifyGameThread();
			}
		}
	}	
	
	/**
	* Диалог выбора режима сетевой игры
	*/
	public static class MatchesDialog extends AlertDialogFragment {
		/**
		 * Expects the activity to implement IActivity with a GameScreenController; otherwise the
		 * cast throws.
		 */
		@Override
		protected AlertDialog.Builder createBuilder() {
			Activity activity = getActivity();
			final GameScreenController gsc = (GameScreenController) ((IActivity) activity).getActivityController(activity);			
			
			// загрузить разметку диалога
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.mp_select_user_mode, null);
			
			ListView lv = (ListView) view.findViewById(android.R.id.list);
			TextView emptyTextView = (TextView) view.findViewById(R.id.emptyTextView);
			// The empty view shows the not-available text whenever the list has no items, which
			// happens when the user is not signed in and no adapter is set.
			emptyTextView.setText(R.string.gms_multiplayer_not_available);
			lv.setEmptyView(emptyTextView);
			if (gsc.getController().getGameHelper().isSignedIn()) {
				// список команд мультиплеера
				ArrayAdapter<CharSequence> modeArrayAdapter = ArrayAdapter.createFromResource(
						activity, R.array.gms_mp_command_list, android.R.layout.simple_list_item_1);
				lv.setAdapter(modeArrayAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						MultiPlayerManager multiPlayerManager = gsc.getMultiPlayerManager();						
						boolean notLocMultiPlayerGameInProgress = (gsc.isMultiPlayer() && multiPlayerManager
								.isMuliplayerGameInProgress());
						// While a multiplayer game is running, items 0 and 1 first ask for a
						// disconnect and carry the position under "position" for
						// DIALOG_DO_DISCONECT_INTERNET. Other items run at once.
						if (notLocMultiPlayerGameInProgress && position < 2) {
							Bundle data = new Bundle();
							data.putInt("position", position);
							AlertDialogFragment dialog = new AlertDialogFragment.Builder()
								.setId(DIALOG_DO_DISCONECT_INTERNET)
								.setMessage(R.string.mp_dialog_do_disconnect)
								.setPositiveButton(R.string.dialog_yes)
								.setNegativeButton(R.string.dialog_no)
								.setData(data)
								.create();
							Activity activity = getActivity();
							FragmentManager fm = activity.getFragmentManager();
							dialog.show(fm, "mp_dialog_do_disconnect");
						} else {							
							multiPlayerManager.onCommandSelected(position);
						}
					}
				});
			}
			
			// The custom list view is set on the builder made by the base class.
			AlertDialog.Builder builder = super.createBuilder();
			builder.setView(view);						
			return builder;
		}
		
		public static class Builder extends AlertDialogFragment.Builder {
			@Override
			public MatchesDialog create() {
				// Creates a MatchesDialog so its createBuilder runs, passing it the arguments
				// collected by setTitle, setIcon and setCancelable.
				MatchesDialog f = new MatchesDialog();
				f.setArguments(args);
				return f;
			}
		}
	}	

	
	
}
