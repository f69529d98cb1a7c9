/*
 * Bridges the card SDK's multiplayer manager to Google Play Games real-time rooms, covering room
 * creation, invitations, the waiting room and message transport. Room and peer callbacks refresh
 * the cached room, participants, room id and the shared user mode (1 for the server side, 2 for a
 * client, 0 when stopped), and updateRoom turns lost peers into a session failure. Outgoing
 * reliable data passes through write, which picks recipients from that mode, then
 * sendReliableRealTimeMessage, which gzips it and retries up to three times. Incoming reliable
 * data is gunzipped and parsed as a request, which is dispatched to the activity controller, or as
 * a response, which is stored in the sender's session. A blocking progress dialog is shown while a
 * Play Games call or screen is pending and dismissed when its result or an error arrives.
 */
package ru.belnotra.atlas.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantUtils;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.GameHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.GameLoaderActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.util.Utilites;

public class GMSMultiPlayerManager extends MultiPlayerManager implements RealTimeMessageReceivedListener, RealTimeMultiplayer.ReliableMessageSentCallback,
		RoomStatusUpdateListener, RoomUpdateListener, OnInvitationReceivedListener {

	final static String TAG = "GMSMultiPlayerManager";

	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell which Play
	 * Games screen returned.
	 */
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;

	String mIncomingInvitationId = null;

	/**
	 * When true, results from the waiting-room screen are ignored; showWaitingRoom resets it to
	 * false each time the screen opens.
	 */
	boolean mWaitRoomDismissedFromCode = false;

	/**
	 * Participants of the latest room snapshot, replaced by onConnectedToRoom and updateRoom;
	 * initServerSession and onPeerLeft read it.
	 */
	ArrayList<Participant> mParticipants = null;

	Room mRoom;
	
	ProgressDialog mProgressDialog = null;
	
	/**
	 * Id of the room in use, set on create, join and connect and cleared by leaveRoom and
	 * disconnection; all sends address this room.
	 */
	String mRoomId = null;
	
	private AndroidMpActivityController mGsc;
	
	private Controller mController;

	public GMSMultiPlayerManager(AndroidMpActivityController gameScreenController) {
		super(gameScreenController);
		mGsc = gameScreenController;
		mController = mGsc.getController();
	}

	@Override
	public int getId() {
		return 0;
	}
	
	@Override
	public void prepareMPClient() {
		mGsc.openMenu(false);
		dismissProgressDialog();
	}

	// Accept the given invitation.
	void acceptInviteToRoom(String invId) {
		// accept the invitation
		Log.d(TAG, "Accepting invitation: " + invId);
		// The joiner gets the same message and status listeners as a room creator, so its room
		// events flow through updateRoom the same way.
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
		roomConfigBuilder.setInvitationIdToAccept(invId).setMessageReceivedListener(this).setRoomStatusUpdateListener(this);
		showProgressDialog();
		GoogleApiClient gpa = mController.getGameHelper().getApiClient();
		Games.RealTimeMultiplayer.join(gpa, roomConfigBuilder.build());
	}
	
	/**
	 * Buffer size for the streams wrapped around the gzip layer in both directions.
	 */
	private static final int BUFOS_SIZE = 2 * 1024;

	private ByteArrayInputStream mReceivedBais;
	private BufferedInputStream mReceivedBufIs;
	private GZIPInputStream mReceivedZis;

	private BufferedOutputStream mSendBufOs;
	private ByteArrayOutputStream mSendBaos = new ByteArrayOutputStream();
	private GZIPOutputStream mSendZos = null;

	@Override
	public void write(String participantId, byte[] out) {
		Log.d(TAG, "write 1 participantId=" + participantId);
		if (participantId == null) {
			// server mode: send to every session
			if (getMpUserMode() == 1) {
				for (Session serverSession : getSessions().values()) {
					sendReliableRealTimeMessage(this, out, mRoomId, serverSession.participantId);
				}
				return;
			} else {
				participantId = getServerId();
				if (participantId == null) {
					sessionFailed(null);
					return;
				}

			}
		}

		Log.d(TAG, "write 2 participantId=" + participantId);
		sendReliableRealTimeMessage(this, out, mRoomId, participantId);

	}

	/**
	 * Compresses the payload into the reused mSendBaos and sends it as one reliable message;
	 * sending to our own id is skipped with only a warning.
	 */
	private void sendReliableRealTimeMessage(RealTimeMultiplayer.ReliableMessageSentCallback listener, byte[] messageData,
			    String roomId, String recipientParticipantId) {

		if (!getMyId().equals(recipientParticipantId)) {

			Log.d(TAG, "RecipientParticipantId=" + recipientParticipantId + " myId=" + getMyId());
			// reset empties the shared buffer so the previous message's bytes are not sent again.
			mSendBaos.reset();
			try {
				mSendBufOs = new BufferedOutputStream(mSendBaos, BUFOS_SIZE);
				mSendZos = new GZIPOutputStream(mSendBufOs);
				mSendZos.write(messageData);

			} catch (IOException ioe) {
				Log.e(TAG, "sendReliableRealTimeMessage ", ioe);
			} finally {
				if (mSendZos != null) {
					try {
						// Closing the gzip stream writes its trailer into mSendBaos, so the byte
						// array read afterwards is a complete gzip stream.
						mSendZos.close();
					} catch (IOException ioe1) {
					}
				}
			}

			byte[] messageDataCompressed = mSendBaos.toByteArray();
			// Payloads over 1400 compressed bytes are only logged; the send is still attempted.
			if (messageDataCompressed.length > 1400) {
				Log.w(TAG, "sendReliableRealTimeMessage len=" + messageData.length + " lenCompressed="
						+ messageDataCompressed.length + " MAX_RELIABLE_MESSAGE_LEN=1400");
			}

			GoogleApiClient api = mController.getGameHelper().getApiClient();
			int i = 0;
			// i ends below 3 as soon as one attempt is not REAL_TIME_MESSAGE_FAILED; it reaches 3
			// only when all three attempts failed. Example: fail, fail, success gives i = 2 and no
			// failure report.
			for (i = 0; i < 3; i++) {
				int result = Games.RealTimeMultiplayer.sendReliableMessage(api, listener, messageDataCompressed, roomId,
						recipientParticipantId);
				Log.d(TAG, "result=" + result);
				// retry only while the send failed
				if (result != RealTimeMultiplayer.REAL_TIME_MESSAGE_FAILED) {
					break;
				}
			}
			if (i >= 3) {
				Log.d(TAG, "sendReliableRealTimeMessage STATUS_REAL_TIME_MESSAGE_FAILED counter=" + i);
				sessionFailed(recipientParticipantId);
			}
		} else {
			Log.w(TAG, "Send message to self. RecipientParticipantId=" + recipientParticipantId);
		}
	}
	
	@Override
	public synchronized void sendTextMessageToAll(String textMessage) {
		try {
			GoogleApiClient api = mController.getGameHelper().getApiClient();
			int i = 0;
			for (i = 0; i < 3; i++) {
				int result = Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(api, textMessage.getBytes(), mRoomId);
				Log.d(TAG, "result=" + result);
				if (result != RealTimeMultiplayer.REAL_TIME_MESSAGE_FAILED) {
					break;
				}
			}
			if (i >= 3) {
				Log.d(TAG, "sendReliableRealTimeMessage STATUS_REAL_TIME_MESSAGE_FAILED counter=" + i);
				sessionFailed(null);
			}
		} catch (Exception ex) {
			Log.e(TAG, "sendTextMessageToAll error ", ex);
		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] messageData, String recipientParticipantId) {
		super.sendMessage(messageData, recipientParticipantId);
	}
	
	@Override
	public synchronized void sendMessage(byte[] messageData, List<String> recipientParticipantIds) {
		super.sendMessage(messageData, recipientParticipantIds);
	}
	
	@Override
	public MultiPlayerManager.Session setupBluetoothService(int num) {
		return null;
	}

	@Override
	public void onSignInSucceeded() {
		Log.d(TAG, "Sign-in succeeded.");

		// An invitation id is present when the sign-in came from an invitation notification; it is
		// joined at once.
		String invitationId = mController.getGameHelper().getInvitationId();
		// if we received an invitation via notification, accept it
		if (invitationId != null) {
			acceptInviteToRoom(invitationId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d(TAG, "onActivityResult. requestCode= " + requestCode + " resultCode=" + responseCode);

		// Every returned screen ends the progress dialog shown before it was launched.
		dismissProgressDialog();
		switch (requestCode) {

		case RC_SELECT_PLAYERS:
			handleSelectPlayersResult(responseCode, intent);
			break;
		case RC_INVITATION_INBOX:
			handleInvitationInboxResult(responseCode, intent);
			break;
		case RC_WAITING_ROOM:
			// we got the result from the "waiting room" UI.
			if (!mWaitRoomDismissedFromCode) {
				if (responseCode == Activity.RESULT_OK) {
					// ready to start playing
					Log.d(TAG, "Starting game because user requested via waiting room UI. MpUserMode=" + getMpUserMode());
					mGsc.dismissSelectUserMode();
					// A client keeps a progress dialog up after the waiting room; the server side
					// instead builds its sessions from the joined participants and starts the game
					// with a 0 argument.
					if (getMpUserMode() == 2) {
						showProgressDialog();
					} else {
						initServerSession();
						setMuliplayerGameInProgress(true);
						mGsc.startGaming(0);
						dismissProgressDialog();
					}
				} else if (responseCode == 10005) {
					// player wants to leave the room.
					leaveRoom();
				} else if (responseCode == Activity.RESULT_CANCELED) {
					// Dialog was cancelled (user pressed back key).
					leaveRoom();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCommandSelected(int command) {
		Activity activity = mGsc.getActivity();
		GameHelper gameHelper = mController.getGameHelper();
		// Without a network connection only an error dialog is shown and no mode is set.
		if (!Utilites.isNetworkConnected(activity)) {
			Dialog dialog = gameHelper.makeSimpleDialog(activity.getString(R.string.dialog_connection_error));
			dialog.show();
		} else {
			GoogleApiClient gpa = gameHelper.getApiClient();

			switch (command) {
			case 0:
				// quick game
				setMpUserMode(1);
				startQuickGame();
				break;
			case 1: {
				// with friends
				setMpUserMode(1);
				// Example: a game configured for 4 players lets the opponent picker accept 1 to 3
				// opponents.
				int maxAutoMatchPlayers = mGsc.getGameConfig().getPlayersSize() - 1;
				Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(gpa, 1, maxAutoMatchPlayers);

				showProgressDialog();
				activity.startActivityForResult(intent, RC_SELECT_PLAYERS);

			}
				break;
			case 2: {
				// service invitation inbox
				Intent intent = Games.Invitations.getInvitationInboxIntent(gpa);

				showProgressDialog();
				activity.startActivityForResult(intent, RC_INVITATION_INBOX);
			}
				break;
			default:
				break;
			}
		}
	}

	// Start a quick-game: automatch with a single opponent, using the given
	// game config.
	void startQuickGame() {

		// random bit mask, also used as the user mode
		int variant = Utilites.rnd(new Random(), 1, 2);

		// One to one automatched opponent, so a quick game always has two players.
		Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, variant);

		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.setVariant(mGsc.getGameId());
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		rtmConfigBuilder.setAutoMatchCriteria(am);
		showProgressDialog();
		GoogleApiClient gpa = mController.getGameHelper().getApiClient();
		Games.RealTimeMultiplayer.create(gpa, rtmConfigBuilder.build());

		setMpUserMode(variant);
	}

	/**
	 * Rebuilds the server's sessions from mParticipants, skipping itself and anyone not joined,
	 * numbering in participant order. Example: me, A joined, B declined, C joined gives A as 0 and
	 * C as 1. Requires mParticipants to be set by a room callback.
	 */
	private void initServerSession() {
		HashMap<String, Session> sessions = getSessions();
		sessions.clear();
		int num = 0;
		for (Participant p : mParticipants) {
			String participantId = p.getParticipantId();
			if (!participantId.equals(getMyId())) {
				if (p.getStatus() == Participant.STATUS_JOINED) {
					Session session = new Session();
					session.num = num++;
					session.participantId = participantId;
					sessions.put(participantId, session);
				}
			}
		}
	}

	private void handleSelectPlayersResult(int response, Intent data) {
		if (response != Activity.RESULT_OK) {
			Log.w(TAG, "*** select players UI cancelled, " + response);
			return;
		}

		Log.d(TAG, "Select players UI succeeded.");

		// get the invitee list
		final ArrayList<String> invitees = data.getStringArrayListExtra("players");
		Log.d(TAG, "Invitee count: " + invitees.size());

		// get the automatch criteria
		Bundle autoMatchCriteria = null;
		int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
		int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

		if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
			// Exclusive bit mask 1 is used for automatch started from the friends picker.
			autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 1L);
			Log.d(TAG, "Automatch criteria: " + autoMatchCriteria);
		}

		// create the room
		Log.d(TAG, "Creating room...");
		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.setVariant(mGsc.getGameId());
		rtmConfigBuilder.addPlayersToInvite(invitees);
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		if (autoMatchCriteria != null) {
			rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		}

		showProgressDialog();
		GoogleApiClient gpa = mController.getGameHelper().getApiClient();
		Games.RealTimeMultiplayer.create(gpa, rtmConfigBuilder.build());
		Log.d(TAG, "Room created, waiting for it to be ready...");
	}

	// Handle the result of the invitation inbox UI, where the player can pick
	// an invitation
	// to accept. We react by accepting the selected invitation, if any.
	private void handleInvitationInboxResult(int response, Intent data) {
		if (response != Activity.RESULT_OK) {
			Log.w(TAG, "*** invitation inbox UI cancelled, " + response);
			return;
		}

		Log.d(TAG, "Invitation inbox UI succeeded.");
		// The chosen invitation arrives as a parcelable extra and is accepted through the same
		// join path as notification invitations.
		Invitation inv = data.getExtras().getParcelable("invitation");

		// accept invitation
		acceptInviteToRoom(inv.getInvitationId());
	}

	@Override
	public void leaveRoom() {
		Log.d(TAG, "Leaving room.");
		// mRoomId is cleared after leaving, so repeated calls, for example from stopService, do
		// nothing.
		if (mRoomId != null) {
			GoogleApiClient gpa = mController.getGameHelper().getApiClient();
			Games.RealTimeMultiplayer.leave(gpa, this, mRoomId);
			mRoomId = null;
			Log.d(TAG, "Leaving room 2");
		}
	}

	// Show the waiting room UI to track the progress of other players as they
	// enter the
	// room and get connected.
	private void showWaitingRoom(Room room) {
		Log.d(TAG, "showWaitingRoom");
		dismissProgressDialog();

		// minimum number of players required for our game
		final int MIN_PLAYERS = 2;
		mWaitRoomDismissedFromCode = false;
		GoogleApiClient gpa = mController.getGameHelper().getApiClient();
		Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(gpa, room, MIN_PLAYERS);

		// show waiting room UI
		mGsc.getActivity().startActivityForResult(i, RC_WAITING_ROOM);
	}

	/**
	 * Refreshes the participant cache and fails the session when the game can no longer go on,
	 * depending on the user mode.
	 */
	void updateRoom(Room room) {
		mParticipants = room.getParticipants();
		for (Participant p : mParticipants) {
			Log.d(TAG, "status " + p.getStatus() + " ParticipantId=" + p.getParticipantId());
		}

		String serverId = getServerId();
		// client: fail when the server has left the room
		if (serverId != null && getMpUserMode() == 2) {
			// Defaults to STATUS_LEFT, so a server id the room cannot resolve
			// (getParticipantStatus throws) counts as the server having left.
			int satusServer = Participant.STATUS_LEFT;
			try {
				satusServer = room.getParticipantStatus(serverId);
			} catch (IllegalStateException ise) {

			}
			if (satusServer == Participant.STATUS_LEFT) {
				Log.d(TAG, "updateRoom connectionError server left");
				sessionFailed(null);
				return;
			}
		}

		// server: fail when any session participant is no longer joined
		if (getMpUserMode() == 1) {
			// Only participants that have a session are checked; players who were never joined at
			// game start are ignored.
			for (Participant p : mParticipants) {
				if (getSessions().containsKey(p.getParticipantId())) {
					if (p.getStatus() != Participant.STATUS_JOINED) {
						sessionFailed(null);
						return;
					}
				}
			}
		}
	}

	@Override
	public Participant getParticipant(String id) {
		if (mRoom != null) {
			for (Participant p : mRoom.getParticipants()) {
				if (p.getParticipantId().equals(id)) {
					return p;
				}
			}
		}
		return null;
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		Log.d(TAG, "onInvitationReceived");
		// Closes the current screen and relaunches the loader with the game named by the
		// invitation variant, which room creators set from their game id.
		mGsc.getActivity().finish();
		mController.getConfiguration().setSelectedGame(invitation.getVariant());
		mGsc.getActivity().startActivity(new Intent(mGsc.getActivity(), GameLoaderActivity.class));
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		Log.d(TAG, "onJoinedRoom(" + statusCode + ", " + room + ")");
		if (statusCode != 0) {
			Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
			showGameError();
		} else {
			// Whoever joins through an invitation plays as a client, and the room creator is its
			// server.
			setMpUserMode(2);
			mRoomId = room.getRoomId();
			setServerId(room.getCreatorId());
			showWaitingRoom(room);
		}
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log.d(TAG, "onLeftRoom, code " + statusCode);
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		Log.d(TAG, "onRoomConnected(" + statusCode + ", " + room + ")");
		if (statusCode != 0) {
			Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
			showGameError();
			return;
		}
		// update the room state
		updateRoom(room);
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		Log.d(TAG, "onRoomCreated(" + statusCode + ", " + room + ")");
		if (statusCode != 0) {
			Log.e(TAG, "*** Error: onRoomCreated, status " + statusCode);
			showGameError();
			return;
		}

		// save room ID so we can leave cleanly before the game starts.
		if (room != null) {
			mRoomId = room.getRoomId();
		}

		// show the waiting room UI
		showWaitingRoom(room);
	}

	@Override
	public void onConnectedToRoom(Room room) {
		Log.d(TAG, "onConnectedToRoom.");

		// get room ID, participants and my ID:
		mRoom = room;
		mRoomId = room.getRoomId();
		mParticipants = room.getParticipants();
		GoogleApiClient gpa = mController.getGameHelper().getApiClient();
		// Maps the signed-in player to this room's participant id, which
		// sendReliableRealTimeMessage uses to skip messages to itself.
		setMyId(ParticipantUtils.getParticipantId(mParticipants, Games.Players.getCurrentPlayerId(gpa)));
		// Clears any server id kept from an earlier room.
		setServerId(null);
		Log.d(TAG, "Room ID: " + mRoomId);
		Log.d(TAG, "My ID " + getMyId());
		Log.d(TAG, "<< CONNECTED TO ROOM>>");

	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.d(TAG, "onDisconnectedFromRoom.");

		// show error message
		mRoomId = null;
		mRoom = null;
		showGameError();
	}

	@Override
	public void onP2PConnected(String participantId) {
		Log.d(TAG, "onP2PConnected.");
		Log.d(TAG, "myId = " + getMyId() + " participantId = " + participantId);

	}

	@Override
	public void onP2PDisconnected(String participantId) {
		Log.d(TAG, "onP2PDisconnected.");
		Log.d(TAG, "myId = " + getMyId() + " participantId = " + participantId);
		// Rechecks the cached room only while its data is still valid, since the callback supplies
		// no room of its own.
		if (mRoom != null && mRoom.isDataValid()) {
			updateRoom(mRoom);
		}
	}

	@Override
	public void onPeerDeclined(Room room, List<String> peers) {
		Log.d(TAG, "onPeerDeclined.");
		updateRoom(room);
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> invitedParticipantId) {
		Log.d(TAG, "onPeerInvitedToRoom.");
		updateRoom(room);
	}

	@Override
	public void onPeerJoined(Room room, List<String> peers) {
		Log.d(TAG, "onPeerJoined.");
		updateRoom(room);
	}

	@Override
	public void onPeerLeft(Room room, List<String> leavingParticipantId) {
		Log.d(TAG, "onPeerLeft.");
		updateRoom(room);
		ArrayList<String> userDisplayNames = new ArrayList<String>(leavingParticipantId.size());
		// Collects every participant now marked left, which can include players who left earlier
		// than this event.
		for (Participant p : mParticipants) {
			if (p.getStatus() == Participant.STATUS_LEFT) {
				userDisplayNames.add(p.getDisplayName());
			}
		}
		mGsc.onPeerLeft(userDisplayNames);
	}

	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		Log.d(TAG, "onPeersConnected.");
		updateRoom(room);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		Log.d(TAG, "onPeersDisconnected.");
		updateRoom(room);
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		Log.d(TAG, "onRoomAutoMatching.");
		updateRoom(room);
	}

	@Override
	public void onRoomConnecting(Room room) {
		Log.d(TAG, "onRoomConnecting.");
		updateRoom(room);
	}

	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		if (!message.isReliable()) {
			onUnreliableRealTimeMessageReceived(message);
			return;
		}
		byte[] buf = message.getMessageData();
		String sender = message.getSenderParticipantId();
		try {
			// -----------------------decompress---------------------------
			mReceivedBais = new ByteArrayInputStream(buf);
			mReceivedBufIs = new BufferedInputStream(mReceivedBais, BUFOS_SIZE);
			mReceivedZis = new GZIPInputStream(mReceivedBufIs);
			// -----------------------сам обмен сообщениями-----------------------

			ObjectInputStream ois = openMessageStream(mReceivedZis);
			// Layout after decompression: a kind byte, a request id, and for requests a method id
			// plus arguments read by the controller.
			int mId, requestMessage = ois.readByte();
			int id = ois.readInt();
			// 0 - request expecting a response, 1 - request without response, 3 - response
			if (requestMessage == 0 || requestMessage == 1) {
				mId = ois.readInt();
				Object result = mGsc.methodInvocation(sender, mId, ois);
				// Kind 0 expects a reply: kind byte 3, the same request id and the result object,
				// sent back to the sender through write.
				if (requestMessage == 0) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bytes);
					oos.writeByte(3);
					oos.writeInt(id);
					oos.writeObject(result);
					write(sender, bytes.toByteArray());
					oos.close();
				}
			} else if (requestMessage == 3) {
				// Responses with id 0 are ignored; others are stored under their id in the
				// sender's session, then any thread waiting on this manager's monitor is woken to
				// pick it up.
				if (id != 0) {
					Session session = getSessions().get(sender);
					session.responses.put(id, ois.readObject());
					synchronized (this) {
						notifyAll();
					}
				}
			} else {
				Log.e(TAG, "Error unkown requestMessage  " + requestMessage);
			}
			ois.close();


		} catch (Throwable e) {
			Log.e(TAG, "MESSAGE_READ error", e);
			sessionFailed(sender);
		}
	}

	public void onUnreliableRealTimeMessageReceived(RealTimeMessage rtm) {
		Log.d(TAG, "onUnreliableRealTimeMessageReceived");
		try {
			mGsc.onTextMessageReceived(rtm.getSenderParticipantId(), new String(rtm.getMessageData()));
		} catch (Exception ex) {
			Log.e(TAG, "onUnreliableRealTimeMessageReceived error ", ex);
		}
	}

	@Override
	public void stopService(String participantId) {
		Log.d(TAG, "stopService");
		leaveRoom();
		getSessions().clear();
		setMpUserMode(0);
		setMuliplayerGameInProgress(false);
		setRemoteProfiles(null);
	}

	// GENERAL UI METHODS

	// Show the error message.
	private void showGameError() {// late comand dismiss progress dialog
		// An error can arrive while a progress dialog is still shown, so it is dismissed first.
		dismissProgressDialog();
		Dialog dialog = mController.getGameHelper().makeSimpleDialog(mGsc.getActivity().getString(R.string.gms_error),
				mGsc.getActivity().getString(R.string.gms_game_problem));
		dialog.show();
	}

	private void showProgressDialog() {// may be called from late UI callbacks
		// The dialog is reused across calls; if creating or showing it fails, the reference is
		// dropped so the next call creates a new one.
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mGsc.getActivity());
			}
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
		} catch (Exception ex) {
			Log.e(TAG, "showProgressDialog error ", ex);
			mProgressDialog = null;
		}
	}

	private void dismissProgressDialog() {// may be called from late UI callbacks
		try {
			// The reference is cleared in every case, so the next show creates a new dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		} catch (Exception ex) {
			Log.e(TAG, "showProgressDialog error ", ex);
			mProgressDialog = null;
		}
	}

	@Override
	public void sessionFailed(String session) {
		// Every failure, whichever session it concerns, is reported to the controller as a
		// connection error.
		mGsc.connectionError(null);
	}

}
