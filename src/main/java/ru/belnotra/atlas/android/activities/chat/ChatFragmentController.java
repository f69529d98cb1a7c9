/*
 * Runs the multiplayer chat screen: it inflates the layout with a level filter spinner, hosts a
 * ChatInteractionFragment that lists messages, and sends and stores messages through a
 * MessageManager capped at 500 items. getInstance keeps one controller per GameScreenController by
 * caching it in gsc.fragmenControllers under the chat fragment id. New and restored messages both
 * pass through prepareMessage, which resolves the name, avatar and formatted text. They then go
 * through showMessage, which filters by chat level, adds them to the interaction fragment and may
 * post a notification. A notification is posted only while the chat page is not visible, and it is
 * cancelled when the window gains focus or the chat page becomes current.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.MessageItem;
import ru.belnotra.cardsdk.android.socialnetwork.MessageManager;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.util.Utilites;

public class ChatFragmentController extends FragmentController {

	/**
	 * Тэг лога сообщений.
	 */
	private static final String TAG = "ChatFragmentController";

	/**
	 * Тэг фрагмента, отображающего сообщения и обкновающий ввод текта для чата.
	 */
	static final String TAG_CHATINTERACTION = "ChatInteraction";

	/**
	 * Идентификатор уведомления о новом сообщении.
	 */
	public static final int NOTIFICATION_NEW_MESSAGE = 1;

	/**
	 * Максимальное количество сообщений, которые нужно сохранять и отобраджать.
	 */
	public static final int MESAGE_COUNT = 500;

	/**
	 * Управлет сообщениями (сохранение и восстановление).
	 */
	private MessageManager mMessageManager;

	/**
	 * Holds the chat level used both by the spinner and by the message filter in showMessage and
	 * restoreMessages.
	 */
	private GameConfig mGameConfig;

	/**
	 * Конструктор класса. Доступ через getInstance()
	 */
	protected ChatFragmentController(GameScreenController gsc) {
		super(gsc);
		mMessageManager = new MessageManager(gsc.getActivity(), AndroidController.GAMES_ID_MULTIPLAYER);
		// The store keeps at most MESAGE_COUNT messages, the same number restoreMessages asks for.
		mMessageManager.setMaxItems(MESAGE_COUNT);
		mGameConfig = gsc.getGameConfig();
	}

	/**
	 * Returns the cached controller for the selected game's screen, or creates one and stores it
	 * in the map so that later calls and recreated fragments share it, together with its
	 * MessageManager.
	 */
	public static ChatFragmentController getInstance() {
		ChatFragmentController chatFragmentController = null;

		Controller controller = App.i().getAppInitializer().getController();

		int selectedGame = controller.getConfiguration().getSelectedGame();

		GameScreenController gsc = controller.getGameScreenController(selectedGame);

		IFragmentController fragmentController = gsc.fragmenControllers.get(gsc.getChatFragmentId());

		if (fragmentController == null) {
			chatFragmentController = new ChatFragmentController(gsc);
			gsc.fragmenControllers.put(gsc.getChatFragmentId(), chatFragmentController);
		} else
			chatFragmentController = (ChatFragmentController) fragmentController;

		return chatFragmentController;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		final View chatFragmentView = inflater.inflate(R.layout.chat_fragment, container, false);

		ViewGroup view = (ViewGroup) chatFragmentView.findViewById(R.id.viewChatFragment);

		// Registers the chat container as the main view of the chat page.
		gsc.setMainView(gsc.getChatFragmentId(), view);

		Spinner s = (Spinner) chatFragmentView.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.chat_filter, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);

		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is stored as the chat level: 0 shows every level, and any
				// other position shows only messages of that level.
				mGameConfig.setChatLevel(position);
				// Reloading clears the list first, so switching the filter rebuilds it rather than
				// appending to it.
				restoreMessages(MESAGE_COUNT);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		try {
			s.setSelection(mGameConfig.getChatLevel());
		} catch (Exception e) {
			// If selecting the stored level throws, both the spinner and the stored level are
			// reset to 0, the show-all level.
			s.setSelection(0);
			mGameConfig.setChatLevel(0);
		}

		return chatFragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		ChatInteractionFragment chatInteractionFragment = new ChatInteractionFragment();
		// The tag is what findChatInteractionFragment looks up. Because commit runs later, lookups
		// return null until the transaction has executed, and messages added before then are not
		// displayed.
		ft.replace(R.id.stack_fragment, chatInteractionFragment, TAG_CHATINTERACTION);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

		gsc.updateConfiguration(getResources().getConfiguration());
	}

	/**
	 * Отправляет сообщение всем участникам подключенным к сессии.
	 * 
	 * @param message
	 *            Текст сообщения.
	 */
	public void sendMessage(String message) {
		MultiPlayerManager multiPlayerManager = gsc.getMultiPlayerManager();
		// The sender is recorded by its own multiplayer id; prepareMessage turns that id into the
		// "me" string when it matches a participant.
		String fromName = multiPlayerManager.getMyId();
		gsc.getMultiPlayerManager().sendTextMessageToAll(message);
		// Own messages use level 1 and incoming false, so they never raise a notification.
		addMessage(1, fromName, message, false);
	}

	/**
	 * Добавляет сообщение в список отображаемых сообщений и сохраняет его.
	 * 
	 * @param level
	 *            Уровень сообщения. Разные сообщения отображаются в зависимости
	 *            от настроек пользователя.
	 * @param from
	 *            Из кого пришло сообщение или кто отправил сообщение.
	 * @param messageText
	 *            Текст сообщения.
	 * @param incoming
	 *            true - сообщение входящее, false - исходящее.
	 */
	public void addMessage(int level, String from, String messageText, boolean incoming) {

		// A single timestamp in epoch milliseconds is used for both the displayed date and the
		// stored record.
		long timeStamp = Calendar.getInstance().getTime().getTime();
		MessageItem item = prepareMessage(from, messageText, incoming, timeStamp);
		item.level = level;

		showMessage(item, true);

		// This stores item.fromName, the name resolved by prepareMessage rather than the raw id
		// passed in, so on restore that resolved name is what prepareMessage receives as from.
		mMessageManager.addMessage(level, item.fromName, messageText, incoming, timeStamp, gsc.getGameId());
	}

	/**
	 * Сохраняет сообщения.
	 * 
	 * @param gameId
	 *            id игры.
	 * 
	 */
	public void saveMessages(final int gameId) {
		mMessageManager.save(gameId);
	}

	/**
	 * Загрузка сообщений и их отображение на экране.
	 * 
	 * @param messageCount
	 *            Максимальное количество загружаемых сообщений.
	 * 
	 */
	public void restoreMessages(int messageCount) {
		// Existing rows are removed first so that the reload does not duplicate them.
		ChatInteractionFragment chatInteractionFragment = findChatInteractionFragment();
		if (chatInteractionFragment != null)
			chatInteractionFragment.removeMessages();

		int levelChat = mGameConfig.getChatLevel();

		// The store filters by the current chat level and returns at most messageCount rows; a
		// null result shows nothing.
		List<ContentValues> messages = mMessageManager.getMessages(levelChat, messageCount, gsc.getGameId());
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) {
				final ContentValues values = messages.get(i);

				final String fromText = values.getAsString("from_text");
				final String message = values.getAsString("text");
				final boolean received = values.getAsBoolean("incoming");
				// The "data" column holds the epoch-millisecond timestamp written by addMessage.
				final long data = values.getAsLong("data");

				MessageItem item = prepareMessage(fromText, message, received, data);
				item.level = values.getAsInteger("level");
				// Restored messages pass false, so reloading history never posts notifications.
				showMessage(item, false);
			}
		}
	}

	/**
	 * Builds the display item. When from matches a participant, the name becomes "me" for the
	 * local player or the participant's display name otherwise, and the avatar comes from the
	 * remote profile with the same participant id. Any other sender keeps the raw from string. The
	 * default contact picture is used when no avatar was found, and the text is formatted with the
	 * name and date.
	 */
	private MessageItem prepareMessage(String from, String messageText, boolean incoming, long timeStamp) {
		MessageItem item = new MessageItem();

		item.fromName = from;

		Participant p = gsc.getMultiPlayerManager().getParticipant(from);
		final Context context = getActivity();

		if (p != null) {
			HashMap<Integer, ProfileManager.Profile> profiles = gsc.getMultiPlayerManager().getRemoteProfiles();
			ProfileManager.Profile profile = null;

			if (profiles != null) {
				// Linear scan of the remote profiles for the one whose participantId matches; the
				// first match is used.
				for (ProfileManager.Profile _profile : profiles.values())
					if (p.getParticipantId().equals(_profile.participantId)) {
						profile = _profile;
						break;
					}
			}

			final String myId = gsc.getMultiPlayerManager().getMyId();

			if (myId != null && myId.equals(p.getParticipantId())) {
				item.fromName = context.getString(R.string.me);
			} else {
				item.fromName = p.getDisplayName();
			}

			if (profile != null) {
				int res = ChatTools.getDrawableResId(context, profile, "picture_normal_id");

				// A result of 0 means the profile names no drawable, so the default avatar is used
				// further down.
				if (res != 0)
					item.avatar = getResources().getDrawable(res);
			}

		}

		if (item.avatar == null)
			item.avatar = getResources().getDrawable(R.drawable.ic_contact_picture_1);

		item.incoming = incoming;

		Date date = new Date();
		date.setTime(timeStamp);

		item.text = ChatTools.formatMessage(context, item.fromName, messageText, date, false);

		return item;

	}

	private void showMessage(MessageItem item, boolean playNotification) {

		int levelChat = mGameConfig.getChatLevel();

		// Example: with chat level 1, an item of level 1 is shown and one of level 2 is skipped;
		// with level 0 both are shown.
		if (levelChat == 0 || levelChat == item.level) {
			ChatInteractionFragment chatInteractionFragment = findChatInteractionFragment();
			if (chatInteractionFragment != null) {
				chatInteractionFragment.addMessage(item);
				// Notifications are only for live incoming messages not of level 2, and only once
				// the interaction fragment exists to show them.
				if (playNotification && item.incoming && item.level != 2)
					messageNotification(item);
			}
		}
	}

	/**
	 * Управление доступность ввода текста в чат (доступность элемента ввода
	 * текста).
	 * 
	 * @param enable
	 *            true - элемент ввода доступен, false - нет.
	 */
	public void enableInputText(boolean enable) {
		ChatInteractionFragment chatInteractionFragment = findChatInteractionFragment();
		if (chatInteractionFragment != null)
			chatInteractionFragment.enableInputText(enable);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		cancelMessageNotification();
	}

	@Override
	public void onCurrentItemPage(int itemPage) {
		super.onCurrentItemPage(itemPage);
		cancelMessageNotification();
	}

	/**
	 * Отменяет уведомление о сообщении.
	 */
	public void cancelMessageNotification() {
		// The notification is cleared only when the chat is actually in view: the window has focus
		// and the current page is the chat page.
		if (getActivity().hasWindowFocus() && gsc.getCurrentItemPage() == gsc.getChatFragmentId()) {
			final NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFICATION_NEW_MESSAGE);
		}
	}

	/**
	 * Выводит уведомление о входящем сообщении, если чат сейчас не виден и
	 * уведомления включены в настройках игры.
	 * 
	 * @param item
	 *            Сообщение.
	 */
	private void messageNotification(MessageItem item) {

		// This is the inverse of the cancel condition, so no notification is posted while the user
		// is already looking at the chat.
		if (!getActivity().hasWindowFocus() || gsc.getCurrentItemPage() != gsc.getChatFragmentId()) {
			GameConfig gameConfig = gsc.getGameConfig();

			if (gameConfig != null && gameConfig.isChatNotification()) {

				GameCustom gameCustomCurrent = gsc.getGameCustom();

				Class<?> cls = gameCustomCurrent.getMainActivityClass();
				// Without a main activity class the notification has no target to open, so nothing
				// is posted.
				if (cls == null) {
					Log.i(TAG, "messageNotification cls == null");
					return;
				}

				// Builds the defaults bitmask from the settings. Example: sound and vibrate both
				// on give DEFAULT_SOUND | DEFAULT_VIBRATE, and both off leave 0, which gives a
				// silent notification.
				int defaults = 0;

				if (gameConfig.isChatNotificationSound())
					defaults |= NotificationCompat.DEFAULT_SOUND;

				if (gameConfig.isChatNotificationVibrate())
					defaults |= NotificationCompat.DEFAULT_VIBRATE;

				final Context context = getActivity();

				NotificationCompat.Builder noticeBuilder = new NotificationCompat.Builder(context).setSmallIcon(gameCustomCurrent.getGameIcon())
						.setContentTitle(gsc.getGameCustom().getGameName()).setContentText(item.text).setDefaults(defaults).setAutoCancel(true);
				if (item.avatar != null)
					noticeBuilder.setLargeIcon(Utilites.drawableToBitmap(item.avatar));

				Intent resultIntent = new Intent(context, cls);
				resultIntent.putExtra("timeStamp", System.currentTimeMillis());
				// The extras carry the time of posting and the chat page index into the started
				// activity.
				resultIntent.putExtra("itemPage", gsc.getChatFragmentId());
				// With request code 0 and FLAG_UPDATE_CURRENT, each new notification reuses the
				// same PendingIntent and replaces its extras.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				noticeBuilder.setContentIntent(resultPendingIntent);

				// Получает экземпляр NotificationManager.
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Создание уведомления с помощью compat builder и его вывод.
				mNotificationManager.notify(NOTIFICATION_NEW_MESSAGE, noticeBuilder.build());
			}
		}
	}

	/**
	 * Находит фрагмент с сообщениями.
	 * 
	 * @return Фрагмент с сообщениями или null, если он не найден.
	 */
	private ChatInteractionFragment findChatInteractionFragment() {
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag(TAG_CHATINTERACTION);

		// Returns null both when no fragment has the tag and when the tagged fragment is of
		// another type.
		ChatInteractionFragment chatInteractionFragment = prev instanceof ChatInteractionFragment ? (ChatInteractionFragment) prev : null;

		return chatInteractionFragment;
	}
}
